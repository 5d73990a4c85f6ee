package cn.m4399.operate.provider;

import android.net.Uri;

import java.util.Map;
import java.util.TreeMap;

import cn.m4399.operate.Md5Util;

/**
 * Signs a request's parameters with the app key, so the server can tell they came unchanged from
 * the SDK.
 */
public class ParamsSigner {

    /**
     * @return the parameters plus "sign": the MD5 of the URL's path, the parameters sorted by name
     * as "name=value" joined by "&amp;", and the app key
     */
    public static Map<String, String> sign(String url, Map<String, String> params, String appKey) {
        // TreeMap sorts by name, so the signed text does not depend on the caller's map order.
        // Example: path "/p", params b=2 and a=1, key K give the MD5 of "/p?a=1&b=2K".
        Map<String, String> sorted = new TreeMap<>(params);
        StringBuilder text = new StringBuilder(String.valueOf(Uri.parse(url).getPath())).append('?');
        boolean first = true;
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            if (!first) {
                text.append('&');
            }
            text.append(entry.getKey()).append('=').append(entry.getValue());
            first = false;
        }
        sorted.put("sign", Md5Util.md5Text(text.append(appKey).toString()));
        return sorted;
    }
}
