// Stand-in for the carrier one-key-login SDK's AuthViewConfig (cn.com.chinatelecom.account.sdk), which no
// registry serves: it keeps what the app sets on the views of the SDK's login page.
package cn.com.chinatelecom.account.sdk;

import android.text.SpannableStringBuilder;

import java.util.List;

import cn.com.chinatelecom.account.sdk.inter.OnViewClickListener;

/**
 * What the app sets on the views of the login page: the logo, the privacy text, the privacy page's
 * title bar and the views whose clicks it takes over. A logo view id of 0 means the page keeps its own.
 */
public class AuthViewConfig {
    public int logoViewId;
    public int logoDrawableId;
    public int logoWidth;
    public int logoHeight;
    public boolean logoHidden;
    public int logoOffsetY;
    public int privacyTextViewId;
    public SpannableStringBuilder privacyText;
    public int privacyNavLayoutId;
    public int privacyTitleViewId;
    public List<Integer> clickViewIds;
    public OnViewClickListener clickListener;

    public static class Builder {
        private final AuthViewConfig config = new AuthViewConfig();

        public Builder setLogoView(int viewId, int drawableId, int width, int height, boolean hidden, int offsetY) {
            config.logoViewId = viewId;
            config.logoDrawableId = drawableId;
            config.logoWidth = width;
            config.logoHeight = height;
            config.logoHidden = hidden;
            config.logoOffsetY = offsetY;
            return this;
        }

        public Builder setPrivacyTextView(int viewId, SpannableStringBuilder text) {
            config.privacyTextViewId = viewId;
            config.privacyText = text;
            return this;
        }

        public Builder setPrivacyWebviewActivity(int navLayoutId, int titleViewId) {
            config.privacyNavLayoutId = navLayoutId;
            config.privacyTitleViewId = titleViewId;
            return this;
        }

        public Builder setViewClickListener(List<Integer> viewIds, OnViewClickListener listener) {
            config.clickViewIds = viewIds;
            config.clickListener = listener;
            return this;
        }

        public AuthViewConfig build() {
            return config;
        }
    }
}
