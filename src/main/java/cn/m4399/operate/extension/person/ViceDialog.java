/*
 * Shows a web page in a full-width dialog built on HtmlDialog, with a fixed layout and theme.
 * initViews prepares the web view, registers a JS bridge that pages reach as opeNativeApi, and
 * installs a chrome client that toggles a placeholder by load progress. show lays out the window
 * and registers a close broadcast receiver; on API 17 and later it also registers a display
 * listener that lays the window out again. dismiss unregisters both. The owner activity set in
 * each constructor supplies the context for these registrations and for the bridge.
 */
package cn.m4399.operate.extension.person;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.os.Build;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.extension.index.WindowLayoutHelper;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.component.progress.CircularProgress;
import cn.m4399.operate.support.component.webview.AlWebView;

/**
 * The second level dialog of user center.
 */
public class ViceDialog extends HtmlDialog {

    /**
     * Assigned in show and handed back to WindowLayoutHelper in dismiss; it is still null if the
     * dialog is dismissed without having been shown.
     */
    private BroadcastReceiver receiver;
    /**
     * Assigned only on API 17 and later, so on older devices dismiss passes a null listener to
     * unregisterDisplayListener.
     */
    private WindowLayoutHelper.DisplayChangeListener displayListener;
    /**
     * Used for the first layout in show and for every relayout after a display change, so both use
     * the same mode.
     */
    private final boolean fullScreen;

    /**
     * Builds the dialog with its own builder and loads the page without the web cache.
     */
    public ViceDialog(@NonNull Activity activity, String url, boolean fullScreen) {
        super(activity, url, WebSettings.LOAD_NO_CACHE, new AbsDialog.DialogBuilder()
                .layout(ResUtil.layoutId("m4399_ope_uc_vice_dialog")).width(LayoutParams.MATCH_PARENT).cancelable(true)
                .margin(0).theme(ResUtil.styleId("m4399.Operate.ViceDialog.Theme")));
        // The JS bridge, the close receiver and the display listener all take getOwnerActivity as
        // their context, so the owner must be set before show runs.
        setOwnerActivity(activity);
        this.fullScreen = fullScreen;
    }

    /**
     * Takes a caller's builder but still overrides its layout, width, cancelable, margin and
     * theme, and passes cache mode 0 instead of LOAD_NO_CACHE to HtmlDialog.
     */
    public ViceDialog(@NonNull Activity activity, String url, AbsDialog.DialogBuilder builder, boolean fullScreen) {
        super(activity, url, 0, builder
                .layout(ResUtil.layoutId("m4399_ope_uc_vice_dialog")).width(LayoutParams.MATCH_PARENT).cancelable(true)
                .margin(0).theme(ResUtil.styleId("m4399.Operate.ViceDialog.Theme")));
        setOwnerActivity(activity);
        this.fullScreen = fullScreen;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        WindowLayoutHelper.unregisterCloseReceiver(getOwnerActivity(), receiver);
        WindowLayoutHelper.unregisterDisplayListener(getOwnerActivity(), displayListener);
    }

    @Override
    protected void initViews() {
        super.initViews();
        webView.setupSettings();
        // The bridge gets an empty string and a callback that ignores every result it is given.
        webView.addJsInterface(new UserCenterJsInterface(getOwnerActivity(), webView, this, "",
                new ResultCallback<Void>() {
                    @Override
                    public void onResult(AlResult<Void> result) {
                        // do nothing
                    }
                }), "opeNativeApi");
        webView.setWebChromeClient(new ViceWebChromeClient(webView));

        // Swallow clicks on the navigation bar.
        View v = findViewById(ResUtil.viewId("m4399_navigation_bar"));
        // Skipped when the inflated layout has no view with this id.
        if (v != null) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Do nothing.
                }
            });
        }

        ImageView iv = (ImageView) findViewById(ResUtil.viewId("m4399_id_iv_cpb"));
        // Attaches a circular progress animation, tinted with a gray color resource, to the image
        // view m4399_id_iv_cpb.
        CircularProgress.attach(iv, ResUtil.color(ResUtil.colorId("m4399_ope_color_c6c6c6")), 1);
    }

    @Override
    public void show() {
        super.show();
        // The window is laid out after super.show, and the display listener below repeats the
        // layout with the same two arguments.
        WindowLayoutHelper.layoutDialogWindow(this, false, fullScreen);
        // Auto close the dialog.
        receiver = WindowLayoutHelper.registerCloseReceiver(getOwnerActivity(), this, "vice");
        // setFlags with the value equal to the mask turns on just these two bits and leaves the
        // window's other flags as they were.
        int layoutFlags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR;
        getWindow().setFlags(layoutFlags, layoutFlags);

        // Fit when display changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Registered only from API 17; on older devices the window is laid out once per show
            // and does not follow display changes.
            WindowLayoutHelper.registerDisplayListener(getOwnerActivity(),
                    displayListener = new WindowLayoutHelper.DisplayChangeListener() {
                        @Override
                        public void onDisplayChanged(int displayId) {
                            super.onDisplayChanged(displayId);
                            // The refresh flag is raised before each relayout, so the helper is
                            // told to lay the window out anew for the changed display.
                            WindowLayoutHelper.setNeedsRefresh(true);
                            WindowLayoutHelper.layoutDialogWindow(ViceDialog.this, false, fullScreen);
                        }
                    });
        }
    }

    private class ViceWebChromeClient extends AlWebView.ChromeClient {

        public ViceWebChromeClient(AlWebView webView) {
            super(webView);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The base onProgressChanged is not called; the WebView progress value, from 0 to 100,
            // alone decides the placeholder container's visibility.
            WindowLayoutHelper.setPlaceholderContainerVisibility(ViceDialog.this, newProgress);
        }
    }
}
