/*
 * Shows a confirm dialog after a network failure and turns the user's choice into one callback
 * result: the retry button gives AlResult.OK and the close button gives AlResult.BAD. The caller
 * decides what to retry and when.
 */
package cn.m4399.operate.provider;

import android.app.Activity;
import android.content.DialogInterface;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

/**
 * Asks the user whether to try a failed request again: OK to retry, BAD to give up.
 */
public class NetworkRetry {

    public void show(Activity activity, final ResultCallback<Void> callback) {
        // The dialog is built with cancelable(false), leaving its two buttons as the way the code
        // answers the callback; the last argument is the dialog's message.
        new ConfirmDialog(activity, new AbsDialog.DialogBuilder()
                .title(ResUtil.stringId("m4399_network_error_title"))
                .cancelable(false)
                .positive(ResUtil.stringId("m4399_action_retry"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before the callback runs, so a retry that fails
                        // again can open a fresh dialog.
                        dialog.dismiss();
                        callback.onResult(AlResult.OK);
                    }
                })
                .negative(ResUtil.stringId("m4399_action_close"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // BAD has success() false, which lets the caller tell giving up from
                        // retrying.
                        callback.onResult(AlResult.BAD);
                    }
                }), ResUtil.stringId("m4399_network_error_message")).show();
    }
}
