package cn.m4399.operate.account;

import android.app.Activity;

import cn.m4399.operate.OpeResultListener;

/**
 * Tells the game how a session's flow ended, through the listener that the game gave the flow
 * (e.g. 606 when the player closed the activation intercept).
 */
public class ResultDispatcher {
    /**
     * One listener for all flows; each new flow's listener replaces the last.
     */
    private static OpeResultListener listener;

    public static void setListener(OpeResultListener listener) {
        ResultDispatcher.listener = listener;
    }

    /**
     * Calls the listener on the activity's main thread; without a listener nothing is told.
     */
    public static void dispatch(Activity activity, final int code, final String message) {
        // Read once, so the listener set at dispatch time is the one called, even if it changes
        // before the UI thread runs.
        final OpeResultListener current = listener;
        if (current == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                current.onResult(code, message);
            }
        });
    }
}
