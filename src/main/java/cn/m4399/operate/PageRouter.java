package cn.m4399.operate;

import android.app.Activity;

import org.json.JSONObject;

/**
 * Opens the SDK page that the server describes, e.g. the one a dialog's button enters.
 */
public class PageRouter {

    public static void open(Activity activity, Target target) {
        new WebLauncher().url(target.url).title(target.title).start(activity);
    }

    /**
     * A page as the server gives it: {"url": ..., "title": ...}.
     */
    public static class Target {
        /**
         * Stays "" until parse runs.
         */
        String url = "";
        String title = "";

        public void parse(JSONObject json) {
            // optString gives "" for a missing key.
            url = json.optString("url");
            title = json.optString("title");
        }
    }
}
