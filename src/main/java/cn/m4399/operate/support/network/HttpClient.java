/*
 * A request is built with chained setters; send checks that the parser type has a no-argument
 * constructor, runs respond through Threads and posts the AlResult to the callback through
 * MainThread. respond builds the address (redirect, plus the query for GET), writes the form body
 * for POST, then saves a download, reports a raw status, or hands the body to parse, where the
 * ResponseParser decides success and fills itself. The method and download target stay on the
 * instance after get, query or download set them.
 */
package cn.m4399.operate.support.network;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.MainThread;
import cn.m4399.operate.Threads;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResultCallback;

/**
 * One HTTP request to the SDK's server. It runs off the main thread and calls back on the main
 * thread. A request with parameters is a form POST; {@link #get}, {@link #download} and a raw
 * request's {@link #query} send a GET.
 * <p>
 * The system property {@value #SERVER_PROPERTY}, unset by default, sends every request to another
 * scheme and host (e.g. "http://127.0.0.1:8080"), keeping the path and query of the URL.
 */
public class HttpClient {
    public static final String SERVER_PROPERTY = "cn.m4399.operate.server";
    private static final int TIMEOUT = 15000;

    private final boolean raw;
    /**
     * Keeps insertion order, so parameters are encoded as added; a repeated name keeps its first
     * place but takes the last value.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    private String url;
    private String method = "POST";
    private String target;

    private HttpClient(boolean raw) {
        this.raw = raw;
    }

    public static HttpClient newRequest() {
        return new HttpClient(false);
    }

    public static HttpClient getInstance() {
        return newRequest();
    }

    public static HttpClient create() {
        return newRequest();
    }

    /**
     * A request whose answer is not JSON: it succeeds on any 2xx code.
     */
    public static HttpClient newRawRequest() {
        return new HttpClient(true);
    }

    public HttpClient url(String url) {
        this.url = url;
        return this;
    }

    public HttpClient param(String name, Object value) {
        // String.valueOf turns a null value into the text "null", which is then sent.
        params.put(name, String.valueOf(value));
        return this;
    }

    public HttpClient params(Map<String, String> params) {
        this.params.putAll(params);
        return this;
    }

    public HttpClient query(Map<String, String> params) {
        method = "GET";
        return params(params);
    }

    public <T extends ResponseParser> void execute(Class<T> type, ResultCallback<T> callback) {
        send(type, callback);
    }

    public void execute(ResultCallback<GenericResponse> callback) {
        send(GenericResponse.class, callback);
    }

    public <T extends ResponseParser> void request(Class<T> type, ResultCallback<T> callback) {
        send(type, callback);
    }

    public <T extends ResponseParser> void fetch(Class<T> type, ResultCallback<T> callback) {
        send(type, callback);
    }

    public <T extends ResponseParser> void get(Class<T> type, ResultCallback<T> callback) {
        method = "GET";
        send(type, callback);
    }

    /**
     * Saves the answer's body to the file, making its folder when missing; it succeeds on any 2xx
     * code, and the file is replaced only by a whole body.
     */
    public void download(String filePath, ResultCallback<GenericResponse> callback) {
        method = "GET";
        target = filePath;
        send(GenericResponse.class, callback);
    }

    private <T extends ResponseParser> void send(final Class<T> type, final ResultCallback<T> callback) {
        final Constructor<T> constructor;
        try {
            // Checked on the caller's thread, so a type without a no-argument constructor throws
            // IllegalArgumentException at once instead of reaching the callback; setAccessible
            // lets non-public constructors work.
            constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(type + " needs a constructor without arguments", e);
        }

        Threads.execute(new Runnable() {
            @Override
            public void run() {
                AlResult<T> result;
                try {
                    // A new parser for each send. Connect, timeout and stream errors become
                    // CODE_NETWORK_ERROR; anything else, such as a failing constructor or parser,
                    // becomes CODE_BAD. A null exception message becomes the text "null".
                    result = respond(constructor.newInstance());
                } catch (IOException e) {
                    Logger.warn("Request %s failed: %s", url, e);
                    result = new AlResult<>(AlResult.CODE_NETWORK_ERROR, false, String.valueOf(e.getMessage()));
                } catch (Exception e) {
                    Logger.error(e);
                    result = new AlResult<>(AlResult.CODE_BAD, false, String.valueOf(e.getMessage()));
                }

                final AlResult<T> delivered = result;
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(delivered);
                    }
                });
            }
        });
    }

    private <T extends ResponseParser> AlResult<T> respond(T parser) throws IOException {
        String query = encode(params);
        boolean get = "GET".equals(method);
        String address = redirect(url);
        if (get && query.length() > 0) {
            address += (address.contains("?") ? "&" : "?") + query;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod(method);
            if (!get) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }

            int httpCode = connection.getResponseCode();
            // Only a 2xx answer is written to the file; other codes fall through and are reported
            // as a failure below.
            if (target != null && httpCode / 100 == 2) {
                save(connection.getInputStream(), new File(target));
                return new AlResult<>(httpCode, true, "");
            }
            // From 400 up the body comes from getErrorStream, which can be null when there is no
            // body; getInputStream throws for those codes.
            InputStream in = httpCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : FileUtils.readText(in);
            // A raw request or a download that got no 2xx returns only the status, with success
            // meaning 2xx.
            if (raw || target != null) {
                return new AlResult<>(httpCode, httpCode / 100 == 2, "");
            }
            return parse(parser, httpCode, body);
        } finally {
            connection.disconnect();
        }
    }

    private static <T extends ResponseParser> AlResult<T> parse(T parser, int httpCode, String body) {
        JSONObject json = null;
        try {
            json = new JSONObject(body);
        } catch (JSONException e) {
            Logger.warn("Answer is not JSON: %s", body);
        }

        // The JSON "code" wins when present, else the HTTP code: HTTP 200 with {"code":403}
        // reports 403, and a non-JSON body reports 200. "message" is read first, then "msg".
        int code = json != null && json.has("code") ? json.optInt("code", httpCode) : httpCode;
        String message = json == null ? "" : json.optString("message", json.optString("msg"));
        boolean success = parser.isSuccess(httpCode, json);
        if (!success) {
            return new AlResult<>(code, false, message);
        }

        Object result = json == null ? null : json.opt("result");
        // {"code":200,"result":{"id":1}} gives the parser {"id":1}; a missing, array or string
        // result gives it the whole body, and a non-JSON body gives it null.
        parser.parse(result instanceof JSONObject ? (JSONObject) result : json);
        return new AlResult<>(code, true, message, parser);
    }

    /**
     * @return the URL sent to the server that {@value #SERVER_PROPERTY} names, if it is set
     */
    public static String redirect(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.isEmpty()) {
            return url;
        }
        try {
            URI uri = new URI(url);
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            return server + path + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        } catch (URISyntaxException e) {
            return url;
        }
    }

    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            // URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c".
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        return builder.toString();
    }

    private static void save(InputStream in, File file) throws IOException {
        file.getParentFile().mkdirs();
        // The body goes to a temporary .part file in the same folder and is renamed over the
        // target only after the copy completes; a failed rename throws IOException, which reaches
        // the callback as a network error.
        File part = File.createTempFile(file.getName(), ".part", file.getParentFile());
        FileUtils.copy(in, new FileOutputStream(part));
        if (!part.renameTo(file)) {
            throw new IOException("Cannot write " + file);
        }
    }
}
