package cn.m4399.operate;

import android.net.Network;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.Callable;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@Config(shadows = NetworkCallbackTest.OpenableNetwork.class)
public class NetworkCallbackTest extends SdkTestCase {

    /**
     * The JVM lacks the per-network name lookup that Network.openConnection uses; here the
     * connection goes out as a plain one.
     */
    @Implements(Network.class)
    public static class OpenableNetwork extends ShadowNetwork {
        @Implementation
        protected URLConnection openConnection(URL url) throws IOException {
            return url.openConnection();
        }
    }

    private AlResult<String> result;

    private NetworkCallback callback(String url) {
        return new NetworkCallback(new CellularRequester(new ResultCallback<String>() {
            @Override
            public void onResult(AlResult<String> r) {
                result = r;
            }
        }), new NetworkRequest(url, "phone=1"), new CarrierInfo(), new Timeout(5000));
    }

    private void awaitResult() {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result != null;
            }
        });
    }

    @Test
    public void requestRunsOnceHoweverOftenTheNetworkIsReported() {
        server.answer("/carrier/token", "{\"token\":\"t1\"}");
        NetworkCallback callback = callback(serverUrl + "/carrier/token");
        Network network = ShadowNetwork.newInstance(100);
        callback.onNetworkAvailable(network);
        callback.onNetworkAvailable(network);
        awaitResult();
        callback.onNetworkAvailable(network);
        settle();

        List<StubServer.Request> requests = server.requests("/carrier/token");
        assertEquals(1, requests.size());
        assertEquals("POST", requests.get(0).method);
        assertEquals("1", requests.get(0).params.get("phone"));
        assertTrue(result.success());
        assertEquals("{\"token\":\"t1\"}", result.data());
    }

    @Test
    public void failedConnectionIsANetworkError() {
        callback("http://127.0.0.1:1/carrier/token").onNetworkAvailable(ShadowNetwork.newInstance(100));
        awaitResult();
        assertFalse(result.success());
        assertTrue(result.isNetworkError());
    }
}
