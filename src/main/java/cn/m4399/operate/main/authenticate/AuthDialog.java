/*
 * Base dialog shared by the authentication variants: it shows the config's title, text, main
 * button, tips and optional close and skip buttons, runs up to two cached AuthStep steps for the
 * subclasses, and reports one status through the listener before dismissing. The constructor
 * registers an account observer and a close-broadcast receiver, show announces itself and
 * registers a receiver that dismisses it when another instance shows, and dismiss unregisters all
 * three. An account notification carrying a UserModel, a close broadcast, a deny, a skip or a step
 * error all end the dialog with a status code through finishAuth.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.LinkOpener;
import cn.m4399.operate.extension.index.WebDialogHelper;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

import java.util.Observable;
import java.util.Observer;

class AuthDialog extends ActionDialog {
    /**
     * Suffixing the game key means only dialogs with the same game key react to each other's
     * broadcast.
     */
    private static final String ACTION_LOGIC_DIALOG = "cm.m4399.operate.LogicDialog."
            + OperateCenter.getInstance().getConfig().getGameKey();
    AuthConfig config;
    OpeResultListener listener;
    /**
     * Set once the account observer fires with a UserModel; after that runFirstStep and
     * runSecondStep return without doing anything, so no step starts afterwards.
     */
    private boolean dismissed;
    private AuthStep.Step firstStep;
    private AuthStep.Step secondStep;
    private final Observer stateObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // 放弃 LogicDialog 显示的过程
            if (arg instanceof UserModel) {
                dismissed = true;
                finishWithRes(56, ResUtil.stringId("m4399_ope_auth_logic_cancel_for_state"));
            }
        }
    };
    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                finishWithRes(55, ResUtil.stringId("m4399_ope_auth_logic_cancel_for_state"));
            } catch (Throwable ignored) {
            }
        }
    };
    private final BroadcastReceiver repeatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Logger.info("Authentication dialog REPEAT, just dismiss this");
                // 正在显示，却被要求重新显示 Authentication 界面
                dismiss();
            } catch (Throwable ignored) {
            }
        }
    };

    /**
     * The caller must pass a config with a non-null mainButton, because initView reads its name;
     * AuthFlow only builds dialogs in that case.
     */
    public AuthDialog(@NonNull Activity host, AuthConfig config, OpeResultListener listener) {
        super(host, new AbsDialog.DialogBuilder()
                .title(config.title)
                .width(ResUtil.getDimen("m4399_dialog_width_304"))
                .actionEnabled(config.hasSkipButton())
                .layout(ResUtil.layoutId("m4399_ope_auth_logic_dialog"))
        );

        // 点击外部不关闭窗口
        setCanceledOnTouchOutside(false);

        this.config = config;
        this.listener = listener;

        setOwnerActivity(host);

        Logger.debug("///=== user LogicDialog: %s", getClass().getName());

        // Both registrations are undone in dismiss, so an instance keeps receiving account changes
        // and close broadcasts until it is dismissed.
        AccountProvider.getInstance().registerObserver(stateObserver);
        host.registerReceiver(cancelReceiver, WebDialogHelper.createCloseFilter());
    }

    private void setupCloseButton() {
        boolean closable = config.closeButton != null;

        ImageView close = findViewById(ResUtil.viewId("m4399_ope_auth_logic_close_btn"));
        if (closable) {
            close.setVisibility(View.VISIBLE);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onDenyClicked();
                }
            });
        } else {
            close.setVisibility(View.GONE);
        }
    }

    private void setupSkipButton() {
        bindButton(ResUtil.viewId("m4399_ope_auth_logic_skip_btn"), config.skipButton);
        //    跳过逻辑：加入「跳过」列表，同时结束对应的逻辑并回调「跳过」状态
        setOnClick(ResUtil.viewId("m4399_ope_auth_logic_skip_btn"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 记录一次「跳过」，直到账号状态变化
                        AuthFlow.skippedStates.add(AccountProvider.getInstance().getUser().state);
                        finishAuth(53,
                                ResUtil.getString(ResUtil.stringId("m4399_ope_auth_logic_skip")));
                    }
                }
        );
    }

    private void setupTipText() {
        TextView tipTv = findViewById(ResUtil.viewId("m4399_ope_auth_logic_tip_tv"));
        if (tipTv != null) {
            if (!TextUtils.isEmpty(config.tips)) {
                tipTv.setVisibility(View.VISIBLE);
                tipTv.setText(Html.fromHtml(config.tips));
            } else {
                tipTv.setVisibility(View.GONE);
            }

        }
    }

    private static IntentFilter actionFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_LOGIC_DIALOG);
        return filter;
    }

    /**
     * Takes a string resource id rather than text; it resolves the string before delegating to
     * finishAuth.
     */
    protected void finishWithRes(int status, int message) {
        finishAuth(status, ResUtil.getString(message));
    }

    @Override
    public void dismiss() {
        AccountProvider.getInstance().unregisterObserver(stateObserver);

        // unregisterReceiver throws for a receiver that was never registered, as with
        // repeatReceiver when show did not run, so the failure is ignored.
        try {
            getOwnerActivity().unregisterReceiver(cancelReceiver);
            getOwnerActivity().unregisterReceiver(repeatReceiver);
        } catch (Throwable ignored) {
        }

        super.dismiss();
    }

    @Override
    protected void initView() {
        // 文本内容
        AlignTextView message = findViewById(ResUtil.viewId("m4399_ope_auth_logic_msg_tv"));
        message.setLabel(config.content, ResUtil.getColor("m4399_ope_color_de000000"), 3.0F, 14);
        // 点击链接操作
        message.setOnALabelClick(new ResultCallback<String>() {
            @Override
            public void onResult(AlResult<String> result) {
                LinkOpener.open(getOwnerActivity(), this, result.data());
            }
        });

        // 主按钮文字
        setButtonText(ResUtil.viewId("m4399_ope_auth_logic_main_btn"), config.mainButton.name);

        setupTipText();
        setupCloseButton();
        setupSkipButton();
    }

    protected void onDenyClicked() {
        finishWithRes(52,
                ResUtil.stringId("m4399_ope_auth_logic_deny"));
    }

    protected final void reportStepError() {
        finishWithRes(57,
                ResUtil.stringId("m4399_ope_auth_logic_error_step"));
    }

    @Override
    public void show() {
        super.show();

        // The broadcast goes out before this instance registers repeatReceiver; instances already
        // showing with the same action dismiss themselves, leaving this one visible.
        try {
            // 通知关闭重复的界面
            getOwnerActivity().sendBroadcast(new Intent(ACTION_LOGIC_DIALOG));
            // 监听并关闭重复出现的同类界面
            getOwnerActivity().registerReceiver(repeatReceiver, actionFilter());
        } catch (Throwable ignored) {
        }
    }

    protected void finishAuth(int status, String result) {
        Logger.debug("===== Authenticate finished with result: %d, %s", status, result);

        // The listener is cleared after its first call, so later finishes only dismiss and never
        // report twice; the cached steps are dropped along with it.
        if (listener != null) {
            listener.onResult(status, result);
            firstStep = null;
            secondStep = null;
            listener = null;
        }

        dismiss();
    }

    void runSecondStep(AuthConfig.Link link, OpeResultListener resultListener) {
        if (dismissed) {
            return;
        }

        // A null link, such as a main button without url entries, ends the dialog with status 57
        // through reportStepError, as does a link type for which createStep returns null.
        if (link == null) {
            reportStepError();
            return;
        }

        // The step is created once and reused on later clicks, so its own running flag can ignore
        // a second start while the first is still open.
        if (secondStep == null) {
            secondStep = AuthStep.createStep(link);
        }
        Logger.debug("///=== Authenticate use secondStep: %s", secondStep);
        if (secondStep != null) {
            secondStep.start(getOwnerActivity(), link.value, resultListener);
        } else {
            reportStepError();
        }
    }

    void runFirstStep(AuthConfig.Link link, OpeResultListener listener) {
        if (dismissed) {
            return;
        }

        if (link == null) {
            reportStepError();
            return;
        }

        if (firstStep == null) {
            firstStep = AuthStep.createStep(link);
        }
        Logger.debug("///=== Authenticate use firstStep: %s", firstStep);
        if (firstStep != null) {
            firstStep.start(getOwnerActivity(), link.value, listener);
        } else {
            reportStepError();
        }
    }

    /**
     * Shared by the skip button here and the extra-link button in OrDialog; a missing view is
     * ignored and a null action hides the button.
     */
    void bindButton(int id, AuthConfig.Action action) {
        TextView button = findViewById(id);
        if (button != null) {
            if (action != null) {
                button.setVisibility(View.VISIBLE);
                button.setText(action.name);
            } else {
                button.setVisibility(View.GONE);
            }
        }
    }
}
