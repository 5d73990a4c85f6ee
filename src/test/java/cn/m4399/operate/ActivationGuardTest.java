/*
 * Tests the guard that runs the activation check against a stubbed server. start() sends the check
 * request and shows a progress dialog, then opens a dialog chosen by the answer, and the callback
 * given to the guard receives a result. Each test stubs the check answer with server.answer and
 * drives the dialogs and pages with clicks, touches and lifecycle steps. It then reads back the
 * results list, the codes forwarded by the result dispatcher, and the requests the server saw.
 * freshPlayer runs before each test: it replaces the touch tracker and waits for the server
 * config, so touches from an earlier test do not count.
 */
package cn.m4399.operate;

import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import cn.m4399.operate.account.ResultDispatcher;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.TouchTracker;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ProgressDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ActivationGuardTest extends SdkTestCase {
    /**
     * The guard requests CHECK each time it decides. ACTIVATED is requested only after the player
     * has passed.
     */
    private static final String CHECK = "/openapiv2/dujia-check.html";
    private static final String ACTIVATED = "/openapiv2/dujia-activated.html";
    /**
     * allow false plus a config: its content becomes the intercept message, and its one button
     * names the intercept's ok button and opens the enter url. NEED_CHECK is allow true with
     * need_check, which leads to the confirm dialog rather than a straight pass.
     */
    private static final String NOT_ALLOWED = "{\"code\":200,\"result\":{\"allow\":false,\"config\":{\"content\":\"暂未开放\","
            + "\"buttons\":[{\"name\":\"去看看\",\"func\":\"open\",\"enter\":{\"url\":\"https://m.gameapi.example/dujia.html\"}}]}}}";
    private static final String NEED_CHECK = "{\"code\":200,\"result\":{\"allow\":true,\"need_check\":true}}";

    /**
     * results gathers every callback result from guards made by guard(). dispatched gathers the
     * codes passed through ResultDispatcher.
     */
    private final List<AlResult<Void>> results = new ArrayList<>();
    private final List<Integer> dispatched = new ArrayList<>();

    @Before
    public void freshPlayer() throws Exception {
        // The provider is a singleton that outlives each test, so a new TouchTracker is set by
        // reflection to drop touches recorded earlier.
        Field tracker = AccountProvider.class.getDeclaredField("touchTracker");
        tracker.setAccessible(true);
        tracker.set(AccountProvider.getInstance(), new TouchTracker());
        ResultDispatcher.setListener(new OpeResultListener() {
            @Override
            public void onResult(int code, String message) {
                dispatched.add(code);
            }
        });
        // Waits until the loaded server config has activation.checkTouch set, because the
        // touch-based assertions below rely on it.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AccountProvider.getInstance().getServerConfig().activation.checkTouch;
            }
        });
    }

    private ActivationGuard guard() {
        return new ActivationGuard(activity, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                results.add(result);
            }
        });
    }

    /**
     * Waits for the check's progress dialog, then for the dialog that the answer opens.
     */
    private static Dialog answered() {
        // awaitDialog(null) waits for any dialog. Passing the progress dialog then waits for a
        // dialog other than it: the one the answer opened.
        Dialog progress = awaitDialog(null);
        assertTrue(progress instanceof ProgressDialog);
        return awaitDialog(progress);
    }

    private static String text(Dialog dialog, String idName) {
        return ((TextView) view(dialog, idName)).getText().toString();
    }

    private static String pageUrl(OperateActivity page) {
        // The URL last loaded into the page's web view shows where a button sent the player.
        return shadowOf((WebView) page.findViewById(ResUtil.id("m4399_webview"))).getLastLoadedUrl();
    }

    @Test
    public void notAllowedShowsTheInterceptWhoseOkOpensTheEnterPageAndWhoseCloseGivesBad() {
        server.answer(CHECK, NOT_ALLOWED);
        guard().start();
        Dialog intercept = answered();
        assertEquals("暂未开放", text(intercept, "m4399_ope_id_tv_message"));
        assertEquals("去看看", text(intercept, "m4399_ope_id_btn_ok"));

        // Ok opens the enter page but leaves the intercept showing. Only the close button ends the
        // guard: it dispatches one code, fails the callback, and reports no activation.
        click(intercept, "m4399_ope_id_btn_ok");
        assertEquals("https://m.gameapi.example/dujia.html", pageUrl(startedPage(activity).get()));
        assertTrue(intercept.isShowing());

        click(intercept, "m4399_ope_id_ib_close");
        assertFalse(intercept.isShowing());
        assertEquals(Collections.singletonList(606), dispatched);
        assertEquals(1, results.size());
        assertFalse(results.get(0).success());
        assertTrue(server.requests(ACTIVATED).isEmpty());
    }

    @Test
    public void theCountdownChecksAgainAndATouchOnTheInterceptCountsAsInteraction() {
        // The test advances the main looper by 300 ms to reach the countdown's re-check. Because
        // the intercept was touched, the second answer, NEED_CHECK, passes at once with no confirm
        // dialog.
        server.answer(CHECK, "{\"code\":200,\"result\":{\"allow\":false,\"countdown\":300}}");
        guard().start();
        Dialog intercept = answered();
        intercept.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));

        server.answer(CHECK, NEED_CHECK);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(intercept.isShowing());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        assertTrue(results.get(0).success());
        // The first check comes from start(), the second from the countdown.
        assertEquals(2, server.requests(CHECK).size());
    }

    @Test
    public void needCheckAsksForTheLinkedPageAndGivesOkOnResumeAfterAnInteraction() {
        server.answer(CHECK, NEED_CHECK);
        guard().start();
        Dialog confirm = answered();
        // The confirm text is fixed by the guard, not taken from the answer.
        assertEquals("请先了解本游戏的独家活动", text(confirm, "m4399_component_tv_message"));
        assertEquals("去了解", text(confirm, "m4399_id_btn_dialog_positive"));

        click(confirm, "m4399_id_btn_dialog_positive");
        OperateActivity page = startedPage(activity).get();
        assertEquals("https://m.gameapi.example/openapiv2/dujia-intro.html", pageUrl(page));
        // A resume with no touch on the opened page keeps the confirm showing and gives no result.
        // After a touch on the page, the next resume closes it and passes.
        controller.pause().resume();
        assertTrue(confirm.isShowing());
        assertTrue(results.isEmpty());

        page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        controller.pause().resume();
        assertFalse(confirm.isShowing());
        assertTrue(results.get(0).success());
        // Activation is reported in the background after the pass, so the test waits for the
        // request. The request carries the provider's device id.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.requests(ACTIVATED).size() == 1;
            }
        });
        assertEquals(AccountProvider.getInstance().getDeviceId(), server.requests(ACTIVATED).get(0).params.get("device"));
    }

    @Test
    public void cancelSuppressesALateAnswerAndAFailedCheckGivesBad() {
        server.answer(CHECK, NOT_ALLOWED);
        ActivationGuard guard = guard();
        guard.start();
        final Dialog progress = awaitDialog(null);
        // Cancel closes the progress dialog. settle then lets the late answer arrive; the progress
        // dialog is still the latest, which shows that no intercept opened. Cancel also added
        // nothing to results.
        guard.cancel();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !progress.isShowing();
            }
        });
        settle();
        assertSame(progress, ShadowDialog.getLatestDialog());

        // With the network cut, the new guard's progress dialog closes and no other dialog
        // follows. The failed check gives the only entry in results, and it is a failure.
        cutNetwork();
        guard().start();
        final Dialog retry = awaitDialog(progress);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !retry.isShowing();
            }
        });
        settle();
        assertSame(retry, ShadowDialog.getLatestDialog());
        assertEquals(1, results.size());
        assertFalse(results.get(0).success());
    }
}
