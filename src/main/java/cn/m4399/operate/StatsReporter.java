/*
 * Sends the given map as query parameters in a raw request to a fixed stats URL; the callback
 * ignores the result, so failures are neither reported nor retried.
 */
package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.network.GenericResponse;
import cn.m4399.operate.support.network.HttpClient;

import java.util.Map;

public class StatsReporter {
    private static final String STATS_URL = "https://tj.img4399.com/8010/o.jpg";

    public static void report(Map<String, String> params) {
        HttpClient.newRawRequest().url(STATS_URL).query(params)
                .execute(new ResultCallback<GenericResponse>() {
                    @Override
                    public void onResult(AlResult<GenericResponse> result) {
                    }
                });
    }
}
