package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * Opens a web page of the SDK in its page host.
 */
public class WebLauncher {
    /**
     * Each launcher has its own builder; set url, title and closeable before start().
     */
    private final HtmlFragment.Builder builder = HtmlFragment.builder();

    public WebLauncher url(String url) {
        builder.url(url);
        return this;
    }

    public WebLauncher title(CharSequence title) {
        // String.valueOf turns a null title into the text "null".
        builder.title(String.valueOf(title));
        return this;
    }

    /**
     * @param closeable false keeps the player on the page: no back button, and the back key only
     *                  goes back in the page's history
     */
    public WebLauncher closeable(boolean closeable) {
        builder.closeable(closeable);
        return this;
    }

    public void start(Activity activity) {
        // The page always opens in OperateActivity.
        builder.start(activity, OperateActivity.class);
    }
}
