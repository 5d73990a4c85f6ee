package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;

import cn.m4399.operate.LoginPageConfig;
import cn.m4399.operate.PrivacyProtocols;
import cn.m4399.operate.support.ResUtil;

/**
 * Builds the privacy text of the login page: the agreement followed by the name of each protocol,
 * each name a link to its protocol.
 */
public abstract class PrivacyTextBuilder {

    /**
     * @return the activity a clicked link is in, or null to ignore the click
     */
    public abstract Activity findActivity(View view);

    protected abstract void onProtocolClick(Activity activity, PrivacyProtocols.PrivacyProtocol target);

    public SpannableStringBuilder build(LoginPageConfig config) {
        SpannableStringBuilder text = new SpannableStringBuilder(ResUtil.getString("ct_account_privacy_agree"));
        // Empty before the first name, then "、", so with protocols A and B the text ends in
        // 《A》、《B》 with nothing trailing. No protocols leave just the agreement text.
        String separator = "";
        for (final PrivacyProtocols.PrivacyProtocol protocol : config.getPrivacyProtocols()) {
            text.append(separator);
            // Taken after the separator, so only the bracketed name becomes the link.
            int start = text.length();
            text.append("《").append(protocol.getTitle()).append("》");
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Activity activity = findActivity(widget);
                    if (activity != null) {
                        onProtocolClick(activity, protocol);
                    }
                }
            }, start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            separator = "、";
        }
        return text;
    }
}
