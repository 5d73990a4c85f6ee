/*
 * Accepts a response when its JSON has a "code" key, and keeps its boolean "result" for reading
 * after parsing.
 */
package cn.m4399.operate;

import org.json.JSONObject;

import cn.m4399.operate.support.network.ResponseParser;

public class BooleanResultParser implements ResponseParser {
    private boolean result;

    public boolean isResult() {
        return result;
    }

    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        return new JsonChecker()
                .require("code")
                .check(json);
    }

    @Override
    public void parse(JSONObject json) {
        // optBoolean gives false when "result" is absent or not a boolean.
        result = json.optBoolean("result");
    }
}
