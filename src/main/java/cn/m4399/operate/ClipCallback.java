package cn.m4399.operate;

import android.support.annotation.Nullable;

/**
 * Hears how a clip made by {@link VideoClipper} goes, on the main thread.
 */
public interface ClipCallback {
    void onStart();

    /**
     * @param progress from 0 to 1
     */
    void onProgress(float progress);

    /**
     * @param message the ffmpeg log's path, or what went wrong
     */
    void onFinish(boolean success, @Nullable String message);
}
