/*
 * Pads the web dialog's view and sends or matches its close broadcasts. applyWebDialogLayout pads
 * only when corners are disabled and the activity is active: top padding in portrait, right
 * padding in landscape. Both paddings are worked out once from the screen size and
 * WindowLayoutHelper's "viceWidth", then kept in static fields. closeWebDialog sends this helper's
 * own action and then the user center and vice actions through WindowLayoutHelper.
 * createCloseFilter matches only the first of those, so receivers built on it react to
 * closeWebDialog alone.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.ActivityCheck;
import cn.m4399.operate.support.ResUtil;

public class WebDialogHelper {
    /**
     * Built once when the class loads, so OperateCenter's config must already exist before
     * anything touches this class.
     */
    private static final String closeHtmlDialogAction = "close.user.center.html.dialog" + OperateCenter.getInstance().getConfig().getGameKey();
    private static int rightPadding;
    private static int topPadding;

    public static void applyWebDialogLayout(Activity activity, View dialogView, boolean enable) {
        CornerLinearLayout cornerLayout = dialogView.findViewById(ResUtil.getId("m4399_ope_id_ll_container"));
        cornerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consume clicks so they don't reach the parent.
            }
        });
        cornerLayout.setCornerEnabled(enable);

        if (!enable && ActivityCheck.isActive(activity)) {
            boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();
            // Zero means not yet computed; after the first pass both paddings stay cached for the
            // process and are not recomputed on rotation. Example: portrait 1080x2340 gives
            // verticalSide 2340 and topPadding 2340*3/16 = 438.
            if (topPadding == 0) {
                int screenWidth = ResUtil.getScreenWidth();
                int screenHeight = ResUtil.getScreenHeight();
                int horizontalSide = isPortrait ? Math.min(screenWidth, screenHeight) : Math.max(screenWidth, screenHeight);
                int verticalSide = isPortrait ? Math.max(screenWidth, screenHeight) : Math.min(screenWidth, screenHeight);

                rightPadding = horizontalSide - WindowLayoutHelper.getLayoutSize(activity.getWindow(), "viceWidth");
                topPadding = verticalSide * 3 / 16;
            }
            // Only one side is padded: the top by topPadding in portrait, the right by
            // rightPadding in landscape.
            dialogView.setPadding(0, isPortrait ? topPadding : 0, isPortrait ? 0 : rightPadding, 0);
        }
    }

    /**
     * Broadcasts the close action of the html dialog, suffixed with the game key, and closes the other windows.
     */

    public static void closeWebDialog(Activity activity) {
        activity.sendBroadcast(new Intent(closeHtmlDialogAction));
        WindowLayoutHelper.sendCloseBroadcasts(activity);
    }

    public static IntentFilter createCloseFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(closeHtmlDialogAction);
        return filter;
    }
}
