/*
 * Builds a dialog from the progress layout with the given message and no cancel; showProgress also
 * blocks taps outside, shows it and returns it.
 */
package cn.m4399.operate.support.app;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.ResUtil;

/**
 * A spinner with a message, shown while the SDK waits; it cannot be cancelled.
 */
public class ProgressDialog extends ActionDialog {

    public ProgressDialog(@NonNull Activity activity, int messageId) {
        super(activity, new DialogBuilder()
                .layout(ResUtil.layout("m4399_ope_support_progress_dialog"))
                .message(messageId)
                .cancelable(false));
    }

    /**
     * The caller keeps the returned dialog and dismisses it when the wait ends.
     */
    public static ProgressDialog showProgress(@NonNull Activity activity, int messageId) {
        ProgressDialog dialog = new ProgressDialog(activity, messageId);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }
}
