package cn.m4399.operate;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * The display cutout calls of Android P (API 28): lets windows lay out into the cutout along the
 * short edges, and reads the cutout's size.
 */
@TargetApi(28)
class NotchHelper {

    /**
     * Short-edge mode lets the content reach into a cutout on the short edges, in either
     * orientation.
     */
    void apply(WindowManager.LayoutParams attrs) {
        attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    void apply(Activity activity) {
        apply(activity.getWindow());
    }

    void apply(Dialog dialog) {
        apply(dialog.getWindow());
    }

    /**
     * Without a window there is nothing to change.
     */
    private void apply(Window window) {
        if (window != null) {
            WindowManager.LayoutParams attrs = window.getAttributes();
            apply(attrs);
            // Editing the attributes object alone has no effect until it is set back on the
            // window.
            window.setAttributes(attrs);
        }
    }

    /**
     * The notch is the part of the cutout at the top of the screen.
     */
    void getNotchHeight(Activity activity, final ResultCallback<Integer> callback) {
        queryCutout(activity, new ResultCallback<DisplayCutout>() {
            @Override
            public void onResult(AlResult<DisplayCutout> result) {
                // Only the top inset counts, so a cutout at the bottom or a side gives 0 and BAD.
                int height = result.success() ? result.data().getSafeInsetTop() : 0;
                callback.onResult(new AlResult<>(height > 0 ? AlResult.OK : AlResult.BAD, height));
            }
        });
    }

    /**
     * The cutout's depth into the screen, on whichever edge it is.
     */
    void getCutoutHeight(Activity activity, final ResultCallback<Integer> callback) {
        queryCutout(activity, new ResultCallback<DisplayCutout>() {
            @Override
            public void onResult(AlResult<DisplayCutout> result) {
                int height = 0;
                if (result.success()) {
                    DisplayCutout cutout = result.data();
                    // The largest of the four insets: in landscape, top 0 and left 80 give 80.
                    height = Math.max(Math.max(cutout.getSafeInsetTop(), cutout.getSafeInsetBottom()),
                            Math.max(cutout.getSafeInsetLeft(), cutout.getSafeInsetRight()));
                }
                callback.onResult(new AlResult<>(height > 0 ? AlResult.OK : AlResult.BAD, height));
            }
        });
    }

    /**
     * The display's cutout from API 29; on API 28 the window's, whose insets exist only once the
     * window is attached, so it is asked after the decor view's next pass. No cutout gives BAD.
     */
    private void queryCutout(final Activity activity, final ResultCallback<DisplayCutout> callback) {
        final View decor = activity.getWindow().getDecorView();
        // The answer always comes on the UI thread, after the decor view's queued work.
        decor.post(new Runnable() {
            @Override
            public void run() {
                DisplayCutout cutout;
                if (Build.VERSION.SDK_INT >= 29) {
                    cutout = activity.getWindowManager().getDefaultDisplay().getCutout();
                } else {
                    WindowInsets insets = decor.getRootWindowInsets();
                    // Insets are null before the window is attached, and that gives BAD.
                    cutout = insets == null ? null : insets.getDisplayCutout();
                }
                callback.onResult(new AlResult<>(cutout != null ? AlResult.OK : AlResult.BAD, cutout));
            }
        });
    }
}
