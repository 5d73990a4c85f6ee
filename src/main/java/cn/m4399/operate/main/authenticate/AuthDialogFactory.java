/*
 * Chooses the dialog for a parsed AuthConfig by dialogType and wires its buttons to AuthDialog's
 * step runners. In every variant a step result of 54 finishes the dialog and passes the status on,
 * as does 50 except where AndDialog's first link succeeds and continues to the second. A 55 leaves
 * the dialog open for another try, and any other status hands the result string to
 * IntentLauncher.launch while the dialog stays open. AndDialog chains the main button's two links,
 * OrDialog offers two independent steps, UnaryDialog runs one, and AuditingDialog only reports 54;
 * any other type gets a confirm dialog reporting 57.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.support.IntentLauncher;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

class AuthDialogFactory {
    static AbsDialog create(Activity host, final AuthConfig config,
                            final OpeResultListener listener) {
        // Because TYPE_OTHER equals TYPE_OR, the default type from AuthConfig.parse lands in
        // OrDialog, so only a dialogType outside 1 to 4, such as the 0 of a config that was never
        // parsed, reaches createMissingConfig.
        if (config.dialogType == AuthConfig.TYPE_AND) {
            return new AndDialog(host, config, listener);
        } else if (config.dialogType == AuthConfig.TYPE_OR) {
            return new OrDialog(host, config, listener);
        } else if (config.dialogType == AuthConfig.TYPE_UNARY) {
            return new UnaryDialog(host, config, listener);
        } else if (config.dialogType == AuthConfig.TYPE_AUDITING) {
            return new AuditingDialog(host, config, listener);
        }

        // 未能解析服务端给出的配置
        return createMissingConfig(host, listener);
    }

    private static AbsDialog createMissingConfig(Activity host, final OpeResultListener listener) {
        AbsDialog dialog = new ConfirmDialog(host, new AbsDialog.DialogBuilder()
                .message(ResUtil.stringId("m4399_ope_auth_logic_miss_config")));
        // The result is sent from the dismiss listener, so the caller hears 57 whenever this
        // dialog closes, however it is dismissed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                listener.onResult(57,
                        ResUtil.getString(ResUtil.stringId("m4399_ope_auth_logic_miss_config")));
            }
        });
        return dialog;
    }

    private static class AndDialog extends AuthDialog {
        public AndDialog(@NonNull Activity host, AuthConfig config, OpeResultListener listener) {
            super(host, config, listener);
        }

        @Override
        protected void initView() {
            super.initView();
            // 主按钮
            setOnClick(ResUtil.viewId("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Trace: when the first link's step returns 50, the second link runs, and its
                    // 50 or 54 finishes the dialog; a 54 from the first link finishes at once
                    // without the second step, and a 55 from either step keeps the dialog open.
                    runFirstStep(config.mainButton.firstLink, new OpeResultListener() {
                        @Override
                        public void onResult(int status, @Nullable String result) {
                            Logger.debug("///=== AndDialog AuthStep useFirstStep: %s, %s", status, result);
                            if (status == 50) {
                                runSecondStep(config.mainButton.secondLink,
                                        new OpeResultListener() {
                                            @Override
                                            public void onResult(int status, @Nullable String result) {
                                                Logger.debug("///=== AndDialog AuthStep useSecondStep: %s, %s", status, result);
                                                if (status == 50
                                                        || status == 54) {
                                                    finishAuth(status, result);
                                                } else {
                                                    if (status == 55) {
                                                        // 不动作
                                                    } else {
                                                        // Other statuses, such as 51 or 57 from an ID-card
                                                        // step or a network error code, pass the result
                                                        // string to IntentLauncher.launch and the dialog
                                                        // stays up.
                                                        IntentLauncher.launch(result);
                                                    }
                                                }
                                            }
                                        });
                            } else if (status == 54) {
                                finishAuth(status, result);
                            } else {
                                if (status == 55) {
                                    // 不动作
                                } else {
                                    IntentLauncher.launch(result);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    private static class OrDialog extends AuthDialog {
        public OrDialog(@NonNull Activity host, AuthConfig config, OpeResultListener listener) {
            super(host, config, listener);
        }

        private void bindOtherButton() {
            bindButton(ResUtil.viewId("m4399_ope_auth_logic_other_btn"), config.otherLink);
            // When an extra link is shown, the main button's top margin is set to 4dp; the margin
            // changes only if the button's layout params support margins.
            if (config.otherLink != null) {
                TextView mainButton = findViewById(ResUtil.viewId("m4399_ope_auth_logic_main_btn"));
                ViewGroup.LayoutParams params = mainButton.getLayoutParams();
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) params;
                    mp.topMargin = ResUtil.dpToPx(4.0F);
                    mainButton.setLayoutParams(mp);
                }
            }
            setOnClick(ResUtil.viewId("m4399_ope_auth_logic_other_btn"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The extra link uses the second step slot with otherLink's first url,
                            // so the main and extra buttons keep separate cached steps and may be
                            // different step types.
                            runSecondStep(config.otherLink.firstLink, createResultListener());
                        }
                    }
            );
        }

        /**
         * Shared by both buttons: 50 and 54 finish, 55 is ignored so the user can choose again,
         * and anything else goes to IntentLauncher.launch.
         */
        private OpeResultListener createResultListener() {
            return new OpeResultListener() {
                @Override
                public void onResult(int status, @Nullable String result) {
                    Logger.debug("///=== OrDialog AuthStep: %s, %s", status, result);
                    if (status == 50) {
                        finishAuth(status, result);
                    } else if (status == 54) {
                        finishAuth(status, result);
                    } else if (status == 55) {
                        // 不动作
                    } else {
                        IntentLauncher.launch(result);
                    }
                }
            };
        }

        @Override
        protected void initView() {
            super.initView();
            bindOtherButton();
            setOnClick(ResUtil.viewId("m4399_ope_auth_logic_main_btn"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            runFirstStep(config.mainButton.firstLink,
                                    createResultListener());
                        }
                    }
            );
        }
    }

    private static class UnaryDialog extends AuthDialog {
        public UnaryDialog(@NonNull Activity host, AuthConfig config, OpeResultListener listener) {
            super(host, config, listener);
        }

        @Override
        protected void initView() {
            super.initView();
            // 主按钮
            setOnClick(ResUtil.viewId("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    runFirstStep(config.mainButton.firstLink, new OpeResultListener() {
                        @Override
                        public void onResult(int status, @Nullable String result) {
                            Logger.debug("///=== UnaryDialog AuthStep firstStep: %s, %s", status, result);
                            // Same outcome rules as OrDialog, with a single step taken from the
                            // main button's first link; a second link is never used here.
                            if (status == 50
                                    || status == 54) {
                                finishAuth(status, result);
                            } else {
                                if (status == 55) {
                                    // 不动作
                                } else {
                                    IntentLauncher.launch(result);
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Built when the status mapped to 54 and the main button's func is "close"; its main and deny
     * actions both report 54 with the auditing text, which AuthFlow passes to the caller because
     * the main button is a close button.
     */
    private static class AuditingDialog extends AuthDialog {
        public AuditingDialog(@NonNull Activity host, AuthConfig config, OpeResultListener listener) {
            super(host, config, listener);
        }

        @Override
        protected void initView() {
            super.initView();
            setOnClick(ResUtil.viewId("m4399_ope_auth_logic_main_btn"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishWithRes(54,
                            ResUtil.stringId("m4399_ope_auth_logic_auditing"));
                }
            });
        }

        /**
         * Overriding the deny handler makes the close icon report 54 instead of the base class's
         * 52.
         */
        @Override
        protected void onDenyClicked() {
            finishWithRes(54,
                    ResUtil.stringId("m4399_ope_auth_logic_auditing"));
        }
    }
}
