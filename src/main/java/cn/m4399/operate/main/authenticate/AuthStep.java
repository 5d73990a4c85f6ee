/*
 * Turns a link type into a step that performs one verification action and reports a status through
 * OpeResultListener: "idcard" opens the real-name ID-card fragment, and "phone" opens a
 * full-screen web page whose script reports through a JavaScript bridge. Each step keeps a running
 * flag so that a second start while one is open is ignored. AuthDialog caches each step, which is
 * what lets the flag take effect across clicks.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.Keep;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.extension.person.BindIdCardFragment;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;

public class AuthStep {
    private static final String TYPE_IDCARD = "idcard";
    private static final String TYPE_PHONE = "phone";

    /**
     * Returns null for any other type, which AuthDialog turns into status 57.
     */
    static Step createStep(AuthConfig.Link link) {
        String type = link.type;
        if (type.equals(TYPE_PHONE)) {
            return new PhoneStep();
        }

        if (type.equals(TYPE_IDCARD)) {
            return new IdCardStep();
        }

        return null;
    }

    static interface Step {
        void start(Activity host, String args, OpeResultListener resultListener);
    }

    static class IdCardStep implements Step {
        private boolean running = false;

        @Override
        public void start(final Activity host, String args, final OpeResultListener listener) {
            // When the user is already verified (validateState 1), it reports 50 immediately
            // without opening any UI or setting running.
            int validateState = AccountProvider.getInstance().getUser().validateState;
            if (validateState == 1) {
                listener.onResult(50,
                        ResUtil.getString(ResUtil.stringId("m4399_ope_auth_logic_passed")));
                return;
            }

            if (running) {
                Logger.warn("///===///=== StIdCard already start, ignore this time...");
                return;
            }

            // Stays set until the fragment callback below runs, which clears it after reporting.
            running = true;

            int orientation = OperateCenter.getInstance().getConfig().getOrientation();
            BindIdCardFragment.open(host, true, orientation,
                    ResUtil.getString(ResUtil.stringId("m4399_ope_auth_real_name_title")), args, false,
                    new ResultCallback<Void>() {
                        private String message = "";
                        // Defaults that mapValidateState always replaces before they are reported
                        // on success.
                        private int resultCode = 51;

                        @Override
                        public void onResult(AlResult<Void> result) {
                            Logger.debug("///===/// Authentication after real name: %s", result);
                            if (result.success()) {
                                mapValidateState();

                                listener.onResult(resultCode, message);
                            } else {
                                // Network errors pass the result's own code and message through,
                                // which the dialog variants then hand to IntentLauncher.launch;
                                // any other failure counts as a cancel, 55.
                                if (result.isNetworkError()) {
                                    listener.onResult(result.code(), result.message());
                                } else {
                                    listener.onResult(55,
                                            ResUtil.getString(ResUtil.stringId("m4399_ope_auth_logic_cancel")));
                                }
                            }

                            running = false;
                        }

                        // Reads the account's validateState after the fragment finishes: 1 gives
                        // 50 with the passed text, 0 gives 51 and 2 gives 57, both with the
                        // rejected text, and any other value gives 54 with the auditing text.
                        private void mapValidateState() {
                            int validateState = AccountProvider.getInstance().getUser().validateState;
                            Logger.debug("***///=== map real name state: %d", validateState);
                            if (validateState == 1) {
                                // 已实名认证
                                resultCode = 50;
                                message = ResUtil.getString(ResUtil.stringId("m4399_ope_auth_logic_passed"));
                            } else if (validateState == 0) {
                                resultCode = 51;
                                message = ResUtil.getString(ResUtil.stringId("m4399_ope_auth_logic_rejected"));
                            } else if (validateState == 2) {
                                resultCode = 57;
                                message = ResUtil.getString(ResUtil.stringId("m4399_ope_auth_logic_rejected"));
                            } else {
                                // 审核中
                                resultCode = 54;
                                message = ResUtil.getString(ResUtil.stringId("m4399_ope_auth_logic_auditing"));
                            }
                        }
                    });
        }
    }

    static class PhoneStep implements Step {
        boolean running = false;

        @Override
        public void start(final Activity host, String args, final OpeResultListener listener) {
            if (running) {
                Logger.warn("///===///=== StIdCard already start, ignore this time...");
                return;
            }

            running = true;

            // args is the page address, loaded without cache; the result fields start as 55 with
            // an empty message, so closing the page without a script callback reports a cancel.
            new HtmlFullScreenDialog(host, args, WebSettings.LOAD_NO_CACHE, new AbsDialog.DialogBuilder()) {
                int resultCode = 55;
                String resultMessage = "";

                @Override
                public void dismiss() {
                    // running is cleared after the parent dismiss, and the result itself goes out
                    // from the dismiss listener set in initView.
                    super.dismiss();

                    running = false;
                }

                @Override
                protected void initView() {
                    super.initView();

                    htmlView.addJsInterface(new JsInterface(),
                            "bindPhoneCallback");
                    // 关闭后返回结果
                    setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            listener.onResult(resultCode, resultMessage);
                        }
                    });
                }

                @Keep
                class JsInterface {
                    @JavascriptInterface
                    public void onResult(int code, String message) {
                        Logger.debug("///=== Authentication after phone: %d, %s", code, message);
                        if (code == 1) {
                            return;
                        }
                        if (code == 2) {
                            // 绑定手机成功
                            resultCode = 50;
                            AccountProvider.getInstance().getUser().phoneBound = 2;
                        } else if (code == -2) {
                            resultCode = 55;
                        }
                        resultMessage = message;

                        dismiss();
                    }
                }
            }.show();
        }
    }
}
