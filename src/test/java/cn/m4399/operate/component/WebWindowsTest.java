/*
 * Tests five of the SDK's web windows: a fullscreen back-to-game page, a fullscreen image viewer,
 * a video player, the vice dialog and the user-center activity layout. Each test builds or opens
 * one window and checks what its web view loaded. It then drives the input that should close the
 * window: a close broadcast, a tap, a button, the back key or the activity lifecycle. The vice
 * test also checks the window position derived from WindowLayoutHelper sizes in landscape and in
 * portrait. It also checks that the window is laid out again after a display change.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowWebView;

import cn.m4399.operate.SdkTestCase;
import cn.m4399.operate.extension.index.UserCenterJsInterface;
import cn.m4399.operate.extension.index.WebDialogHelper;
import cn.m4399.operate.extension.index.WindowLayoutHelper;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.HtmlFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebWindowsTest extends SdkTestCase {

    /**
     * The image viewer's web view is the first child of its container frame.
     */
    private static WebView content(Dialog dialog) {
        return (WebView) ((FrameLayout) view(dialog, "m4399_ope_id_fl_container")).getChildAt(0);
    }

    private static ShadowWebView web(Dialog dialog) {
        return shadowOf((WebView) view(dialog, "m4399_webview"));
    }

    @Test
    public void aBackToGamePageClosesOnTheBroadcast() {
        HtmlFragment.builder().fragment(HtmlFullScreenBackGameFragment.class).title("活动").url("https://m.gameapi.example/a.html")
                .start(activity, OperateActivity.class);
        Activity page = startedPage(activity).get();
        assertEquals("https://m.gameapi.example/a.html",
                shadowOf((WebView) page.findViewById(ResUtil.id("m4399_webview"))).getLastLoadedUrl());

        // Sends the broadcast that closes web windows; the page listens for it and finishes.
        WebDialogHelper.closeWebDialog(activity);
        settle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void theImageViewerClosesOnATapTheBadgeOrBack() {
        FullscreenImgDialog dialog = new FullscreenImgDialog(activity, "https://m.gameapi.example/", "img/a.png");
        dialog.show();
        ShadowWebView.LoadDataWithBaseURL data = shadowOf(content(dialog)).getLastLoadDataWithBaseURL();
        assertEquals("https://m.gameapi.example/", data.baseUrl);
        assertTrue(data.data.contains("src=\"img/a.png\""));
        long now = SystemClock.uptimeMillis();
        // A down event alone keeps the viewer open; the up event that completes the tap closes it.
        content(dialog).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(dialog.isShowing());
        content(dialog).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
        assertFalse(dialog.isShowing());

        // Reopened twice so that the back button and the back key are each shown to close it as
        // well.
        dialog.show();
        click(dialog, "m4399_ope_id_ibtn_back");
        assertFalse(dialog.isShowing());
        dialog.show();
        dialog.onBackPressed();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theVideoPlayerPausesAndResumesWithTheActivity() {
        // Calls playVideo directly, as page script would, which shows the player dialog.
        new UserCenterJsInterface(activity, null, null, "", null).playVideo("https://m.gameapi.example/v.mp4");
        settle();
        FullscreenVideoDialog player = (FullscreenVideoDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(player.webView).getLastLoadDataWithBaseURL().data.contains("autoplay src=\"https://m.gameapi.example/v.mp4\""));
        // Autoplay requires that playback not need a user gesture.
        assertFalse(player.webView.getSettings().getMediaPlaybackRequiresUserGesture());

        controller.pause();
        assertTrue(shadowOf(player.webView).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(player.webView).wasOnResumeCalled());
        player.onBackPressed();
        assertFalse(player.isShowing());
        // Closing with back also destroys the web view.
        assertTrue(shadowOf(player.webView).wasDestroyCalled());
    }

    @Test
    public void theViceDialogLoadsLaysOutByOrientationAndClosesOnItsBroadcast() {
        // Landscape case: the checks below expect a side panel anchored on the left.
        ViceDialog dialog = new ViceDialog(activity, "https://m.gameapi.example/vice.html", true);
        dialog.show();
        assertEquals("https://m.gameapi.example/vice.html", web(dialog).getLastLoadedUrl());
        assertNotNull(web(dialog).getJavascriptInterface("opeNativeApi"));

        Window window = dialog.getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        assertEquals(Gravity.LEFT, attrs.gravity);
        // The total width is the sum of the left, vice and right sizes, and the window is offset
        // by 11/32 of it. The right size is a quarter of that width less 16 dp.
        int width = WindowLayoutHelper.getLayoutSize(window, "left") + WindowLayoutHelper.getLayoutSize(window, "viceWidth")
                + WindowLayoutHelper.getLayoutSize(window, "right");
        assertEquals(width * 11 / 32, attrs.x);
        assertEquals(width / 4 - ResUtil.dpToPx(16), WindowLayoutHelper.getLayoutSize(window, "right"));
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, attrs.height);
        // A display change lays it out again on the new width.
        ShadowDisplayManager.changeDisplay(Display.DEFAULT_DISPLAY, "w1000dp");
        settle();
        // After the change the width is 1000, so x is 11000 / 32 = 343 after integer division.
        assertEquals(1000 * 11 / 32, window.getAttributes().x);

        View placeholder = view(dialog, "m4399_ope_id_placeholder_container");
        // The placeholder stays visible until page progress reaches 100.
        web(dialog).getWebChromeClient().onProgressChanged(null, 60);
        assertEquals(View.VISIBLE, placeholder.getVisibility());
        web(dialog).getWebChromeClient().onProgressChanged(null, 100);
        assertEquals(View.GONE, placeholder.getVisibility());

        WindowLayoutHelper.sendViceCloseBroadcast(activity);
        settle();
        assertFalse(dialog.isShowing());

        // Portrait case: the dialog is built with its own builder and false.
        config.setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ViceDialog portrait = new ViceDialog(activity, "https://m.gameapi.example/vice.html", new AbsDialog.DialogBuilder(), false);
        portrait.show();
        attrs = portrait.getWindow().getAttributes();
        assertEquals(Gravity.BOTTOM, attrs.gravity);
        // In portrait the window sits at the bottom with no left margin. It is 20 dp taller than
        // the layout height read from the landscape window, and the close icon starts fully
        // transparent.
        assertEquals(WindowLayoutHelper.getLayoutSize(window, "height") + ResUtil.dpToPx(20), attrs.height);
        assertEquals(0, WindowLayoutHelper.getLayoutSize(window, "left"));
        assertEquals(0f, view(portrait, "m4399_ope_id_iv_close").getAlpha(), 0);
        // Any close control closes every user-center window.
        view(portrait, "m4399_ope_id_iv_close").performClick();
        settle();
        assertFalse(portrait.isShowing());
    }

    @Test
    public void theUserCenterWindowClosesByItsControlsAndBroadcasts() {
        // Puts the vice layout in the test activity itself to check the activity variant of the
        // user-center window.
        activity.setContentView(ResUtil.layout("m4399_ope_uc_vice_dialog"));
        WindowLayoutHelper.registerCloseReceiver(activity, null, "userCenter");
        WindowLayoutHelper.setupActivityLayout(activity);
        View container = activity.findViewById(ResUtil.id("m4399_ope_id_container"));
        // The container is padded by the left and right layout sizes.
        assertEquals(WindowLayoutHelper.getLayoutSize(activity.getWindow(), "left"), container.getPaddingLeft());
        assertEquals(WindowLayoutHelper.getLayoutSize(activity.getWindow(), "right"), container.getPaddingRight());

        // The close icon sends the close broadcast, and the receiver registered above finishes the
        // activity.
        activity.findViewById(ResUtil.id("m4399_ope_id_iv_close")).performClick();
        settle();
        assertTrue(activity.isFinishing());
    }
}
