/*
 * Drives the one-key login flow against the stub server. login() starts it with one privacy
 * protocol and a listener that appends each result to results, then fakes the cellular network
 * coming up. awaitPage() waits for the auth page the SDK starts and builds it, so tests can tap
 * its views. The tests compare the listener's entries: the access code after consent, the cancel
 * code after the return view, and the not-pre-logged-in error when pre-login yields an expired
 * code or nothing.
 */
package cn.m4399.operate;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cn.com.chinatelecom.account.sdk.ui.AuthActivity;
import cn.m4399.operate.support.ResUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OneKeyLoginTest extends SdkTestCase {
    /**
     * Each entry is the code and message joined by a space, so a whole run is compared at once
     * through toString.
     */
    private final List<String> results = new ArrayList<>();

    /**
     * Starts the login, then reports the cellular network twice, as a device may.
     */
    private void login() {
        OneKeyLogin.login(activity, new LoginPageConfig(new PrivacyProtocols().add("用户协议", "https://example.com/user")),
                new OpeResultListener() {
                    @Override
                    public void onResult(int code, String message) {
                        results.add(code + " " + message);
                    }
                });
        ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = ShadowNetwork.newInstance(100);
        // Only callbacks the login registered are fired. Each one gets two reports, and the first
        // test expects this to produce just one /onekey/pre-login request.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(manager).getNetworkCallbacks()) {
            callback.onAvailable(network);
            callback.onAvailable(network);
        }
    }

    private AuthActivity awaitPage() {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Peeking leaves the intent queued, so the get call below can still take it.
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        return Robolectric.buildActivity(AuthActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    @Test
    public void loginGoesOnAfterConsentWithTheAccessCode() {
        login();
        AuthActivity page = awaitPage();
        assertEquals(1, server.requests("/onekey/pre-login").size());

        // Taken before the tap, so awaitDialog waits for the confirm dialog the tap opens and not
        // an older one.
        Dialog previous = ShadowDialog.getLatestDialog();
        page.findViewById(ResUtil.id("ct_account_login_btn")).performClick();
        click(awaitDialog(previous), "ct_account_dialog_confirm");
        assertEquals("[0 nm0a1b2c3d4e5f]", results.toString());
        assertTrue(((CheckBox) page.findViewById(ResUtil.id("ct_auth_privacy_checkbox"))).isChecked());
        assertTrue(page.isFinishing());
    }

    @Test
    public void returnViewCancels() {
        login();
        awaitPage().findViewById(ResUtil.id("ct_account_nav_return")).performClick();
        assertEquals("[" + OneKeyLogin.CODE_CANCELLED + " 已取消登录]", results.toString());
    }

    private void awaitResults(final int count) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The check is equality, so a surplus result also makes the wait time out.
                return results.size() == count;
            }
        });
    }

    @Test
    public void preLoginFailureAndExpiredAccessCodeReachTheListener() {
        // expiredTime is in epoch milliseconds, so 1000 is long past and the access code arrives
        // already expired.
        server.answer("/onekey/pre-login", "{\"result\":0,\"msg\":\"\",\"data\":{\"accessCode\":\"old\",\"expiredTime\":1000}}");
        login();
        awaitResults(1);
        // With no server reachable, pre-login fails outright. Both paths must give the listener
        // the same 80104 text and open no page.
        cutNetwork();
        login();
        awaitResults(2);
        String notPreLogin = "80104 " + ResUtil.getString("ct_account_error_not_pre_login");
        assertEquals("[" + notPreLogin + ", " + notPreLogin + "]", results.toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
