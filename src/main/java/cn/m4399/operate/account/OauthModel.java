package cn.m4399.operate.account;

import org.json.JSONObject;

import cn.m4399.operate.JsonChecker;
import cn.m4399.operate.support.network.ResponseParser;

/**
 * The signed-in user's OAuth info: a token for the game's server, and its lifetime in seconds.
 */
public class OauthModel implements ResponseParser {
    /**
     * Empty, not null, until a response is parsed.
     */
    public String accessToken = "";
    public long expiresIn;

    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        // Only the JSON decides; the HTTP code is not looked at.
        return new JsonChecker().expect(200, "code").require("result").check(json);
    }

    @Override
    public void parse(JSONObject json) {
        accessToken = json.optString("access_token");
        // Missing fields give an empty token and a lifetime of 0.
        expiresIn = json.optLong("expires_in");
    }
}
