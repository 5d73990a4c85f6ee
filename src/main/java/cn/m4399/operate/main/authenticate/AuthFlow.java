/*
 * Runs the authentication flow: startAuth checks the per-state skip list and fetches the config
 * behind a progress dialog, and showDialog then either reports a result directly or shows the
 * dialog built by AuthDialogFactory. The dialog's result comes back through a wrapper that
 * restarts the whole flow on 54 unless the main button is a close button.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.support.annotation.Nullable;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpClient;

import java.util.HashSet;

public class AuthFlow {
    private static final String CONFIG_URL = "https://m.operate-api.example/openapiv2/flex-index.html";

    // 跳过不会再弹出实名的用户状态，状态改变则重新弹出
    static final HashSet<String> skippedStates = new HashSet<>();

    public void startAuth(final Activity host, final OpeResultListener listener) {
        // 跳过按钮仅在当前的账号状态下的当前 Authentication 流程内有效
        String state = AccountProvider.getInstance().getUser().state;
        // A skipped state answers 53 straight away, with no request and no dialog.
        if (skippedStates.contains(state)) {
            sendResult(listener, 53,
                    ResUtil.stringId("m4399_ope_auth_logic_skip"));
            return;
        }

        final ProgressDialog dialog = ProgressDialog.showProgress(host,
                ResUtil.stringId("m4399_ope_loading"));

        HttpClient.getInstance()
                .url(CONFIG_URL)
                .param("device", AccountProvider.getInstance().getDevice())
                .param("state", AccountProvider.getInstance().getUser().state)
                .request(AuthConfig.class, new ResultCallback<AuthConfig>() {
                    @Override
                    public void onResult(AlResult<AuthConfig> result) {
                        // The progress dialog is closed before either branch, so a failed request
                        // reports 57 with the client's message and leaves nothing on screen.
                        dialog.dismiss();

                        if (result.success()) {
                            showDialog(host, result.data(), listener);
                        } else {
                            listener.onResult(57, result.message());
                        }
                    }
                });
    }

    private void showDialog(final Activity host, final AuthConfig config,
                            final OpeResultListener listener) {
        // Status 50 (raw status 1) is reported as passed without showing any dialog, even when
        // buttons were configured.
        if (config.status == 50) {
            sendResult(listener, 50,
                    ResUtil.stringId("m4399_ope_auth_logic_passed"));
        } else if (config.mainButton != null) {
            final AbsDialog dialog = AuthDialogFactory.create(host, config,
                    new OpeResultListener() {
                        @Override
                        public void onResult(int status, @Nullable String result) {
                            Logger.debug("///===/// Authentication: %d, %s", status, result);
                            // On 54 from a non-close main button the flow starts over: the skip
                            // check and config request run again, and the caller hears only from
                            // the next run.
                            if (status == 54) {
                                if (config.mainButton.isClose()) {
                                    listener.onResult(status, result);
                                } else {
                                    // 自动重新打开 Authentication 流程
                                    startAuth(host, listener);
                                }
                            } else {
                                listener.onResult(status, result);
                            }
                        }
                    });
            dialog.show();
        } else {
            // Without a main button no dialog can be built, so the caller gets 57 with the
            // missing-config text.
            sendResult(listener, 57,
                    ResUtil.stringId("m4399_ope_auth_logic_miss_config"));
        }
    }

    private void sendResult(OpeResultListener listener, int code, int message) {
        listener.onResult(code, ResUtil.getString(message));
    }
}
