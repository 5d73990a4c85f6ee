package cn.m4399.operate;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;

import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.HtmlDialog;

/**
 * A dialog that shows a web page. In {@link #MODE_AD} it shows the image of the first start-up ad
 * ({@link StartupAd#ads}) in place of the page, on a transparent ground (a gif plays), with a
 * button that closes it.
 */
class WebDialog extends HtmlDialog {
    /**
     * Any other mode loads the url as an ordinary page.
     */
    static final int MODE_AD = 2;

    private final int mode;

    WebDialog(Activity activity, String url, int mode, DialogBuilder builder) {
        super(activity, url, WebSettings.LOAD_DEFAULT, builder);
        this.mode = mode;
    }

    @Override
    protected void initViews() {
        super.initViews();
        if (mode == MODE_AD) {
            // Transparent so that the transparent parts of the image show what is behind the
            // dialog.
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.getSettings().setAllowFileAccess(true);
            bindClick(ResUtil.id("m4399_ope_id_btn_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    @Override
    protected void afterInit() {
        // Only ad mode skips loading the url.
        if (mode != MODE_AD) {
            super.afterInit();
            return;
        }
        // A gif's local path is a file; a png's is its URL, preloaded by the image cache.
        String image = StartupAd.ads.get(0).localPath;
        String source = image.startsWith("/") ? "file://" + image : StartupAd.imageCache.source(image);
        webView.loadDataWithBaseURL(null, "<html><body style=\"margin:0;background:transparent\">"
                + "<img style=\"width:100%\" src=\"" + source + "\"/></body></html>", "text/html", "utf-8", null);
    }
}
