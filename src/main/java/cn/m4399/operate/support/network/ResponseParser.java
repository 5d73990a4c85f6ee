package cn.m4399.operate.support.network;

import org.json.JSONObject;

/**
 * Reads one kind of server answer. {@link HttpClient} creates it, asks {@link #isSuccess} with the
 * HTTP code and the whole body, then hands {@link #parse} the body's "result" object, or the whole
 * body when "result" is not an object.
 */
public interface ResponseParser {
    /**
     * json is null when the body is not JSON. Implementations must accept that in both methods.
     */
    boolean isSuccess(int httpCode, JSONObject json);

    void parse(JSONObject json);
}
