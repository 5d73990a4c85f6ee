package cn.m4399.operate;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Process;

import java.util.List;

import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.ProviderConfig;
import cn.m4399.operate.support.component.ActivityCallbacks;

/**
 * Starts the SDK inside the game's process: checks that the host declares what the SDK needs
 * ({@link ManifestChecker}), keeps the config and the application context, loads the server's
 * settings and the start-up ads, and follows the game's current activity, adapting each one that
 * comes to the front to the notch. Only the first call for an application takes effect.
 */
class SdkBootstrap {

    static synchronized void init(Activity activity, OperateConfig config) {
        Context context = activity.getApplicationContext();
        // Compared by reference with the application context. Being synchronized keeps two calls
        // from both getting past this.
        if (OperateCenter.getInstance().getContext() == context) {
            return;
        }

        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // The checker is told whether the app is debuggable and whether this is a secondary
        // process.
        new ManifestChecker().verify(activity, debuggable, !isMainProcess(context));
        OperateCenter.getInstance().setup(context, config);
        AccountProvider.getInstance().setActivity(activity);
        ProviderConfig.load();
        StartupAd.fetchAds();
        final NotchCompat notchCompat = new NotchCompat();
        // The current activity is already resumed before the callbacks are registered, so it is
        // adapted here directly.
        notchCompat.adaptCurrentActivity();
        activity.getApplication().registerActivityLifecycleCallbacks(new ActivityCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                // The most recently created or resumed activity is the one held.
                AccountProvider.getInstance().setActivity(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                AccountProvider.getInstance().setActivity(activity);
                notchCompat.adaptCurrentActivity();
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Cleared only if the held activity is this one; another activity may already have
                // replaced it.
                if (AccountProvider.getInstance().getActivity() == activity) {
                    AccountProvider.getInstance().setActivity(null);
                }
            }
        });
    }

    /**
     * True when this process carries the package's name, as the app's main process does; a
     * process declared with another name (e.g. "com.foo.game:remote") is a secondary one.
     */
    private static boolean isMainProcess(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        // getRunningAppProcesses may return null. That case, like not finding our own pid, counts
        // as the main process.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == Process.myPid()) {
                    return context.getPackageName().equals(process.processName);
                }
            }
        }
        return true;
    }
}
