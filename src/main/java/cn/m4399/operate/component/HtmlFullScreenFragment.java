package cn.m4399.operate.component;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import cn.m4399.operate.extension.index.WebViewLifecycleCallbacks;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.HtmlFragment;

/**
 * A web page that fills the screen, without a navigation bar unless its layout has one; the
 * status bar is hidden while {@link #isFullScreen()}.
 */
public class HtmlFullScreenFragment extends HtmlFragment {
    private WebViewLifecycleCallbacks lifecycleCallbacks;

    @Override
    protected int layoutId() {
        return ResUtil.layout("m4399_ope_support_webview");
    }

    /**
     * Subclasses return false to keep the status bar.
     */
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped while the fragment has no activity.
        if (isFullScreen() && getActivity() != null) {
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * Pauses and resumes the page's web view with the activity.
     */
    protected void bindActivity(Activity activity) {
        // Binds once; later calls, and a null activity, do nothing.
        if (activity == null || lifecycleCallbacks != null) {
            return;
        }
        // The web view must exist by now, as it is handed to the callbacks.
        lifecycleCallbacks = new WebViewLifecycleCallbacks(activity.getApplication(), webView);
        lifecycleCallbacks.trackActivity(activity);
        lifecycleCallbacks.registerCallbacks();
    }

    @Override
    public void onDestroy() {
        // Unregistered here so the application stops calling into this page's web view once it is
        // gone; cleared so a later bind can run again.
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks.unregisterCallbacks();
            lifecycleCallbacks = null;
        }
        super.onDestroy();
    }
}
