package cn.m4399.operate;

import java.util.LinkedHashMap;
import java.util.Map;

import cn.m4399.operate.provider.AccountProvider;

/**
 * The SDK's usage events. Each is sent through {@link StatsReporter} with the event id, its data
 * (JSON text, if any), the device, the game and the user.
 */
public class Stats {

    public static void report(int event, String data) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("event", String.valueOf(event));
        // Without data the "data" key is left out rather than sent empty.
        if (data != null) {
            params.put("data", data);
        }
        params.put("device", AccountProvider.getInstance().getDeviceId());
        params.put("game_key", OperateCenter.getInstance().getConfig().getGameKey());
        params.put("uid", AccountProvider.getInstance().getUser().uid);
        // The time is the device clock in milliseconds since the epoch.
        params.put("time", String.valueOf(System.currentTimeMillis()));
        StatsReporter.report(params);
    }

    public static void report(int event) {
        report(event, null);
    }

    /**
     * record, onEvent and reportWithData all send exactly what report sends.
     */
    public static void record(int event) {
        report(event);
    }

    public static void onEvent(int event, String data) {
        report(event, data);
    }

    public static void reportWithData(int event, String data) {
        report(event, data);
    }
}
