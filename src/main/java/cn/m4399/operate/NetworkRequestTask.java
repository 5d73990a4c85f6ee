/*
 * Opens an HTTP connection through one given Network, reads the status and body, and reports them
 * to callback.owner as an AlResult. Any IOException becomes a network-error result instead. Both
 * the connect and the read timeouts come from callback.timeout.
 */
package cn.m4399.operate;

import android.net.Network;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.HttpClient;

/**
 * Runs a carrier request over the given network and hands the answer to the callback's owner.
 */
class NetworkRequestTask implements Runnable {
    private final NetworkCallback callback;
    private final String location;
    private final NetworkRequest request;
    private final Network network;

    /**
     * @param location the address to ask instead of the request's own, or null
     */
    NetworkRequestTask(NetworkCallback callback, String location, NetworkRequest request, Network network) {
        this.callback = callback;
        this.location = location;
        this.request = request;
        this.network = network;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            // A non-null location replaces the request's own URL, and either one goes through
            // HttpClient.redirect before it is parsed.
            URL url = new URL(HttpClient.redirect(location != null ? location : request.url));
            // Opening the connection through the Network object binds it to that network rather
            // than the device's default route.
            connection = (HttpURLConnection) network.openConnection(url);
            connection.setConnectTimeout(callback.timeout.millis);
            connection.setReadTimeout(callback.timeout.millis);
            int code = connection.getResponseCode();
            // Codes of 400 and above carry their body on the error stream, which may be null, and
            // then the body is empty.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? "" : FileUtils.readText(in);
            // Only 200 counts as success, but a 302 or a 404 is still delivered with its code,
            // message and body.
            callback.owner.onResponse(new AlResult<>(code, code == HttpURLConnection.HTTP_OK,
                    connection.getResponseMessage(), body));
        } catch (IOException e) {
            callback.owner.onResponse(new AlResult<String>(AlResult.CODE_NETWORK_ERROR, false, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
