/*
 * Connects the application's activity lifecycle to one AlWebView. registerCallbacks hooks this
 * object into the Application, and trackActivity marks which activities count. From then on,
 * onActivityPaused and onActivityResumed check the tracked set before calling onHostPause or
 * onHostResume. The other callbacks do nothing. unregisterCallbacks stops all forwarding.
 */
package cn.m4399.operate.extension.index;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.m4399.operate.support.component.webview.AlWebView;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Pauses and resumes the AlWebView when one of the tracked activities pauses or resumes.
 * The activities are held weakly.
 */
public class WebViewLifecycleCallbacks implements  Application.ActivityLifecycleCallbacks {

    private final AlWebView webView;
    private final Application application;
    private final Set<Activity> trackedActivities;

    public WebViewLifecycleCallbacks(@NonNull Application application, @NonNull AlWebView webView) {
        this.application = application;
        this.webView = webView;
        // A set backed by a WeakHashMap drops an activity once it is garbage collected, so a
        // destroyed activity need not be untracked by hand. The set is not synchronized and relies
        // on lifecycle callbacks and track calls sharing one thread.
        this.trackedActivities = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    }

    public void registerCallbacks() {
        application.registerActivityLifecycleCallbacks(this);
    }

    public void unregisterCallbacks() {
        application.unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // Lifecycle events from untracked activities are ignored, so other screens pausing never
        // pause the web view.
        if (trackedActivities.contains(activity)) {
            webView.onHostPause();
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        if (trackedActivities.contains(activity)) {
            webView.onHostResume();
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        //Do nothing.
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Do nothing.
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // Do nothing.
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        // Do nothing.
    }

    /**
     * The activity is not removed here; the weak keys release it once it is collected.
     */
    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Do nothing.
    }

    /**
     * Adding the same activity twice has no extra effect, because the set holds it once.
     */
    public void trackActivity(@NonNull Activity activity) {
        trackedActivities.add(activity);
    }

    public void untrackActivity(@NonNull Activity activity) {
        trackedActivities.remove(activity);
    }

}
