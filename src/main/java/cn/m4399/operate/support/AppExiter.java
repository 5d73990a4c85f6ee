package cn.m4399.operate.support;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Ends the game, and reads the installed game centre's version.
 */
public class AppExiter {
    private static final String GAME_CENTER = "com.m4399.gamecenter";

    public static void exit(Activity activity) {
        // This task's activities are finished first. Then the process ends at once, so nothing
        // after this call runs.
        activity.finishAffinity();
        Process.killProcess(Process.myPid());
    }

    /**
     * @return the version name of the installed game centre, or "" if it is not installed
     */
    public static String gameCenterVersion() {
        try {
            String version = AppContext.getContext().getPackageManager().getPackageInfo(GAME_CENTER, 0).versionName;
            // versionName can be null, and null is returned as "".
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
