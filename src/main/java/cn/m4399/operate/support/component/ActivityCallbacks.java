/*
 * Gives an empty body to each of the seven lifecycle callbacks, so a subclass registered with an
 * Application overrides only the events it handles and still satisfies the interface.
 */
package cn.m4399.operate.support.component;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * An {@link Application.ActivityLifecycleCallbacks} that does nothing; subclasses override what
 * they need.
 */
public abstract class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    /**
     * Runs before an activity's state is saved; what a subclass puts into outState comes back in
     * the Bundle given to onActivityCreated when the activity is recreated.
     */
    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
