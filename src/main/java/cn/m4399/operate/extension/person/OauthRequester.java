/*
 * Requests OAuth data for the current device and session, sending the device id and session state
 * from AccountProvider as request parameters.
 */
package cn.m4399.operate.extension.person;

import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Request to get OAuth info.
 */
public class OauthRequester {

    /**
     * The OAuth endpoint.
     */
    private static final String OAUTH_URL = "https://sdk.example/openapiv2/oauth.html";

    public static void requestOauth(ResultCallback<OauthModel> callback) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("device", AccountProvider.getInstance().deviceId());
        parameters.put("state", AccountProvider.getInstance().session().state);
        // A new HttpClient is built on each call, and the response goes straight to the caller's
        // callback typed as OauthModel; no result is kept here.
        HttpClient.create().url(OAUTH_URL).params(parameters).request(OauthModel.class, callback);
    }
}
