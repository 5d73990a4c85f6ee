// Stand-in for the carrier one-key-login SDK's PrivacyWebviewActivity (cn.com.chinatelecom.account.sdk.ui),
// which no registry serves: it shows the protocol it is started with.
package cn.com.chinatelecom.account.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Shows a privacy protocol: its title (extra "privacyProtocolTitle") above its page (extra
 * "privacyProtocolUrl").
 */
public class PrivacyWebviewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText(getIntent().getStringExtra("privacyProtocolTitle"));
        content.addView(title);
        WebView webView = new WebView(this);
        webView.loadUrl(getIntent().getStringExtra("privacyProtocolUrl"));
        content.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(content);
    }
}
