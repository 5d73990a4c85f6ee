/*
 * Dialog that plays one video in a WebView, on a black full-screen page with native controls and
 * autoplay. The WebView is created in onCreateContent and kept in a public field, so the host can
 * forward pause and resume through pauseVideo and resumeVideo. Dismissing the dialog destroys the
 * WebView.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class FullscreenVideoDialog extends FullscreenDialog {
    private final String videoUrl;
    /**
     * Null until onCreateContent runs, which is why every method that uses it checks for null
     * first.
     */
    public WebView webView;

    public FullscreenVideoDialog(@NonNull Context context, @NonNull String videoUrl) {
        super(context);
        this.videoUrl = videoUrl;
    }

    @NonNull
    private String buildHtml(@NonNull String videoUrl) {
        // The video element carries controls and autoplay and is sized to fit the screen without
        // cropping. videoUrl is inserted as-is into the src attribute.
        return "<!DOCTYPE html>\n" +
                "<html lang=\"en\">\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "    <title>fullscreen video</title>\n" +
                "    <style type=\"text/css\">\n" +
                "        html {\n" +
                "            height: 100%;\n" +
                "        }\n" +
                "\n" +
                "        body {\n" +
                "            height: 100%;\n" +
                "            margin: 0;\n" +
                "            background-color: black;\n" +
                "        }\n" +
                "\n" +
                "        .container {\n" +
                "            height: 100%;\n" +
                "            display: flex;\n" +
                "            align-items: center;\n" +
                "        }\n" +
                "\n" +
                "        .video {\n" +
                "            max-height: 100%;\n" +
                "            width: 100%;\n" +
                "            object-fit: contain;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "    <div class=\"container\">\n" +
                "        <video class=\"video\" controls autoplay src=\"" + videoUrl + "\"></video>\n" +
                "    </div>\n" +
                "</body>\n" +
                "\n" +
                "</html>";
    }

    @Override
    protected void onCreateContent(@NonNull FrameLayout container) {
        setCancelable(true);

        webView = new WebView(container.getContext());
        WebSettings settings = webView.getSettings();
        // 允许视频自动播放
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Without this, WebView waits for a user gesture before playing media, so autoplay
            // would not start. The setting exists from API 17.
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        // No base URL is given, so a relative videoUrl has nothing to resolve against.
        webView.loadDataWithBaseURL(null, buildHtml(videoUrl), null, null, null);

        container.addView(webView);
    }

    @Override
    protected void onBackClick() {
        dismiss();
    }

    /**
     * Closing ends the video: the page and its media go with the WebView.
     */
    @Override
    public void dismiss() {
        // The WebView is destroyed only after the dialog itself has been dismissed.
        super.dismiss();
        if (webView != null) {
            webView.destroy();
        }
    }

    public void pauseVideo() {
        if (webView != null) {
            // WebView.onPause pauses the view's extra processing without detaching the view;
            // resumeVideo undoes it through onResume.
            webView.onPause();
        }
    }

    public void resumeVideo() {
        if (webView != null) {
            webView.onResume();
        }
    }
}
