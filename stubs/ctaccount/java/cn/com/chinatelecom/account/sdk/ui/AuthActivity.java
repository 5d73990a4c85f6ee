// Stand-in for the carrier one-key-login SDK's login page (cn.com.chinatelecom.account.sdk.ui), which no
// registry serves: it shows the app's page layout with what the view config sets, and reports the login or
// the return.
package cn.com.chinatelecom.account.sdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.chinatelecom.account.sdk.AuthPageConfig;
import cn.com.chinatelecom.account.sdk.AuthViewConfig;
import cn.com.chinatelecom.account.sdk.inter.UiHandler;

/**
 * The login page: the page config's layout, with the view config's logo, privacy text and click
 * listener on the listed views. The login goes on through the UiHandler handed with those clicks.
 */
public class AuthActivity extends Activity {
    private static AuthPageConfig pageConfig;
    private static AuthViewConfig viewConfig;
    private static Callback callback;

    /**
     * Tells how the player left the login page.
     */
    public interface Callback {
        void onLogin();

        /**
         * The player left by the page's return view.
         */
        void onReturn();
    }

    public static void open(Context context, AuthPageConfig pageConfig, AuthViewConfig viewConfig, Callback callback) {
        AuthActivity.pageConfig = pageConfig;
        AuthActivity.viewConfig = viewConfig;
        AuthActivity.callback = callback;
        context.startActivity(new Intent(context, AuthActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(pageConfig.authLayoutId);
        final View page = findViewById(android.R.id.content);
        final AuthViewConfig config = viewConfig;
        final Callback result = callback;

        if (config.logoViewId != 0) {
            ImageView logo = page.findViewById(config.logoViewId);
            logo.setImageResource(config.logoDrawableId);
            logo.getLayoutParams().width = config.logoWidth;
            logo.getLayoutParams().height = config.logoHeight;
        }
        TextView privacy = page.findViewById(config.privacyTextViewId);
        privacy.setText(config.privacyText);
        privacy.setMovementMethod(LinkMovementMethod.getInstance());

        page.findViewById(pageConfig.authViewIds[0]).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                result.onReturn();
            }
        });
        final UiHandler handler = new UiHandler(page, new Runnable() {
            @Override
            public void run() {
                finish();
                result.onLogin();
            }
        });
        for (int id : config.clickViewIds) {
            page.findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    config.clickListener.onClick(v, handler);
                }
            });
        }
    }
}
