/*
 * Watches the media store's image collections and offers a banner that opens a screenshot dialog
 * when tapped. registerObservers gives internal and external content observers one main-thread
 * handler; a message with what 2002 and a non-empty path under CAPTURE_SCREEN_PATH_KEY leads to
 * showScreenshotBanner. The dialog field is shared by all banners so only one dialog shows at a
 * time, and a stored never-disturb flag stops banners altogether.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;

import cn.m4399.operate.component.ActivityOrientation;
import cn.m4399.operate.component.BannerBuilder;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ActivityCheck;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.ResUtil;

public class ScreenshotObserver {
    public final static String NEVER_DISTURB_KEY = "KEY_NEVER_DISTURB";
    private ScreenshotDialog dialog;

    public void registerObservers(Activity activity) {
        // The handler runs on the main looper, so banners are built on the UI thread whichever
        // thread sends the message.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 2002) {
                    Bundle data = msg.getData();
                    String path = data.getString("CAPTURE_SCREEN_PATH_KEY");
                    if (!TextUtils.isEmpty(path)) {
                        showScreenshotBanner(path);
                    }
                }
                super.handleMessage(msg);
            }
        };
        MediaContentObserver internalContentOB = new MediaContentObserver(
                MediaStore.Images.Media.INTERNAL_CONTENT_URI, handler);
        MediaContentObserver externalContentOB = new MediaContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, handler);
        // Both observers are created before this check but registered only for a live activity.
        if (!ActivityCheck.isAlive(activity)) {
            return;
        }
        boolean isAndroidQ = false;
        // On Android 10+ notifyForDescendants is true, so changes under child URIs of the image
        // collections are reported as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isAndroidQ = true;
        }
        if (null != activity.getContentResolver()) {
            activity.getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.INTERNAL_CONTENT_URI, isAndroidQ, internalContentOB);
            activity.getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, isAndroidQ, externalContentOB);

        }
    }

    private void showScreenshotBanner(final String path) {

        // Once the user taps never disturb, every later call returns here; nothing in this class
        // clears the flag.
        if (Prefs.getBoolean(NEVER_DISTURB_KEY, false)) {
            return;
        }
        final BannerBuilder banner = BannerBuilder.obtain();
        View screenshotView = AppContext.inflate(
                ResUtil.layout("m4399_ope_banner_share_screenshot"));
        final Activity activity = AccountProvider.getInstance().getActivity();
        int visible = View.INVISIBLE;
        // The never-disturb option and its divider appear only once the close counter reaches 3.
        if (Prefs.getInt(BannerBuilder.KEY_CLOSE_COUNTER, 0) >= 3) {
            visible = View.VISIBLE;
        }
        screenshotView.findViewById(ResUtil.id("m4399_ope_id_tv_never_disturb")).setVisibility(visible);
        screenshotView.findViewById(ResUtil.id("m4399_ope_id_divider_h")).setVisibility(visible);
        banner.setView(screenshotView).setOnClick(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the current activity at tap time instead of the one captured when the
                // banner was built.
                Activity activity = AccountProvider.getInstance().getActivity();
                if (ActivityCheck.isAlive(activity)) {
                    // Each banner opens its own screenshot, unless a dialog is still showing.
                    if (dialog == null || !dialog.isShowing()) {
                        dialog = new ScreenshotDialog(activity, path);
                        dialog.show();
                    }
                    banner.dismiss();
                }
            }
        }).setDuration(3000L, true).setOnChildClick(
                ResUtil.id("m4399_ope_id_tv_never_disturb"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stores the flag so later banners return early.
                        Prefs.putBoolean(NEVER_DISTURB_KEY, true);
                        banner.dismiss();
                    }
                })
                .setTopMargin((OperateCenter.getInstance().getConfig().isPortrait() && NotchCompat.getNotchHeight() == 0) ? 0 : ActivityOrientation.getTopInset(false, activity))
                .show(true);

    }

}
