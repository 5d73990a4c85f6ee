package cn.m4399.operate.support.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.component.progress.CircularProgress;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * A page that shows a URL in an {@link AlWebView}, with its title in the navigation bar when the
 * layout has one. The back button and the back key go back in the page's history first.
 */
public class HtmlFragment extends AbsFragment {
    static final String KEY_URL = "HtmlFragment.KEY_URL";
    static final String KEY_TITLE = "HtmlFragment.KEY_TITLE";
    static final String KEY_CLOSEABLE = "HtmlFragment.KEY_CLOSEABLE";

    protected AlWebView webView;

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Subclasses give their own layout here; it holds the web view of m4399_ope_support_webview.
     */
    protected int layoutId() {
        return ResUtil.layout("m4399_ope_support_html_page");
    }

    @Override
    protected final int getLayoutId() {
        // Final so that subclasses choose their layout through layoutId().
        return layoutId();
    }

    protected String title() {
        // With no arguments or no title, the title is empty.
        return getArguments() == null ? "" : getArguments().getString(KEY_TITLE, "");
    }

    /**
     * @return false when the player may not leave the page: it then has no back button
     */
    protected boolean closeable() {
        // Closeable unless explicitly set to false, and also when there are no arguments.
        return getArguments() == null || getArguments().getBoolean(KEY_CLOSEABLE, true);
    }

    protected String url() {
        // A null URL means nothing is loaded in onActivityCreated.
        return getArguments() == null ? null : getArguments().getString(KEY_URL);
    }

    @Override
    protected void initView() {
        // The layout must hold an AlWebView with this id, or setup() throws.
        webView = (AlWebView) findView(ResUtil.id("m4399_webview"));
        setup();
    }

    /**
     * Sets up the web view and the navigation bar; the page loads once the view is created.
     */
    protected void setup() {
        webView.setupSettings();
        View loading = findView(ResUtil.id("m4399_id_iv_cpb"));
        if (loading != null) {
            // The loading view must be an ImageView. Its colour is looked up by name, then read as
            // a colour value.
            CircularProgress.attach((ImageView) loading,
                    ResUtil.color(ResUtil.colorId("m4399_ope_color_c6c6c6")), 2);
        }
        if (findView(ResUtil.id("m4399_navigation_bar")) != null) {
            new NavigationBar(rootView).setTitle(title()).setOnBackListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            }).setItemVisible(ResUtil.id("m4399_id_nav_back"), closeable());
        }
    }

    /**
     * Loads the URL after onViewCreated, so the JS interfaces that subclasses add there are in
     * place for the page.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // webView is still null when initData returned false and the page is closing, so nothing
        // loads then.
        if (webView != null && url() != null) {
            webView.loadUrl(url());
        }
    }

    @Override
    public boolean onBackPressed() {
        // The web history is used first; whether the page may close is checked only at the
        // history's first entry.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // On a page that is not closeable the back press is swallowed and the page stays.
        return !closeable();
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // The web view is destroyed with the page and cannot be used afterwards.
            webView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Opens an HtmlFragment page in a host activity.
     */
    public static class Builder {
        private final Bundle arguments = new Bundle();
        private Class<? extends HtmlFragment> fragment = HtmlFragment.class;
        private int theme;

        /**
         * @param theme the host's theme when start() is given none
         */
        public Builder(int theme) {
            this.theme = theme;
        }

        public Builder() {
            this(0);
        }

        public Builder fragment(Class<? extends HtmlFragment> fragment) {
            this.fragment = fragment;
            return this;
        }

        public Builder title(String title) {
            arguments.putString(KEY_TITLE, title);
            return this;
        }

        public Builder title(int titleId) {
            return title(ResUtil.getString(titleId));
        }

        public Builder closeable(boolean closeable) {
            arguments.putBoolean(KEY_CLOSEABLE, closeable);
            return this;
        }

        public Builder url(String url) {
            arguments.putString(KEY_URL, url);
            return this;
        }

        public void start(Activity activity, int theme, Class<? extends Activity> host) {
            // A theme of 0 leaves the host activity's manifest theme in place.
            AbsActivity.launcher(activity, host).fragment(fragment).theme(theme).arguments(arguments).start();
        }

        public void start(Activity activity, Class<? extends Activity> host) {
            // Uses the constructor's theme, which is 0 for Builder(), meaning the host's own
            // theme.
            start(activity, theme, host);
        }
    }
}
