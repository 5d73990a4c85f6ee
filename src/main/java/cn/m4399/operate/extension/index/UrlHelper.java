package cn.m4399.operate.extension.index;

/**
 * Builds the URLs of the SDK's pages.
 */
public class UrlHelper {

    /**
     * Adds "name=value" pairs to a URL's query, before any "#fragment".
     */
    public static String appendQuery(String url, String query) {
        // The fragment is split off first so the query goes before it: "a?x=1#top" plus "y=2"
        // gives "a?x=1&y=2#top".
        int hash = url.indexOf('#');
        String base = hash < 0 ? url : url.substring(0, hash);
        String fragment = hash < 0 ? "" : url.substring(hash);
        if (base.indexOf('?') < 0) {
            base += "?";
        } else if (!base.endsWith("?") && !base.endsWith("&")) {
            base += "&";
        }
        return base + query + fragment;
    }
}
