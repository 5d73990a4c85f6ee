package cn.m4399.operate.support;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.m4399.operate.provider.AccountProvider;

/**
 * Checks on activities, the network and installed apps.
 */
public class ActivityCheck {

    /**
     * @return true if the activity can still show windows: not null, not finishing, not destroyed
     */
    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * isValid() and isActive() give the same answer as isAlive().
     */
    public static boolean isValid(Activity activity) {
        return isAlive(activity);
    }

    public static boolean isActive(Activity activity) {
        return isAlive(activity);
    }

    /**
     * @return true if the player has interacted with one of the SDK's pages
     */
    public static boolean hasInteraction() {
        // The tracker's flags never reset, so once this is true it stays true for the process.
        return AccountProvider.getInstance().getTouchTracker().hasInteraction();
    }

    /**
     * @return true if the player has touched one of the SDK's dialogs that report touches
     */
    public static boolean hasTouch() {
        return AccountProvider.getInstance().getTouchTracker().hasTouch();
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) AppContext.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The manager or the active network may be null; both read as no network. Connected does
        // not prove the server can be reached.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isQqInstalled() {
        return isInstalled("com.tencent.mobileqq");
    }

    public static boolean isWechatInstalled() {
        return isInstalled("com.tencent.mm");
    }

    private static boolean isInstalled(String packageName) {
        try {
            // A missing package throws NameNotFoundException, which reads as not installed.
            AppContext.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
