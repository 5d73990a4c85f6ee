/*
 * Dialog that shows one image centred on a black page in a WebView, and closes on a tap or on the
 * back button. The page is generated HTML with the image URL as the img source. It is loaded with
 * baseUrl, so a relative image URL resolves against it.
 */
package cn.m4399.operate.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class FullscreenImgDialog extends FullscreenDialog {
    private final String baseUrl;
    private final String imageUrl;

    public FullscreenImgDialog(@NonNull Context context, @Nullable String baseUrl, @NonNull String imageUrl) {
        super(context);
        this.baseUrl = baseUrl;
        this.imageUrl = imageUrl;
    }

    @NonNull
    private String buildHtml(@NonNull String imageUrl) {
        // Flex centring, max-height 100% and object-fit contain fit the whole image inside the
        // screen without cropping. imageUrl is inserted as-is into the src attribute.
        return "<!DOCTYPE html>\n" +
                "<html lang=\"en\">\n" +
                "\n" +
                "<head>\n" +
                "    <meta charset=\"UTF-8\">\n" +
                "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n" +
                "    <title>fullscreen img</title>\n" +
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
                "        .image {\n" +
                "            max-height: 100%;\n" +
                "            width: 100%;\n" +
                "            object-fit: contain;\n" +
                "        }\n" +
                "    </style>\n" +
                "</head>\n" +
                "\n" +
                "<body>\n" +
                "    <div class=\"container\">\n" +
                "        <img class=\"image\" src=\"" + imageUrl + "\" />\n" +
                "    </div>\n" +
                "</body>\n" +
                "\n" +
                "</html>";
    }

    @Override
    protected void onCreateContent(@NonNull FrameLayout container) {
        // Lets the back key close this dialog, unlike the base class default.
        setCancelable(true);

        WebView webView = new WebView(container.getContext()) {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // Every touch is consumed, so the page never scrolls or zooms. Lifting the finger
                // anywhere dismisses the dialog.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    FullscreenImgDialog.this.dismiss();
                }
                return true;
            }
        };
        // A null mime type makes WebView treat the data as text/html.
        webView.loadDataWithBaseURL(baseUrl, buildHtml(imageUrl), null, null, null);

        container.addView(webView);
    }

    @Override
    protected void onBackClick() {
        dismiss();
    }
}
