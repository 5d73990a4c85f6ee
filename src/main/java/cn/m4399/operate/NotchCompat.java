/*
 * Holds static, process-wide notch, cutout and status-bar heights and uses them to push SDK views
 * below the status bar. A helper exists only from Android P. Compat is active only when the helper
 * exists and the OperateCenter config enables compatNotch. adaptCurrentActivity fills notchHeight
 * and cutoutHeight from the current activity. adaptActivity and adaptDialog change nothing until
 * notchHeight is non-zero. adaptWindow offsets the navigation bar, or the web view parent and
 * error stub when there is no bar.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.m4399.operate.component.ActivityOrientation;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ActivityCheck;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.app.ActivityState;

public class NotchCompat {
    private static final NotchHelper notchHelper = createHelper();

    /**
     * Zero means not yet known. A query that succeeds with 0 leaves it unknown, so the next
     * adaptCurrentActivity queries again.
     */
    private static int notchHeight = 0;
    private static int cutoutHeight = 0;
    // 状态栏高度
    private static int statusBarHeight = 0;

    private static boolean isCompatActive() {
        return notchHelper != null && isCompatNotchEnabled();
    }

    public static int getCutoutHeight() {
        return cutoutHeight;
    }

    public static int getNotchHeight() {
        return notchHeight;
    }

    private static boolean isCompatNotchEnabled() {
        return OperateCenter.getInstance().getConfig().compatNotch();
    }

    /**
     * adaptLayoutParams and the apply methods hand straight to the helper when compat is active
     * and otherwise do nothing. Unlike adaptWindow, they do not wait for a known notchHeight.
     */
    public static void adaptLayoutParams(WindowManager.LayoutParams attrs) {
        if (isCompatActive()) {
            notchHelper.apply(attrs);
        }
    }

    public static void applyNotchToActivity(Activity activity) {
        if (isCompatActive()) {
            notchHelper.apply(activity);
        }
    }

    public static void adaptActivity(Activity activity) {
        if (ActivityState.isValid(activity)) {
            adaptWindow(activity.getWindow());
        }
    }

    public static void applyNotchToDialog(Dialog dialog) {
        if (isCompatActive()) {
            notchHelper.apply(dialog);
        }
    }

    public static void adaptDialog(Dialog dialog) {
        // Validity is judged by the dialog's owner activity, not by the dialog.
        if (ActivityState.isValid(dialog.getOwnerActivity())) {
            adaptWindow(dialog.getWindow());
        }
    }

    /**
     * 在 Android P 及以上，创建刘海屏/水滴屏兼容助手
     *
     * @return 刘海屏/水滴屏兼容助手，低版本为 null
     */
    private static NotchHelper createHelper() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? new NotchHelper() : null;
    }

    /**
     * With no helper it answers at once with BAD and 0, so the success check in
     * adaptCurrentActivity leaves notchHeight unchanged.
     */
    private void queryNotchHeight(Activity activity, ResultCallback<Integer> callback) {
        if (notchHelper != null) {
            notchHelper.getNotchHeight(activity, callback);
        } else {
            // 设为刘海高度 0，不影响流程
            callback.onResult(new AlResult<>(AlResult.BAD, 0));
        }
    }

    private static void adaptWindow(Window window) {
        // While compat is off or the notch height is still 0, a window keeps its original layout
        // even if adapted.
        if (!isCompatActive() || notchHeight == 0) {
            return;
        }

        final View rootView = window.findViewById(android.R.id.content);
        // 增加顶部导航栏的边界来适配刘海
        final View navBar = rootView.findViewById(ResUtil.id("m4399_navigation_bar"));
        if (navBar != null) {
            applyStatusBarOffset(navBar, window);
        } else {
            // 没有顶部栏，认为是全屏，调整 WebView。
            View webViewParent = rootView.findViewById(ResUtil.id("m4399_webview_parent"));
            View stubWeb = rootView.findViewById(ResUtil.id("m4399_webview_stub_error_view"));
            if (webViewParent != null) {
                applyStatusBarOffset(webViewParent, window);
            }
            if (stubWeb != null) {
                applyStatusBarOffset(stubWeb, window);
            }
        }
    }

    /**
     * The offset is the status-bar height, not the notch height. LinearLayout and RelativeLayout
     * children get a top margin; setMargins also zeroes their left, right and bottom margins. A
     * FrameLayout child grows to 56dp plus the status bar and is padded at the top by the status
     * bar, so its content keeps 56dp. For example, if dip2px gives 168 and the bar is 72px, the
     * view becomes 240px tall with 72px top padding. Other layout param types are left as they
     * are.
     */
    private static void applyStatusBarOffset(View navBar, Window window) {
        if (navBar.getLayoutParams() instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
                    navBar.getLayoutParams();
            params.setMargins(0, getStatusBarHeight(window.getContext()), 0, 0);
            navBar.setLayoutParams(params);
        } else if (navBar.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)
                    navBar.getLayoutParams();
            params.height = ResUtil.dip2px(56.0F) + getStatusBarHeight(window.getContext());
            navBar.setLayoutParams(params);

            navBar.setPadding(0, getStatusBarHeight(window.getContext()), 0, 0);
        } else if (navBar.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                    navBar.getLayoutParams();
            params.setMargins(0, getStatusBarHeight(window.getContext()), 0, 0);
            navBar.setLayoutParams(params);
        }
    }

    /**
     * Cached after the first lookup of the platform status_bar_height dimen. A result of 0 is not
     * cached, so the lookup repeats.
     */
    public static int getStatusBarHeight(Context ctx) {
        if (statusBarHeight != 0) {
            return statusBarHeight;
        }
        // 获取状态栏高度
        Resources resources = ctx.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        statusBarHeight = resources.getDimensionPixelSize(resourceId);
        return statusBarHeight;
    }

    /**
     * 针对当前 Activity：
     * <ul>
     * <li>查询刘海高度，只记录第一次成功的结果。</li>
     * <li>查询 cutout 高度，只记录第一次成功的结果。</li>
     * <li>更新屏幕方向。</li>
     * </ul>
     */
    public void adaptCurrentActivity() {
        Activity activity = AccountProvider.getInstance().currentActivity();
        if (!ActivityCheck.isAlive(activity)) {
            return;
        }

        // The notch query depends on the compat switch, but the cutout query below runs regardless
        // of it.
        if (isCompatNotchEnabled() && notchHeight == 0) {
            queryNotchHeight(activity, new ResultCallback<Integer>() {
                @Override
                public void onResult(AlResult<Integer> result) {
                    if (result.success()) {
                        notchHeight = result.data();
                    }
                }
            });
        }

        if (cutoutHeight == 0) {
            queryCutoutHeight(activity, new ResultCallback<Integer>() {
                @Override
                public void onResult(AlResult<Integer> result) {
                    if (result.success()) {
                        cutoutHeight = result.data();
                    }
                }
            });
        }

        // Orientation is updated on every call, even when both heights are already known.
        ActivityOrientation.update(activity);
    }

    private void queryCutoutHeight(Activity activity, ResultCallback<Integer> callback) {
        if (notchHelper != null) {
            notchHelper.getCutoutHeight(activity, callback);
        } else {
            callback.onResult(new AlResult<>(AlResult.BAD, 0));
        }
    }
}
