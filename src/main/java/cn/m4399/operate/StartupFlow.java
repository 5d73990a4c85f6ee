package cn.m4399.operate;

import android.app.Activity;

import cn.m4399.operate.account.ResultDispatcher;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * What a session runs at start-up, one step after another: the activation gate, then the start-up
 * ad that the SDK fetched when it started. Each step goes on with {@link #proceed()}. The game's
 * listener gets 0 once every step has passed; a step that stops the flow tells it its own code
 * through {@link ResultDispatcher}.
 */
public class StartupFlow {
    private Activity activity;
    private int step;

    public void start(Activity activity, OpeResultListener listener) {
        ResultDispatcher.setListener(listener);
        this.activity = activity;
        step = 0;
        proceed();
    }

    /**
     * Runs the next step; outside a running flow it does nothing.
     */
    public void proceed() {
        if (activity == null) {
            return;
        }
        // The step counts up before it runs, so a proceed() called from inside a step goes on to
        // the next step, not the same one again.
        switch (step++) {
            case 0:
                new ActivationGuard(activity, new ResultCallback<Void>() {
                    @Override
                    public void onResult(AlResult<Void> result) {
                        if (result.success()) {
                            proceed();
                        } else {
                            // A stopped flow keeps a null activity, so any later proceed() does
                            // nothing.
                            activity = null;
                        }
                    }
                }).start();
                break;
            case 1:
                StartupAd.showAd(activity);
                break;
            default:
                Activity finished = activity;
                // Cleared before dispatching, so the flow reports 0 only once.
                activity = null;
                ResultDispatcher.dispatch(finished, 0, "");
        }
    }
}
