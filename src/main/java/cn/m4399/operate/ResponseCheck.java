package cn.m4399.operate;

import org.json.JSONObject;

/**
 * {@link JsonChecker} under the names the activation check uses.
 */
public class ResponseCheck extends JsonChecker {
    @Override
    public ResponseCheck expect(int value, String key) {
        super.expect(value, key);
        return this;
    }

    public boolean test(JSONObject json) {
        // Same answer as check.
        return check(json);
    }
}
