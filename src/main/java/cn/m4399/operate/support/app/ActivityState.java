package cn.m4399.operate.support.app;

import android.app.Activity;

import cn.m4399.operate.support.ActivityCheck;

/**
 * Whether an activity can still show the SDK's windows.
 */
public class ActivityState {
    public static boolean isValid(Activity activity) {
        // Same rule as ActivityCheck.isValid; this only forwards to it.
        return ActivityCheck.isValid(activity);
    }
}
