package cn.m4399.operate;

import android.view.View;

import cn.m4399.operate.support.ResUtil;

/**
 * How the app wants its one-key-login page: the SDK's layouts and transitions, the logo, the
 * privacy protocols to agree to, and buttons of its own on the page (at most three take clicks).
 */
public class LoginPageConfig {
    private final PrivacyProtocols privacyProtocols;
    private int logo;
    private CustomButton[] customButtons;

    public LoginPageConfig(PrivacyProtocols privacyProtocols) {
        this.privacyProtocols = privacyProtocols;
    }

    /**
     * @param logo a drawable id, or 0 for the layout's logo (or the carrier's default one)
     */
    public LoginPageConfig setLogo(int logo) {
        this.logo = logo;
        return this;
    }

    public LoginPageConfig setCustomButtons(CustomButton... customButtons) {
        this.customButtons = customButtons;
        return this;
    }

    public int getLogo() {
        return logo;
    }

    public CustomButton[] getCustomButtons() {
        return customButtons;
    }

    public PrivacyProtocols getPrivacyProtocols() {
        return privacyProtocols;
    }

    public int getAuthLayoutId() {
        return ResUtil.layout("ct_account_auth_activity");
    }

    public int getPrivacyDialogLayoutId() {
        return ResUtil.layout("ct_account_privacy_dialog");
    }

    public int getWebviewLayoutId() {
        return ResUtil.layout("ct_account_privacy_webview");
    }

    /**
     * The login page slides in from the right and out to the right; the page below it stays still.
     */
    public int getStartEnterAnim() {
        return ResUtil.anim("ct_account_slide_in_right");
    }

    public int getStartExitAnim() {
        return 0;
    }

    public int getFinishEnterAnim() {
        return 0;
    }

    public int getFinishExitAnim() {
        return ResUtil.anim("ct_account_slide_out_right");
    }

    /**
     * A view of the app's own in the login layout, with what its click does.
     */
    public static class CustomButton {
        final int id;
        final View.OnClickListener listener;

        public CustomButton(int id, View.OnClickListener listener) {
            this.id = id;
            this.listener = listener;
        }
    }
}
