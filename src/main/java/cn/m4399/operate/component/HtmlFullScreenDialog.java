package cn.m4399.operate.component;

import android.app.Activity;
import android.view.WindowManager;

import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * A web page in a full-screen dialog; its scripts run and may call the JS interfaces added to
 * {@link #htmlView}.
 */
public class HtmlFullScreenDialog extends HtmlDialog {
    protected AlWebView htmlView;

    public HtmlFullScreenDialog(Activity activity, String url, int cacheMode, DialogBuilder builder) {
        // The full-screen theme and match-parent width replace whatever the builder was given.
        super(activity, url, cacheMode, builder.theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .width(WindowManager.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void initView() {
        super.initView();
        // htmlView is null until initView has run; it is the same view as webView.
        htmlView = webView;
        htmlView.setupSettings();
    }
}
