package cn.m4399.operate.extension.index;

import android.webkit.JavascriptInterface;

import cn.m4399.operate.MainThread;

/**
 * The complaint page's bridge: the page calls {@code onCommitSuccess()} once a complaint is in,
 * and the listener hears it on the main thread.
 */
public class ComplaintsJSHandler {
    private ComplaintListener listener;

    public void setListener(ComplaintListener listener) {
        this.listener = listener;
    }

    @JavascriptInterface
    public void onCommitSuccess() {
        // The bridge is called off the main thread, so the listener call is posted there.
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the post runs, so one replaced or removed in the
                // meantime is not the one called.
                if (listener != null) {
                    listener.onCommitSuccess();
                }
            }
        });
    }

    public interface ComplaintListener {
        void onCommitSuccess();
    }
}
