package cn.m4399.operate.component;

import android.app.Activity;
import android.content.res.Configuration;

import cn.m4399.operate.NotchCompat;

/**
 * The orientation that the current activity shows in, as last seen by {@link #update}.
 */
public class ActivityOrientation {
    /**
     * Until update() runs this is undefined, and the top inset is the status bar only.
     */
    private static int orientation = Configuration.ORIENTATION_UNDEFINED;

    public static void update(Activity activity) {
        orientation = activity.getResources().getConfiguration().orientation;
    }

    /**
     * The space to leave at the top of the activity: the status bar unless it is hidden, and in
     * portrait at least the notch.
     */
    public static int getTopInset(boolean statusBarHidden, Activity activity) {
        int statusBar = statusBarHidden ? 0 : NotchCompat.getStatusBarHeight(activity);
        // E.g. a 24px status bar and an 80px notch give 80 in portrait and 24 in landscape; with
        // the status bar hidden, 80 and 0.
        return orientation == Configuration.ORIENTATION_PORTRAIT
                ? Math.max(statusBar, NotchCompat.getNotchHeight()) : statusBar;
    }
}
