/*
 * Drives HttpClient against the base class's stub server and checks what reaches the result
 * callback. Each request stubs a body for PATH, clears the shared result slot, sends the request
 * and waits until the callback has filled the slot. The server's recorded requests then show the
 * method and parameters that were sent. Parsed records the JSON handed to parse, so a test can see
 * which part of the body the client passed on.
 */
package cn.m4399.operate.support.network;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.Callable;

import cn.m4399.operate.SdkTestCase;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HttpClientTest extends SdkTestCase {
    private static final String PATH = "/openapiv2/test.html";
    /**
     * One-element holder so the anonymous callbacks can store into it; it is cleared before each
     * fetch so the wait stops only on the new answer.
     */
    private final AlResult<?>[] result = new AlResult<?>[1];

    /**
     * Private, as the SDK's own parsers are; it keeps the object parse was given.
     */
    private static class Parsed implements ResponseParser {
        JSONObject given;

        @Override
        public boolean isSuccess(int httpCode, JSONObject json) {
            // Success needs both an HTTP 200 and a body code of 200, so the body code 160001 used
            // below yields a failed result.
            return httpCode == 200 && json != null && json.optInt("code") == 200;
        }

        @Override
        public void parse(JSONObject json) {
            given = json;
        }
    }

    private <T> ResultCallback<T> keep() {
        return new ResultCallback<T>() {
            @Override
            public void onResult(AlResult<T> r) {
                result[0] = r;
            }
        };
    }

    /**
     * Polls through the base class's await until some callback has stored a result in the slot.
     */
    private void awaitResult() {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
    }

    private AlResult<?> fetch(String body) {
        server.answer(PATH, body);
        result[0] = null;
        // Executing with a parser class sends a POST, as the first test's assertions on the
        // recorded request confirm.
        HttpClient.newRequest().url("https://m.4399api.com" + PATH).param("device", "d1")
                .execute(Parsed.class, this.<Parsed>keep());
        awaitResult();
        return result[0];
    }

    @Test
    public void parseGetsTheResultObjectOrElseTheWholeBody() {
        AlResult<?> withObject = fetch("{\"code\":200,\"result\":{\"a\":1}}");
        assertTrue(withObject.success());
        assertEquals(1, ((Parsed) withObject.data()).given.optInt("a"));

        // With an array under result, parse is handed the whole body, so the array is read back
        // from its result key.
        AlResult<?> withArray = fetch("{\"code\":200,\"result\":[1,2]}");
        assertEquals(2, ((Parsed) withArray.data()).given.optJSONArray("result").length());
        assertEquals("d1", server.requests(PATH).get(0).params.get("device"));
        assertEquals("POST", server.requests(PATH).get(0).method);
    }

    @Test
    public void aRefusedAnswerCarriesTheServersCodeAndMessage() {
        AlResult<?> refused = fetch("{\"code\":160001,\"message\":\"no\"}");
        assertFalse(refused.success());
        assertFalse(refused.isNetworkError());
        assertEquals(160001, refused.code());
        assertEquals("no", refused.message());
        assertNull(refused.data());

        // A body that is not JSON fails, yet it still reports the HTTP status 200 as its code.
        AlResult<?> notJson = fetch("<html>");
        assertFalse(notJson.success());
        assertEquals(200, notJson.code());
    }

    @Test
    public void anUnreachableServerIsANetworkError() {
        cutNetwork();
        HttpClient.create().url("https://m.sdkapi.example" + PATH).param("key", "k")
                .get(Parsed.class, this.<Parsed>keep());
        awaitResult();
        assertFalse(result[0].success());
        assertTrue(result[0].isNetworkError());
    }

    @Test
    public void aRawRequestIsAGetThatNeedsNoJson() {
        // The stubbed answer is not JSON, and the raw request still succeeds.
        server.answer(PATH, "GIF89a");
        HttpClient.newRawRequest().url("https://tj.img4399.com" + PATH)
                .query(Collections.singletonMap("event", "65"))
                .execute(this.<GenericResponse>keep());
        awaitResult();
        assertTrue(result[0].success());
        assertEquals("GET", server.requests(PATH).get(0).method);
        assertEquals("65", server.requests(PATH).get(0).params.get("event"));
    }
}
