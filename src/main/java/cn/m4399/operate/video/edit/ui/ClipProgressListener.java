package cn.m4399.operate.video.edit.ui;

import android.support.annotation.Nullable;

import cn.m4399.operate.ClipCallback;

/**
 * The editor's name for a {@link ClipCallback}: the clipper's {@link #onFinish} reaches it as
 * {@link #onComplete}.
 */
public abstract class ClipProgressListener implements ClipCallback {

    public abstract void onComplete(boolean success, @Nullable String message);

    /**
     * final, so a subclass cannot override onFinish and bypass onComplete.
     */
    @Override
    public final void onFinish(boolean success, @Nullable String message) {
        onComplete(success, message);
    }
}
