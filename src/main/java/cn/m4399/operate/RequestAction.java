package cn.m4399.operate;

import android.support.annotation.NonNull;

import cn.m4399.operate.support.ResultCallback;

/**
 * The request that a {@link RequestTask} runs; it hands its result to the callback.
 */
public interface RequestAction<T> {
    /**
     * The callback must be called, or the progress dialog is never dismissed.
     */
    void execute(@NonNull ResultCallback<T> callback);
}
