/*
 * Turns an app's LoginPageConfig into the two configs of the one-key login SDK.
 * createAuthPageConfig maps layouts, fixed view ids and transition animations.
 * createAuthViewConfig inflates the auth layout to set the logo, the privacy text and click
 * handling. The login button's click continues authorization only once the privacy checkbox is
 * checked, either directly or after confirming a PrivacyPromptDialog, which also ticks the box.
 * Protocol links from both the privacy text and that dialog open the SDK's privacy web activity.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;
import cn.com.chinatelecom.account.sdk.ui.PrivacyWebviewActivity;
import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.PrivacyPromptDialog;
import cn.m4399.operate.account.onekey.main.PrivacyTextBuilder;
import cn.m4399.operate.support.ActivityCheck;
import cn.m4399.operate.support.ResUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 将应用的登录页配置转换成一键登录 SDK 的授权页配置。
 */
class AuthUiConfigFactory {
    /**
     * Set true by createAuthViewConfig when the inflated layout has a visible other-login-way
     * view. Nothing here resets it to false, so one such layout keeps it true for later calls.
     */
    boolean otherLoginWayShown;

    /**
     * Looked up lazily by getMnc, and needed only when neither the config nor the layout supplies
     * a logo.
     */
    private MNC mnc;
    private final LayoutInflater inflater;

    AuthUiConfigFactory(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    /**
     * Inflates the auth layout with no parent only to read from it: the logo's size and drawable,
     * and the visibility of the other-login-way view. The page itself is described by the layout
     * id in createAuthPageConfig.
     */
    public AuthViewConfig createAuthViewConfig(LoginPageConfig config) {
        // 解析应用配置的授权页布局
        final ViewGroup layout = (ViewGroup) inflater.inflate(config.getAuthLayoutId(), null);
        AuthViewConfig.Builder builder = new AuthViewConfig.Builder();

        setupLogo(builder, config, layout);
        setupPrivacyText(builder, config);
        setupClickListeners(builder, config);

        View otherLoginWay = layout.findViewById(ResUtil.id("ct_account_other_login_way"));
        if (otherLoginWay != null && otherLoginWay.getVisibility() == View.VISIBLE) {
            otherLoginWayShown = true;
        }
        return builder.build();
    }

    /**
     * 通过控件 ID 来配置授权页、隐私协议弹窗和隐私协议 Web 页面。
     *
     * @return {@link AuthPageConfig}
     */
    AuthPageConfig createAuthPageConfig(LoginPageConfig config) {
        // The layouts come from config, but the view ids are fixed names resolved through ResUtil,
        // so each custom layout has to use these names.
        AuthPageConfig.Builder builder = new AuthPageConfig.Builder()
                .setAuthActivityLayoutId(config.getAuthLayoutId())
                // 授权页面控件
                .setAuthActivityViewIds(ResUtil.id("ct_account_nav_return"),
                        ResUtil.id("ct_account_insensitive_phone"),
                        ResUtil.id("ct_account_brand_view"),
                        ResUtil.id("ct_account_login_btn"),
                        ResUtil.id("ct_account_login_loading"),
                        ResUtil.id("ct_account_login_text"),
                        ResUtil.id("ct_account_other_login_way"),
                        ResUtil.id("ct_auth_privacy_checkbox"),
                        ResUtil.id("ct_auth_privacy_text"))

                // 隐私协议弹窗
                .setPrivacyDialogLayoutId(config.getPrivacyDialogLayoutId())
                .setPrivacyDialogViewIds(ResUtil.id("ct_account_dialog_privacy"),
                        ResUtil.id("ct_account_dialog_cancel"),
                        ResUtil.id("ct_account_dialog_confirm"))

                // 授权页面隐私协议 Web 页面
                .setWebviewActivityLayoutId(config.getWebviewLayoutId())
                .setWebviewActivityViewIds(ResUtil.id("ct_account_webview_return"),
                        ResUtil.id("ct_account_progressbar_gradient"),
                        ResUtil.id("ct_account_webview"));

        // 开启和关闭授权页面的转场动画，添加和删除 activity 的时候进行转场。
        builder.setStartActivityTransition(config.getStartEnterAnim(), config.getStartExitAnim())
                .setFinishActivityTransition(config.getFinishEnterAnim(), config.getFinishExitAnim());

        return builder.build();
    }

    private void setupPrivacyText(AuthViewConfig.Builder builder, LoginPageConfig config) {
        // The anonymous builder supplies how to find the host activity from a clicked view and how
        // to open a protocol. findActivity returns null when the view's context is not an
        // Activity.
        SpannableStringBuilder text = new PrivacyTextBuilder() {
            @Override
            public Activity findActivity(View view) {
                return view.getContext() instanceof Activity ? (Activity) view.getContext() : null;
            }

            @Override
            protected void onProtocolClick(Activity activity, PrivacyProtocols.PrivacyProtocol target) {
                openPrivacyWebview(activity, target);
            }
        }.build(config);
        builder.setPrivacyTextView(ResUtil.id("ct_auth_privacy_text"), text);
        builder.setPrivacyWebviewActivity(ResUtil.id("ct_account_webview_nav_layout"),
                ResUtil.id("ct_account_webview_title"));
    }

    /**
     * A non-zero logo from config wins. Otherwise, an ImageView that already has a drawable keeps
     * it, and only an empty one gets the current MNC's default logo. Both branches keep the
     * layout's width and height. The layout must contain ct_account_app_logo, since its layout
     * params are read without a check.
     */
    private void setupLogo(AuthViewConfig.Builder builder, LoginPageConfig config, ViewGroup layout) {
        ImageView logo = layout.findViewById(ResUtil.id("ct_account_app_logo"));
        ViewGroup.LayoutParams layoutParams = logo.getLayoutParams();
        // Zero means no configured logo, since 0 is never a valid resource id.
        final int defaultLogo = 0;
        if (config.getLogo() != defaultLogo) {
            builder.setLogoView(ResUtil.id("ct_account_app_logo"), config
                    .getLogo(), layoutParams.width, layoutParams.height, false, 0);
        } else if (logo.getDrawable() == null) {
            builder.setLogoView(ResUtil.id("ct_account_app_logo"), getMnc().defaultAppLogo(),
                    layoutParams.width, layoutParams.height, false, 0);
        }
    }

    private MNC getMnc() {
        if (mnc == null) {
            mnc = MNC.current();
        }
        return mnc;
    }

    private void openPrivacyWebview(Activity activity, PrivacyProtocols.PrivacyProtocol target) {
        // Starts the SDK's privacy web activity with the protocol's url and title as extras, so
        // the privacy text and the prompt dialog both open the same page.
        Intent intent = new Intent(activity, PrivacyWebviewActivity.class);
        intent.putExtra("privacyProtocolUrl", target.getUrl());
        intent.putExtra("privacyProtocolTitle", target.getTitle());
        activity.startActivity(intent);
    }

    /**
     * One listener covers the login button and up to three custom buttons. The login id goes
     * first, and null entries and any button after the third are not registered.
     */
    private void setupClickListeners(final AuthViewConfig.Builder builder, final LoginPageConfig config) {
        final LoginPageConfig.CustomButton[] customButtons = config.getCustomButtons();
        List<Integer> ids = new ArrayList<>();

        // 授权按钮自带点击事件，包括隐私协议检测与弹窗。这里加到 widget id 列表中，方便和实际的应用控件点击一起进行设置。
        ids.add(ResUtil.id("ct_account_login_btn"));

        // 应用配置的控件 id，最多 3 个
        if (customButtons != null) {
            // For example, five custom buttons with the second one null register the login button
            // plus buttons 0 and 2.
            for (int i = 0; i < 3 && i < customButtons.length; ++i) {
                final LoginPageConfig.CustomButton customButton = customButtons[i];
                if (customButton == null) {
                    continue;
                }
                ids.add(customButton.id);
            }
        }

        builder.setViewClickListener(ids, new OnViewClickListener() {
            @Override
            public void onClick(View view, UiHandler uiHandler) {
                int id = view.getId();

                // 登录按钮自带的点击事件，要先检测并展示隐私弹窗
                if (id == ResUtil.id("ct_account_login_btn")) {
                    // 手动同意隐私条约，进行后续操作；否则显示隐私弹窗
                    final CheckBox checkBox = (CheckBox) uiHandler.findViewById(ResUtil.id("ct_auth_privacy_checkbox"));
                    // The checkbox is looked up through uiHandler on each click, and its state
                    // alone decides whether authorization continues at once.
                    if (checkBox.isChecked()) {
                        // 继续进行授权
                        uiHandler.continueExecution();
                    } else {
                        // 展示隐私协议确认对话框
                        Activity host = (Activity) view.getContext();
                        // If ActivityCheck does not report the host as alive, no dialog is shown
                        // and authorization stays paused until another click.
                        if (!ActivityCheck.isAlive(host)) {
                            return;
                        }
                        new PrivacyPromptDialog(host, config) {
                            @Override
                            public void onProtocolClick(Activity host, PrivacyProtocols.PrivacyProtocol target) {
                                openPrivacyWebview(host, target);
                            }

                            @Override
                            public void onConfirmed() {
                                // Continuing and ticking the box together mean a later click takes
                                // the checked branch without prompting again.
                                uiHandler.continueExecution();
                                // 确认后自动勾选隐私条款
                                checkBox.setChecked(true);
                            }
                        }.show();
                    }
                } else {
                    if (customButtons == null) {
                        return;
                    }

                    // 应用自定义的 click listener
                    for (LoginPageConfig.CustomButton customButton : customButtons) {
                        // Dispatches to the first custom button whose id matches, so a duplicate
                        // id runs only the first listener.
                        if (customButton != null && id == customButton.id) {
                            customButton.listener.onClick(view);
                            break;
                        }
                    }
                }
            }
        });
    }

}
