package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.support.component.ActivityCallbacks;

/**
 * Starts the SDK inside the game's process: keeps the config and the application context, loads
 * the server's settings and the start-up ads, and follows the game's current activity, adapting each one that comes to
 * the front to the notch. Only the first call for an application takes effect.
 */
class SdkBootstrap {

    static synchronized void init(Activity activity, OperateConfig config) {
        Context context = activity.getApplicationContext();
        if (OperateCenter.getInstance().getContext() == context) {
            return;
        }

        OperateCenter.getInstance().setup(context, config);
        AccountProvider.getInstance().setActivity(activity);
        ProviderConfig.load();
        StartupAd.fetchAds();
        final NotchCompat notchCompat = new NotchCompat();
        notchCompat.adaptCurrentActivity();
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                AccountProvider.getInstance().setActivity(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                AccountProvider.getInstance().setActivity(activity);
                notchCompat.adaptCurrentActivity();
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (AccountProvider.getInstance().getActivity() == activity) {
                    AccountProvider.getInstance().setActivity(null);
                }
            }
        });
    }
}
