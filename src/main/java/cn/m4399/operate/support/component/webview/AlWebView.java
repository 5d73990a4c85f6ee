package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.support.ResUtil;

/**
 * The SDK's web view: pages run their scripts, keep their links inside, reach the SDK through JS
 * interfaces and follow their host's pause and resume.
 */
public class AlWebView extends WebView {

    public AlWebView(Context context) {
        super(context);
    }

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setupSettings() {
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // A plain WebViewClient makes links load in this view rather than in an outside browser.
        setWebViewClient(new WebViewClient());
        // setupSettings has to run before a page loads. Otherwise scripts stay off and links open
        // outside.
        setWebChromeClient(new ChromeClient(this));
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJsInterface(Object jsObject, String name) {
        // An interface added while a page is shown reaches only pages loaded after the call.
        addJavascriptInterface(jsObject, name);
    }

    public void onHostPause() {
        onPause();
    }

    public void onHostResume() {
        onResume();
    }

    /**
     * Shows the loading spinner beside the web view (id m4399_id_iv_cpb) until the page has loaded.
     */
    public static class ChromeClient extends WebChromeClient {
        protected final AlWebView webView;

        public ChromeClient(AlWebView webView) {
            this.webView = webView;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The spinner is searched among the web view's siblings through its parent. With no
            // parent or no spinner, nothing happens.
            View parent = (View) webView.getParent();
            View loading = parent == null ? null : parent.findViewById(ResUtil.id("m4399_id_iv_cpb"));
            if (loading != null) {
                loading.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }
        }
    }
}
