/*
 * Shows a one-time floating tip bubble, inflated from a layout, as a window added directly to the
 * WindowManager. showTip checks a per-account preference and fills the bubble's text with the
 * selected recording duration. It then measures the bubble and places it near the top-left; the
 * bubble's own button calls hide. The shown flag lets hide skip removal when nothing was added,
 * and lets showTip clear an earlier bubble before adding it again.
 */
package cn.m4399.operate.video.record.sus;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.video.record.container.RecordSettings;

class BubbleTip {
    /**
     * True from the addView in showAt until the removal in hide.
     */
    private boolean shown;
    private final View arrowView;

    BubbleTip(@NonNull final Context context) {
        arrowView = View.inflate(context, ResUtil.layoutId("m4399_record_sus_bubble_arrow_bg"), null);
    }

    private static boolean isFirstEnter() {
        // The key carries the account uid, so each account gets its own flag. The flag is written
        // false on the first read, so every later call for that account returns false.
        final String key = "key_first_enter_pop_" + AccountProvider.getInstance().getUserInfo().uid;
        boolean first = Prefs.getBoolean(key, true);
        if (first) {
            Prefs.putBoolean(key, false);
        }
        return first;
    }

    private Rect measureBubble() {
        // UNSPECIFIED with size 0 lets the bubble report its natural size from its content.
        final int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        arrowView.measure(spec, spec);

        final int width = arrowView.getMeasuredWidth();
        final int height = arrowView.getMeasuredHeight();

        // The bubble is offset 16dp sideways and 70dp down in portrait, or 50dp both ways in
        // landscape. The rect then spans the measured size from that corner.
        final int paddingHorizontal = OperateCenter.getInstance().getConfig().isPortrait() ?
                ResUtil.dpToPx(16) : ResUtil.dpToPx(50);
        final int paddingTop = ResUtil.dpToPx(OperateCenter.getInstance().getConfig().isPortrait() ?
                70 : 50);

        return new Rect(paddingHorizontal, paddingTop, paddingHorizontal + width,
                paddingTop + height);
    }

    void showAt(@NonNull final Rect bounds) {
        WindowManager.LayoutParams params = WindowParams.createLayoutParams();

        params.x = bounds.left;
        params.y = bounds.top;

        WindowManager wm = (WindowManager) AccountProvider.getInstance().getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        // The padding is widened only after the view is attached; in portrait the right padding
        // grows by 16dp here.
        wm.addView(arrowView, params);

        if (OperateCenter.getInstance().getConfig().isPortrait()) {
            arrowView.setPadding(
                    arrowView.getPaddingLeft(),
                    arrowView.getPaddingTop(),
                    arrowView.getPaddingRight() + ResUtil.dpToPx(16),
                    arrowView.getPaddingBottom()
            );
        }

        shown = true;
    }

    void showTip() {
        if (!isFirstEnter()) {
            return;
        }

        final TextView button = arrowView.findViewById(
                ResUtil.viewId("m4399_record_fab_tip_content_click"));
        final Rect bounds = measureBubble();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });

        TextView content = arrowView.findViewById(ResUtil.viewId("m4399_record_fab_pop_content"));
        content.setText(ResUtil.formatString(ResUtil.stringId("m4399_record_suspension_pop_content"),
                new Object[]{RecordSettings.getSelectedDuration()}));

        // Removes any bubble that is still attached, because adding the same view to the
        // WindowManager twice throws.
        hide();
        showAt(bounds);
    }

    void hide() {
        if (!shown) {
            return;
        }

        WindowManager wm = (WindowManager) AccountProvider.getInstance().getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        if (null != wm) {
            // Removal failures are swallowed, and shown is cleared either way.
            try {
                wm.removeView(arrowView);
            } catch (Exception ignored) {
            }
        }

        shown = false;
    }
}
