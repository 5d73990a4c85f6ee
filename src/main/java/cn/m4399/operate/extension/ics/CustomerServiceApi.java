/*
 * Sends one request with the action, the device id, the session state and the game key, and has
 * the reply parsed into ComplaintInfo through its ResponseParser methods. A reply that comes after
 * the activity stops being active is dropped. Otherwise a success goes to the caller's callback,
 * and a failure is shown through IntentLauncher.show.
 */
package cn.m4399.operate.extension.ics;

import android.app.Activity;

import org.json.JSONObject;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ActivityCheck;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.IntentLauncher;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

/**
 * Asks the customer-service API for the page of an action (e.g. "complaintAdd"). The callback gets
 * only a page; a failure shows the server's message, or a network error, instead.
 */
public class CustomerServiceApi {
    private static final String URL = "https://m.gameapi.example/openapiv2/ics-entry.html";

    public static void request(final Activity activity, String action, final ResultCallback<ComplaintInfo> callback) {
        HttpClient.newRequest().url(URL)
                .param("action", action)
                .param("device", AccountProvider.getInstance().getDeviceId())
                .param("state", AccountProvider.getInstance().getSession().state)
                .param("game_key", OperateCenter.getInstance().getConfig().getGameKey())
                .execute(ComplaintInfo.class, new ResultCallback<ComplaintInfo>() {
                    @Override
                    public void onResult(AlResult<ComplaintInfo> result) {
                        // Checked first, so nothing is delivered or shown for an activity that
                        // ActivityCheck no longer counts as active.
                        if (!ActivityCheck.isActive(activity)) {
                            return;
                        }
                        if (result.success()) {
                            callback.onResult(result);
                        } else if (result.isNetworkError()) {
                            IntentLauncher.show(ResUtil.string("m4399_network_error_message"));
                        } else {
                            IntentLauncher.show(result.message());
                        }
                    }
                });
    }

    /**
     * The page of an action: its title and URL.
     */
    public static class ComplaintInfo implements ResponseParser {
        public String title;
        public String url;

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            // Judges the reply only by the JSON, a code of 200 and a result field; httpCode is not
            // used.
            return new JsonChecker().expect(200, "code").require("result").check(json);
        }

        @Override
        public void parse(JSONObject json) {
            // optString gives an empty string, not null, for a missing key, so title and url are
            // never null after parse.
            title = json.optString("title");
            url = json.optString("url");
        }
    }
}
