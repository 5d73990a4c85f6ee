/*
 * Keeps title and URL pairs in insertion order. add returns this so calls can be chained, and
 * iteration yields the pairs in the same order.
 */
package cn.m4399.operate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The protocols a user agrees to when logging in, in the order the privacy text names them.
 */
public class PrivacyProtocols implements Iterable<PrivacyProtocols.PrivacyProtocol> {
    private final List<PrivacyProtocol> protocols = new ArrayList<>();

    /**
     * Duplicates and nulls are kept as they are given.
     */
    public PrivacyProtocols add(String title, String url) {
        protocols.add(new PrivacyProtocol(title, url));
        return this;
    }

    @Override
    public Iterator<PrivacyProtocol> iterator() {
        // This is the list's own iterator, so remove() through it drops a protocol from this
        // object.
        return protocols.iterator();
    }

    public static class PrivacyProtocol {
        private final String title;
        private final String url;

        PrivacyProtocol(String title, String url) {
            this.title = title;
            this.url = url;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }
}
