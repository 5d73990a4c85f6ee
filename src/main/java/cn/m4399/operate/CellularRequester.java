package cn.m4399.operate;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * Hands the answer of a carrier request made over the cellular network to its callback, on the
 * main thread. The answer's data is the response body.
 */
class CellularRequester {
    private final ResultCallback<String> callback;

    CellularRequester(ResultCallback<String> callback) {
        this.callback = callback;
    }

    void onResponse(final AlResult<String> result) {
        MainThread.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
