/*
 * Wraps a RequestAction with an optional progress dialog. The factory methods choose whether one
 * is shown; start shows it and runs the action, and the wrapped callback dismisses it before it
 * passes the result on to the caller's callback.
 */
package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ProgressDialog;

/**
 * Runs a {@link RequestAction} and hands its result on: either with the SDK's progress dialog on
 * the activity while it runs, or silently.
 */
public class RequestTask<T> {
    private final Activity activity;
    private final RequestAction<T> action;
    private final ResultCallback<T> callback;
    private final boolean progress;

    private RequestTask(Activity activity, RequestAction<T> action, ResultCallback<T> callback, boolean progress) {
        this.activity = activity;
        this.action = action;
        this.callback = callback;
        this.progress = progress;
    }

    public static <T> RequestTask<T> withProgress(Activity activity, RequestAction<T> action, ResultCallback<T> callback) {
        return new RequestTask<>(activity, action, callback, true);
    }

    public static <T> RequestTask<T> silent(Activity activity, RequestAction<T> action, ResultCallback<T> callback) {
        return new RequestTask<>(activity, action, callback, false);
    }

    public void start() {
        // The dialog is shown before execute is called, so it is up even when the action answers
        // at once; silent tasks keep null here.
        final ProgressDialog dialog = progress
                ? ProgressDialog.showProgress(activity, ResUtil.stringId("m4399_ope_loading")) : null;
        action.execute(new ResultCallback<T>() {
            @Override
            public void onResult(AlResult<T> result) {
                // The dialog is dismissed before the caller's callback runs, so that callback can
                // show its own dialog or page without this one on top.
                if (dialog != null) {
                    dialog.dismiss();
                }
                callback.onResult(result);
            }
        });
    }
}
