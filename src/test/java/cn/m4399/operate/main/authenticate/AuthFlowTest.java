/*
 * Tests the real-name authentication flow AuthFlow and its steps against the stub server. Each
 * test chooses the server's config answer by kind, a named JSON file, and sets the user-state
 * answer. It then starts the flow and drives the AuthDialog, the phone page and the ID-card page.
 * Results reach the listener as code-and-message strings, which tests take in order with
 * awaitResult. Setup clears the remembered skips and resets the user, and every shown dialog is
 * dismissed afterwards so later tests do not see it. The last test checks the response parsers by
 * reading the config endpoint directly through HttpClient.
 */
package cn.m4399.operate.main.authenticate;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cn.m4399.operate.BooleanResultParser;
import cn.m4399.operate.DialogConfig;
import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.SdkTestCase;
import cn.m4399.operate.component.HtmlFullScreenDialog;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.WebDialogHelper;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AuthFlowTest extends SdkTestCase {
    private static final String CONFIG = "/openapiv2/flex-index.html";
    private static final String STATE = "/openapiv2/user-state.html";
    private static final String PHONE_URL = "https://m.operate-api.example/bind-phone.html";
    private static final String IDCARD_URL = "https://m.operate-api.example/bind-idcard.html";

    private final List<String> results = new ArrayList<>();
    private final OpeResultListener listener = new OpeResultListener() {
        @Override
        public void onResult(int code, String message) {
            results.add(code + " " + message);
        }
    };

    @Before
    public void resetAccount() {
        // Skips are remembered in static state across flows, so clearing them keeps the tests
        // independent.
        AuthFlow.skippedStates.clear();
        AccountProvider.getInstance().setUser(new UserModel());
    }

    @After
    public void closeDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            dialog.dismiss();
        }
    }

    /**
     * Loads the named file from the stub server's flex-index data folder and serves it as the
     * config answer. For example, kind("or") serves or.json.
     */
    private static void kind(String name) throws Exception {
        File file = new File(StubServer.DATA, "openapiv2/flex-index/" + name + ".json");
        server.answer(CONFIG, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
    }

    /**
     * Serves a user-state answer with the given validate_state, which the ID-card step reads when
     * its page closes.
     */
    private static void userState(int validateState) {
        server.answer(STATE, "{\"code\":200,\"result\":{\"validate_state\":" + validateState + "}}");
    }

    /**
     * Returns once the flow has either reported a result or shown its dialog. The latest dialog is
     * returned in both cases, so callers that expect a result ignore it.
     */
    private Dialog start() {
        new AuthFlow().startAuth(activity, listener);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog latest = ShadowDialog.getLatestDialog();
                return !results.isEmpty() || latest instanceof AuthDialog && latest.isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Removes the oldest result, so the next call sees the one after it.
     */
    private String awaitResult() {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        return results.remove(0);
    }

    /**
     * Closes the ID-card page that was opened last, and returns the address it showed.
     */
    private String closeIdCardPage() {
        // Reads the address before pressing back, then runs the page through pause, stop and
        // destroy so the step sees its page closed.
        ActivityController<OperateActivity> page = startedPage(activity);
        String url = shadowOf((WebView) page.get().findViewById(ResUtil.id("m4399_webview"))).getLastLoadedUrl();
        page.get().onBackPressed();
        page.pause().stop().destroy();
        return url;
    }

    /**
     * Returns the phone page that shows, after the page's script gave the code (none if null).
     */
    private static Dialog phonePage(Integer code, String message) throws Exception {
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page instanceof HtmlFullScreenDialog && page.isShowing());
        WebView web = (WebView) view(page, "m4399_webview");
        assertEquals(PHONE_URL, shadowOf(web).getLastLoadedUrl());
        // A null code skips the script call and leaves the page as it is, for the caller to
        // dismiss.
        if (code != null) {
            Object js = shadowOf(web).getJavascriptInterface("bindPhoneCallback");
            Method onResult = js.getClass().getMethod("onResult", int.class, String.class);
            // The method is made accessible before the reflective call.
            onResult.setAccessible(true);
            onResult.invoke(js, code, message);
        }
        settle();
        return page;
    }

    @Test
    public void theConfiguredDialogShowsAfterAProgressAndOpensItsLinks() {
        Dialog dialog = start();
        Dialog progress = ShadowDialog.getShownDialogs().get(0);
        // The progress dialog that showed first is closed by the time the auth dialog shows.
        assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
        assertEquals(AccountProvider.getInstance().getDeviceId(), server.requests(CONFIG).get(0).params.get("device"));
        assertEquals("实名认证", ((TextView) view(dialog, "m4399_id_tv_dialog_title")).getText().toString());
        assertEquals("去认证", ((TextView) view(dialog, "m4399_ope_auth_logic_main_btn")).getText().toString());
        assertEquals("跳过", ((TextView) view(dialog, "m4399_ope_auth_logic_skip_btn")).getText().toString());
        assertEquals("认证信息仅用于防沉迷", ((TextView) view(dialog, "m4399_ope_auth_logic_tip_tv")).getText().toString());
        assertTrue(view(dialog, "m4399_ope_auth_logic_close_btn").isShown());
        assertFalse(view(dialog, "m4399_ope_auth_logic_other_btn").isShown());

        View message = view(dialog, "m4399_ope_auth_logic_msg_tv");
        // The message is measured at 600 px wide, laid out and drawn so its text has positions.
        // The tap at (2, 2) then lands at the start of the message, which opens the rule link.
        message.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), 0);
        message.layout(0, 0, message.getMeasuredWidth(), message.getMeasuredHeight());
        message.draw(new Canvas(Bitmap.createBitmap(600, 100, Bitmap.Config.ARGB_8888)));
        long now = SystemClock.uptimeMillis();
        message.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        message.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 2, 2, 0));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://m.operate-api.example/rule.html", opened.getDataString());
        // The link opens through a view intent while the dialog stays up.
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aPassedMissingOrFailedConfigEndsTheFlowAtOnce() throws Exception {
        kind("passed");
        start();
        // With the passed config, the flow ends at once with code 50.
        assertEquals("50 认证已通过", awaitResult());
        kind("no-button");
        start();
        // A config without a button ends the flow with code 57.
        assertEquals("57 认证配置缺失，请稍后再试", awaitResult());
        cutNetwork();
        start();
        // A network failure also ends the flow with code 57, and the progress dialog is closed.
        assertTrue(awaitResult().startsWith("57 "));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void skippingIsRememberedUntilTheAccountStateChanges() {
        click(start(), "m4399_ope_auth_logic_skip_btn");
        assertEquals("53 已跳过认证", awaitResult());
        // The second start reports the skip without asking the server again, so the config is
        // requested only once.
        start();
        assertEquals("53 已跳过认证", awaitResult());
        assertEquals(1, server.requests(CONFIG).size());

        UserModel other = new UserModel();
        other.state = "changed";
        // A user with a different state clears the remembered skip, and the new state is sent with
        // the next config request.
        AccountProvider.getInstance().setUser(other);
        assertTrue(start() instanceof AuthDialog);
        assertEquals("changed", server.requests(CONFIG).get(1).params.get("state"));
    }

    @Test
    public void andBindsThePhoneThenTheIdCard() throws Exception {
        Dialog dialog = start();
        click(dialog, "m4399_ope_auth_logic_main_btn");
        // Code 2 from the page script marks the phone bound and moves on to the ID-card page, with
        // no result yet.
        phonePage(2, "绑定成功");
        assertEquals(2, AccountProvider.getInstance().getUser().phoneBound);
        assertTrue(results.isEmpty());

        assertEquals(IDCARD_URL, closeIdCardPage());
        // Closing the ID-card page with the default user state gives code 50 and sets
        // validateState to 1.
        assertEquals("50 认证已通过", awaitResult());
        assertEquals(1, AccountProvider.getInstance().getUser().validateState);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void thePhoneStepReportsWhenItsPageCloses() throws Exception {
        AuthStep.PhoneStep step = new AuthStep.PhoneStep();
        step.start(activity, PHONE_URL, listener);
        Dialog page = phonePage(1, "进行中");
        // Code 1 keeps the page open. Code -2 then closes it and reports 55 with the page's
        // message.
        assertTrue(page.isShowing());
        phonePage(-2, "用户取消");
        assertEquals("55 用户取消", awaitResult());

        step.start(activity, PHONE_URL, listener);
        phonePage(null, null).dismiss();
        // Dismissing the page with no script call reports 55 with an empty message and leaves the
        // phone unbound.
        assertEquals("55 ", awaitResult());
        assertEquals(0, AccountProvider.getInstance().getUser().phoneBound);
    }

    @Test
    public void theIdCardStepMapsTheServerState() {
        // Server states 0, 2 and 3 map to codes 51, 57 and 54, and each state is saved as the
        // user's validateState.
        int[] states = {0, 2, 3};
        String[] expected = {"51 认证未通过", "57 认证未通过", "54 认证审核中"};
        AuthStep.IdCardStep step = new AuthStep.IdCardStep();
        for (int i = 0; i < states.length; i++) {
            userState(states[i]);
            step.start(activity, IDCARD_URL, listener);
            closeIdCardPage();
            assertEquals(expected[i], awaitResult());
            assertEquals(states[i], AccountProvider.getInstance().getUser().validateState);
        }

        step.start(activity, IDCARD_URL, listener);
        // Cutting the network before the page closes makes the state request fail, which is
        // reported as code -1.
        cutNetwork();
        closeIdCardPage();
        assertTrue(awaitResult().startsWith("-1 "));

        // A user who is already validated gets code 50 at once, and no page is opened.
        AccountProvider.getInstance().getUser().validateState = 1;
        step.start(activity, IDCARD_URL, listener);
        assertEquals("50 认证已通过", results.remove(0));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void orRunsEitherLinkAndRestartsTheFlowWhileAuditing() throws Exception {
        // The or config shows the second button and hides both the close button and the dialog's
        // action row.
        kind("or");
        Dialog dialog = start();
        assertEquals("绑定手机", ((TextView) view(dialog, "m4399_ope_auth_logic_other_btn")).getText().toString());
        assertFalse(view(dialog, "m4399_ope_auth_logic_close_btn").isShown());
        assertFalse(view(dialog, "m4399_id_ll_dialog_actions").isShown());
        click(dialog, "m4399_ope_auth_logic_other_btn");
        // Closing the phone page without a code returns to the dialog with no result.
        phonePage(null, null).dismiss();
        settle();
        assertTrue(results.isEmpty());
        assertTrue(dialog.isShowing());

        // State 3 after the ID-card page restarts the flow: the config is requested a second time
        // and a new AuthDialog shows, still with no result.
        userState(3);
        click(dialog, "m4399_ope_auth_logic_main_btn");
        closeIdCardPage();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.requests(CONFIG).size() == 2 && ShadowDialog.getLatestDialog() instanceof AuthDialog;
            }
        });
        assertTrue(results.isEmpty());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void unaryRunsItsLinkAndKeepsTheDialogOnARejection() throws Exception {
        // With the unary config and state 0, the ID-card page closes with a rejection toast and
        // the dialog stays up.
        kind("unary");
        userState(0);
        Dialog dialog = start();
        click(dialog, "m4399_ope_auth_logic_main_btn");
        assertEquals(IDCARD_URL, closeIdCardPage());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "认证未通过".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(dialog.isShowing());
        click(dialog, "m4399_ope_auth_logic_close_btn");
        // Closing the dialog afterwards reports code 52.
        assertEquals("52 已拒绝认证", awaitResult());
    }

    @Test
    public void theAuditingDialogEndsWith54() throws Exception {
        kind("auditing");
        // The auditing config ends with code 54 from either the main button or the close button,
        // asking the server once per start.
        click(start(), "m4399_ope_auth_logic_main_btn");
        assertEquals("54 认证审核中", awaitResult());
        click(start(), "m4399_ope_auth_logic_close_btn");
        assertEquals("54 认证审核中", awaitResult());
        settle();
        assertEquals(2, server.requests(CONFIG).size());
    }

    @Test
    public void closingTheWebWindowsOrChangingTheAccountEndsTheDialog() {
        Dialog dialog = start();
        // The web-window close broadcast ends the dialog with code 55.
        WebDialogHelper.closeWebDialog(activity);
        assertEquals("55 认证已中止", awaitResult());
        assertFalse(dialog.isShowing());

        dialog = start();
        // Replacing the user ends the dialog with code 56.
        AccountProvider.getInstance().setUser(new UserModel());
        assertEquals("56 认证已中止", awaitResult());
        assertFalse(dialog.isShowing());
    }

    /**
     * Requests the config address with the given parser class. It returns the parsed data when the
     * result succeeds and null otherwise.
     */
    private static <T extends ResponseParser> T read(Class<T> type) {
        final List<AlResult<T>> got = new ArrayList<>();
        HttpClient.getInstance().url("https://m.operate-api.example/openapiv2/flex-index.html")
                .request(type, new ResultCallback<T>() {
                    @Override
                    public void onResult(AlResult<T> result) {
                        got.add(result);
                    }
                });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !got.isEmpty();
            }
        });
        return got.get(0).success() ? got.get(0).data() : null;
    }

    @Test
    public void theDialogAndBooleanParsersReadTheServersAnswers() throws Exception {
        kind("dialog");
        DialogConfig dialog = read(DialogConfig.class);
        assertEquals("健康游戏提示", dialog.getTitle());
        assertEquals("未成年人每日游戏时间受限", dialog.getUnderAgeTip());
        assertEquals("知道了", dialog.getOkButton().getName());
        assertEquals("exit", dialog.getCancelButton().getFunc());
        kind("boolean");
        assertTrue(read(BooleanResultParser.class).isResult());

        // A non-200 code fails the parse, so the helper returns null.
        server.answer(CONFIG, "{\"code\":403,\"result\":{\"title\":\"x\"}}");
        assertEquals(null, read(DialogConfig.class));
        server.answer(CONFIG, "{\"code\":200,\"result\":{\"title\":\"x\"}}");
        // A 200 answer without buttons still parses, and an ok button object is present.
        assertEquals("", read(DialogConfig.class).getOkButton().getName());
    }
}
