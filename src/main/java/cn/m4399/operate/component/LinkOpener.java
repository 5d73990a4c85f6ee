package cn.m4399.operate.component;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import cn.m4399.operate.support.IntentLauncher;
import cn.m4399.operate.support.ResultCallback;

/**
 * Opens a link tapped in the SDK's rich texts.
 */
public class LinkOpener {

    /**
     * @param source the callback of the text that was tapped
     * @param url    the link's address, opened by the app that handles it
     */
    public static void open(Activity activity, ResultCallback<String> source, String url) {
        // A missing activity, a null link or an empty one opens nothing.
        if (activity == null || url == null || url.isEmpty()) {
            return;
        }
        // Which app handles the link is left to the system.
        IntentLauncher.start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
