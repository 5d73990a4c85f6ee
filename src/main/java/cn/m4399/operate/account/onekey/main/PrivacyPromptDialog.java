/*
 * Subclasses supply the two reactions: onProtocolClick for a tapped protocol name and onConfirmed
 * for agreement. The layout id and the protocol list both come from the LoginPageConfig. initViews
 * fills the text view and wires the two buttons, so the layout has to provide all three ids.
 */
package cn.m4399.operate.account.onekey.main;

import android.app.Activity;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.LoginPageConfig;
import cn.m4399.operate.PrivacyProtocols;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.ActionDialog;

/**
 * Asks the user to agree to the privacy protocols before logging in, in the app's privacy dialog
 * layout. The protocol names open the protocols; agreeing closes the dialog and calls
 * {@link #onConfirmed()}, disagreeing only closes it.
 */
public abstract class PrivacyPromptDialog extends ActionDialog {
    private final Activity host;
    private final LoginPageConfig config;

    public PrivacyPromptDialog(Activity host, LoginPageConfig config) {
        super(host, new DialogBuilder().layout(config.getPrivacyDialogLayoutId())
                .width(ResUtil.dimen("m4399_dialog_width_medium")));
        this.host = host;
        this.config = config;
    }

    public abstract void onProtocolClick(Activity host, PrivacyProtocols.PrivacyProtocol target);

    public abstract void onConfirmed();

    @Override
    protected void initViews() {
        TextView privacy = findViewById(ResUtil.id("ct_account_dialog_privacy"));
        // Every link resolves to host, so no protocol click is ignored; the builder's click is
        // passed on to this dialog's abstract onProtocolClick.
        privacy.setText(new PrivacyTextBuilder() {
            @Override
            public Activity findActivity(View view) {
                return host;
            }

            @Override
            protected void onProtocolClick(Activity activity, PrivacyProtocols.PrivacyProtocol target) {
                PrivacyPromptDialog.this.onProtocolClick(activity, target);
            }
        }.build(config));
        // Without LinkMovementMethod the ClickableSpans would still be drawn, but taps on them
        // would not reach onClick.
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        bindClick(ResUtil.id("ct_account_dialog_cancel"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        bindClick(ResUtil.id("ct_account_dialog_confirm"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the prompt is already closed by the time onConfirmed
                // runs.
                dismiss();
                onConfirmed();
            }
        });
    }
}
