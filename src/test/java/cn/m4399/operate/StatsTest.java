/*
 * Checks the stats reporting calls and the OAuth info request against the stub server. The first
 * test fires five stats calls and reads every captured GET to the stats endpoint, keyed by its
 * event number. It checks the shared device and game key parameters on each request and which
 * calls carry a data field. The second test waits for the OAuth callback and checks the parsed
 * model and the device sent with the request.
 */
package cn.m4399.operate;

import org.junit.Test;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import cn.m4399.operate.account.OauthModel;
import cn.m4399.operate.extension.person.OauthRequester;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The stats events, and the OAuth info request.
 */
public class StatsTest extends SdkTestCase {

    @Test
    public void eachStatsFormSendsAGetWithItsEventAndData() {
        // Five different entry points, each with its own event number from 1 to 5, so each request
        // can be found by its event parameter below.
        Stats.report(1, "{\"a\":1}");
        Stats.report(2);
        Stats.record(3);
        Stats.onEvent(4, "d4");
        Stats.reportWithData(5, "d5");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Reports are sent asynchronously, so the test waits until all five requests have
                // reached the server.
                return server.requests("/8010/o.jpg").size() == 5;
            }
        });
        Map<String, Map<String, String>> events = new HashMap<>();
        for (StubServer.Request request : server.requests("/8010/o.jpg")) {
            assertEquals("GET", request.method);
            assertEquals(AccountProvider.getInstance().getDeviceId(), request.params.get("device"));
            assertEquals("test", request.params.get("game_key"));
            // Event numbers are unique, so keying by event keeps exactly one request per call.
            events.put(request.params.get("event"), request.params);
        }
        assertEquals("{\"a\":1}", events.get("1").get("data"));
        // Events 2 and 3 come from calls given no data, so their requests carry no data parameter.
        assertNull(events.get("2").get("data"));
        assertNull(events.get("3").get("data"));
        assertEquals("d4", events.get("4").get("data"));
        assertEquals("d5", events.get("5").get("data"));
    }

    @Test
    public void oauthInfoIsParsedFromTheAnswer() {
        // A one-element array lets the anonymous callback store its result, and the wait below
        // polls that slot.
        final AlResult<?>[] answer = new AlResult<?>[1];
        OauthRequester.requestOauth(new ResultCallback<OauthModel>() {
            @Override
            public void onResult(AlResult<OauthModel> result) {
                answer[0] = result;
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer[0] != null;
            }
        });
        OauthModel model = (OauthModel) answer[0].data();
        assertEquals("stand-in-token", model.accessToken);
        // The expiry is read from the answer as an int.
        assertEquals(7200, model.expiresIn);
        List<StubServer.Request> requests = server.requests("/openapiv2/oauth.html");
        assertEquals(AccountProvider.getInstance().getDeviceId(), requests.get(0).params.get("device"));
    }
}
