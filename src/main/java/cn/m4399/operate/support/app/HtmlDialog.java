package cn.m4399.operate.support.app;

import android.app.Activity;

import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * A dialog that shows a URL in an {@link AlWebView} (id m4399_webview in the builder's layout, or
 * in m4399_ope_support_webview when the builder has none). The back key goes back in the page's
 * history first.
 */
public class HtmlDialog extends AbsDialog {
    private final String url;
    private final int cacheMode;
    protected AlWebView webView;

    /**
     * @param cacheMode how the page uses the web cache, one of WebSettings' LOAD_* modes (e.g. 2,
     *                  LOAD_NO_CACHE)
     */
    public HtmlDialog(Activity activity, String url, int cacheMode, DialogBuilder builder) {
        // A builder with no layout is changed in place to the web view layout, and the caller's
        // builder keeps that change.
        super(activity, builder.layout != 0 ? builder : builder.layout(ResUtil.layout("m4399_ope_support_webview")));
        this.url = url;
        this.cacheMode = cacheMode;
        setOwnerActivity(activity);
    }

    @Override
    protected void initView() {
        initViews();
    }

    protected void initViews() {
        // The layout must hold an AlWebView with this id. Otherwise the cast or setCacheMode
        // throws.
        webView = (AlWebView) findViewById(ResUtil.id("m4399_webview"));
        webView.getSettings().setCacheMode(cacheMode);
    }

    /**
     * Loads the page after the views are set up, so the JS interfaces added there are in place.
     */
    @Override
    protected void afterInit() {
        webView.loadUrl(url);
    }

    @Override
    protected void onCancelRequest() {
        // This is reached only on a cancelable dialog. The page's history is used first, then the
        // dialog is cancelled.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onCancelRequest();
        }
    }
}
