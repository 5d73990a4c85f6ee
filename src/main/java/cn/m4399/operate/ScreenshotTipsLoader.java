/*
 * Loads the screenshot tips once over HTTP and caches them in a static field for later calls. Tips
 * is the response parser: a response counts only when its code is 200, and parse reads edit text,
 * share text and a share time.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.HttpClient;
import cn.m4399.operate.support.network.ResponseParser;

public class ScreenshotTipsLoader {
    private static final String TIPS_URL = "https://m.sdkapi.example/openapiv2/label-index.html";
    private static Tips tips;

    public static void load(final ResultCallback<Tips> callback) {
        // With a cached value the callback runs at once with OK; otherwise it runs when the
        // request finishes.
        if (tips == null) {
            HttpClient.create().url(TIPS_URL)
                    .param("device", AccountProvider.getInstance().getDeviceId())
                    .param("key", "sdk_msg_screencap")
                    .get(Tips.class, new ResultCallback<Tips>() {
                        @Override
                        public void onResult(AlResult<Tips> result) {
                            if (result.success()) {
                                // The caller gets the result before it is cached; a failure is
                                // passed on as BAD and leaves the cache empty, so the next call
                                // sends the request again.
                                callback.onResult(result);
                                tips = result.data();
                            } else {
                                callback.onResult(new AlResult<Tips>(AlResult.BAD));
                            }

                        }
                    });
        } else {
            callback.onResult(new AlResult<Tips>(AlResult.OK, tips));
        }
    }

    public static class Tips implements ResponseParser {

        public String editTips;
        public String shareTips;
        public int shareTime;

        @Override
        public boolean isSuccess(int code, JSONObject data) {
            return new JsonChecker()
                    .expect(200, "code").resultKey("result")
                    .check(data);
        }

        @Override
        public void parse(JSONObject data) {
            editTips = data.optString("video_edit_tips");
            shareTips = data.optString("video_share_tips");
            // optInt yields 0 when the key is missing or not a number.
            shareTime = data.optInt("video_share_time");
        }
    }
}
