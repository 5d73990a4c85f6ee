// Stand-in for the carrier one-key-login SDK's AuthPageConfig (cn.com.chinatelecom.account.sdk), which no
// registry serves: it keeps the layouts, view ids and transitions the SDK builds its pages from.
package cn.com.chinatelecom.account.sdk;

/**
 * The app's layouts for the login page, the privacy dialog and the privacy web page, the ids of
 * the views the SDK drives in each, and the transitions of the login page.
 */
public class AuthPageConfig {
    public int authLayoutId;
    public int[] authViewIds;
    public int privacyDialogLayoutId;
    public int[] privacyDialogViewIds;
    public int webviewLayoutId;
    public int[] webviewViewIds;
    public int startEnterAnim;
    public int startExitAnim;
    public int finishEnterAnim;
    public int finishExitAnim;

    public static class Builder {
        private final AuthPageConfig config = new AuthPageConfig();

        public Builder setAuthActivityLayoutId(int layoutId) {
            config.authLayoutId = layoutId;
            return this;
        }

        /**
         * Navigation return, masked phone number, brand, login button, its loading view and text,
         * other login way, privacy checkbox and privacy text.
         */
        public Builder setAuthActivityViewIds(int navReturn, int phone, int brand, int loginButton, int loading,
                                              int loginText, int otherLoginWay, int privacyCheckbox, int privacyText) {
            config.authViewIds = new int[]{navReturn, phone, brand, loginButton, loading, loginText, otherLoginWay,
                    privacyCheckbox, privacyText};
            return this;
        }

        public Builder setPrivacyDialogLayoutId(int layoutId) {
            config.privacyDialogLayoutId = layoutId;
            return this;
        }

        public Builder setPrivacyDialogViewIds(int privacyText, int cancel, int confirm) {
            config.privacyDialogViewIds = new int[]{privacyText, cancel, confirm};
            return this;
        }

        public Builder setWebviewActivityLayoutId(int layoutId) {
            config.webviewLayoutId = layoutId;
            return this;
        }

        public Builder setWebviewActivityViewIds(int navReturn, int progressBar, int webview) {
            config.webviewViewIds = new int[]{navReturn, progressBar, webview};
            return this;
        }

        public Builder setStartActivityTransition(int enterAnim, int exitAnim) {
            config.startEnterAnim = enterAnim;
            config.startExitAnim = exitAnim;
            return this;
        }

        public Builder setFinishActivityTransition(int enterAnim, int exitAnim) {
            config.finishEnterAnim = enterAnim;
            config.finishExitAnim = exitAnim;
            return this;
        }

        public AuthPageConfig build() {
            return config;
        }
    }
}
