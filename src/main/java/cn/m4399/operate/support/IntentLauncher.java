/*
 * Starts activities without letting a missing handler throw, and shows short toasts. launch,
 * toast, toastText and show(int) all end in show(String).
 */
package cn.m4399.operate.support;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

/**
 * Starts activities and shows short messages.
 */
public class IntentLauncher {

    /**
     * @return false if no activity handles the intent
     */
    public static boolean start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // A missing handler is logged and reported as false, not thrown.
            Logger.error(e);
            return false;
        }
    }

    public static void show(String message) {
        // A message that fails StringUtil.notEmpty, such as a string id that resolves to nothing,
        // shows no toast.
        if (StringUtil.notEmpty(message)) {
            Toast.makeText(AppContext.getContext(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public static void show(int messageId) {
        show(ResUtil.getString(messageId));
    }

    public static void launch(String message) {
        show(message);
    }

    public static void toast(int messageId) {
        show(messageId);
    }

    public static void toastText(String message) {
        show(message);
    }
}
