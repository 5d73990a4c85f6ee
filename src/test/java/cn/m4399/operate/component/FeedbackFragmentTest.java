/*
 * Tests the feedback page opened from the game activity. openFeedback starts the page and returns
 * a controller for the activity it launched. Using that controller, the tests check the server
 * entry request, the launch extras, the loaded address, the web view's lifecycle, the
 * customer-service icon, the back-to-game button and back navigation. The customer-service test
 * first waits for the fetched server config to replace the initial one. It then edits that config
 * in place to reach each branch of the icon's behaviour.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cn.m4399.operate.SdkTestCase;
import cn.m4399.operate.extension.ics.CustomerServiceFragment;
import cn.m4399.operate.extension.ics.CustomerServiceFragment54;
import cn.m4399.operate.extension.index.ComplaintsJSHandler;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedbackFragmentTest extends SdkTestCase {
    private static final String ICS = "/openapiv2/ics-entry.html";

    /**
     * Opening goes through a server request first. The helper waits until an activity has been
     * queued to start and then takes its controller; passing true selects the fullscreen theme, as
     * the tests below show.
     */
    private ActivityController<OperateActivity> openFeedback(boolean full) {
        FeedbackFragment.open(activity, full);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return startedPage(activity);
    }

    /**
     * Returns the shadow of the page's web view, found by its resource id.
     */
    private static ShadowWebView web(Activity page) {
        return shadowOf((WebView) page.findViewById(ResUtil.id("m4399_webview")));
    }

    @Test
    public void opensTheComplaintPageAndClosesWhenTheComplaintIsIn() {
        ActivityController<OperateActivity> page = openFeedback(false);
        // The non-full open sends the complaintAdd action to the entry endpoint.
        assertEquals("complaintAdd", server.requests(ICS).get(0).params.get("action"));
        Intent intent = page.getIntent();
        assertEquals(ResUtil.style("m4399.Operate.Theme.Activity.Translucent"),
                intent.getIntExtra(AbsActivity.KEY_ACTIVITY_THEME, 0));
        assertEquals(FeedbackFragment.class.getName(), intent.getStringExtra(AbsActivity.KEY_ENTRY_FRAGMENT));

        Activity host = page.get();
        assertEquals("意见反馈", ((TextView) host.findViewById(ResUtil.id("m4399_id_nav_title"))).getText().toString());
        // The loaded address carries the SDK version as a query parameter.
        assertEquals("https://m.gameapi.example/complaint/add.html?sdk_version=" + AccountProvider.sdkVersion(),
                web(host).getLastLoadedUrl());

        // The page's web view follows its own activity only.
        controller.pause();
        // Pausing the game activity does not pause the page's web view.
        assertFalse(web(host).wasOnPauseCalled());
        page.pause();
        assertTrue(web(host).wasOnPauseCalled());
        page.resume();
        assertTrue(web(host).wasOnResumeCalled());

        ((ComplaintsJSHandler) web(host).getJavascriptInterface("CommitComplaintsSuccess")).onCommitSuccess();
        // Lets the finish that the handler posted run before the check.
        settle();
        assertTrue(host.isFinishing());
    }

    @Test
    public void aFailedRequestShowsTheMessageAndOpensNothing() {
        // A 500 answer makes the open fail, and its message is shown as a toast.
        server.answer(ICS, "{\"code\": 500, \"message\": \"服务繁忙\"}");
        FeedbackFragment.open(activity, true);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "服务繁忙".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Nothing is launched when the request fails.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theServiceIconOpensCustomerServiceByTheServerConfig() {
        // Kept so the wait can tell, by reference, when the config fetched from the server has
        // replaced it.
        final ProviderConfig before = AccountProvider.getInstance().config();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountProvider.getInstance().config() != before;
            }
        });
        Activity host = openFeedback(true).get();
        assertEquals(android.R.style.Theme_Black_NoTitleBar_Fullscreen,
                host.getIntent().getIntExtra(AbsActivity.KEY_ACTIVITY_THEME, 0));

        host.findViewById(ResUtil.id("m4399_ope_id_iv_service")).performClick();
        Activity service = startedPage(host).get();
        // With the config as fetched, the icon opens the built-in chat page.
        assertEquals(CustomerServiceFragment.class.getName(), service.getIntent().getStringExtra(AbsActivity.KEY_ENTRY_FRAGMENT));
        assertEquals("https://m.gameapi.example/openapiv2/ics-chat.html", web(service).getLastLoadedUrl());

        ProviderConfig.ServiceEntry entry = AccountProvider.getInstance().config().customerService;
        // Setting a URL on the shared entry switches the icon to the other customer-service
        // fragment.
        entry.url = "https://chat.example/room";
        host.findViewById(ResUtil.id("m4399_ope_id_iv_service")).performClick();
        Activity other = startedPage(host).get();
        assertEquals(CustomerServiceFragment54.class.getName(), other.getIntent().getStringExtra(AbsActivity.KEY_ENTRY_FRAGMENT));
        assertEquals("在线客服", ((TextView) other.findViewById(ResUtil.id("m4399_id_nav_title"))).getText().toString());

        // With the entry disabled, the icon starts nothing.
        entry.enabled = false;
        host.findViewById(ResUtil.id("m4399_ope_id_iv_service")).performClick();
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void backToGameClosesEveryWebWindow() {
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // The filter expects each close action with the suffix test appended, and the back-to-game
        // click must send all three.
        for (String action : new String[]{"close.user.center.html.dialog", "new.handler.close.user.center",
                "new.handler.close.vice"}) {
            filter.addAction(action + "test");
        }
        activity.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);

        Activity host = openFeedback(false).get();
        host.findViewById(ResUtil.id("m4399_ope_id_tv_to_game")).performClick();
        settle();
        // One broadcast arrives per close action.
        assertEquals(3, actions.size());
        assertTrue(host.isFinishing());
    }

    @Test
    public void backGoesBackInThePageThenCloses() {
        Activity host = openFeedback(false).get();
        // While the web view can go back, the back key steps back in its history and keeps the
        // page open.
        web(host).setCanGoBack(true);
        host.onBackPressed();
        assertEquals(1, web(host).getGoBackInvocations());
        assertFalse(host.isFinishing());

        // With no history left, the nav back button finishes the page.
        web(host).setCanGoBack(false);
        host.findViewById(ResUtil.id("m4399_id_nav_back")).performClick();
        assertTrue(host.isFinishing());
    }
}
