package cn.m4399.operate.support.network;

import org.json.JSONObject;

/**
 * An answer whose content is not needed: it succeeds when its "code" is 200.
 */
public class GenericResponse implements ResponseParser {
    @Override
    public boolean isSuccess(int httpCode, JSONObject json) {
        // The HTTP code is ignored. A missing "code" reads as 0, so the answer fails.
        return json != null && json.optInt("code") == 200;
    }

    @Override
    public void parse(JSONObject json) {
    }
}
