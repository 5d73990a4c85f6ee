package cn.m4399.operate;

import android.support.annotation.NonNull;

/**
 * Hears how a {@link BackgroundTask} goes, on the main thread.
 */
public interface TaskCallback<T> {
    /**
     * Called on the main thread like every method here, so views may be touched.
     */
    void onStart();

    void onProgress(float progress);

    void onSuccess(@NonNull T result);

    /**
     * The task threw, an Error such as a missing native library too.
     */
    void onError(@NonNull Throwable e);
}
