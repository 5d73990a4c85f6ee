package cn.m4399.operate;

import android.app.Activity;

import cn.com.chinatelecom.account.sdk.ui.AuthActivity;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;

/**
 * 本机号码一键登录：经蜂窝网络向运营商预取号，取到后打开运营商的登录页。
 */
public class OneKeyLogin {
    /**
     * The player left the login page by its return view.
     */
    public static final int CODE_CANCELLED = 80200;
    /**
     * The pre-login address on the carrier's side.
     */
    private static final String PRE_LOGIN_URL = "https://onekey.carrier.example/onekey/pre-login";
    private static final int TIMEOUT_MILLIS = 10000;

    /**
     * The listener gets 0 and the access code when the login goes on from the page,
     * {@link #CODE_CANCELLED} when the player returns, or the pre-login's code and error text
     * (80104 and the no-pre-login text when the access code has expired).
     */
    public static void login(final Activity activity, final LoginPageConfig config, final OpeResultListener listener) {
        CellularRequester requester = new CellularRequester(new ResultCallback<String>() {
            @Override
            public void onResult(AlResult<String> result) {
                final PreLoginStatus status = PreLoginStatus.parse(result.data());
                if (!status.isValid()) {
                    // Code 0 with an expired access code is reported as no pre-login.
                    PreLoginStatus failure = status.code == 0 ? PreLoginStatus.parse(null) : status;
                    listener.onResult(failure.code, failure.describeError());
                    return;
                }
                // Both carrier page configs are built from the game's login config.
                AuthUiConfigFactory factory = new AuthUiConfigFactory(activity.getLayoutInflater());
                AuthActivity.open(activity, factory.createAuthPageConfig(config), factory.createAuthViewConfig(config),
                        new AuthActivity.Callback() {
                            @Override
                            public void onLogin() {
                                // The access code comes from the pre-login that opened this page.
                                listener.onResult(0, status.accessCode);
                            }

                            @Override
                            public void onReturn() {
                                // The player backed out; this counts as no login.
                                listener.onResult(CODE_CANCELLED, ResUtil.getString("m4399_login_cancelled"));
                            }
                        });
            }
        });
        // The 10 s apply separately to connecting and to reading, since the task sets both
        // timeouts. The request runs through CellularNetwork so that it goes over the cellular
        // network.
        CellularNetwork.request(activity, new NetworkCallback(requester, new NetworkRequest(PRE_LOGIN_URL),
                new CarrierInfo(), new Timeout(TIMEOUT_MILLIS)));
    }
}
