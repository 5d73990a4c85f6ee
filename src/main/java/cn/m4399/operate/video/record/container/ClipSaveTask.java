/*
 * Holds a source file, a start and length in milliseconds and an output path. run creates a
 * VideoClipper and calls fastClipVideo; when the clipper finishes, it is released and the outcome
 * becomes an AlResult for a ClipSaveCallback built around this task.
 */
package cn.m4399.operate.video.record.container;

import android.support.annotation.Nullable;

import cn.m4399.operate.ClipCallback;
import cn.m4399.operate.VideoClipper;
import cn.m4399.operate.support.AlResult;

/**
 * Keeps the last part of a finished clip-mode recording: the SDK's clipper copies it, without
 * re-encoding, into a new file, and {@link ClipSaveCallback} hears how that went.
 */
class ClipSaveTask implements Runnable {
    final RecordController controller;
    final String path;
    final long startMs;
    final long durationMs;
    final String newPath;

    ClipSaveTask(RecordController controller, String path, long startMs, long durationMs, String newPath) {
        this.controller = controller;
        this.path = path;
        this.startMs = startMs;
        this.durationMs = durationMs;
        this.newPath = newPath;
    }

    @Override
    public void run() {
        final VideoClipper clipper = new VideoClipper();
        final ClipSaveCallback callback = new ClipSaveCallback(this);
        clipper.fastClipVideo(path, startMs, durationMs, newPath, new ClipCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(float progress) {
            }

            @Override
            public void onFinish(boolean success, @Nullable String message) {
                // Released in onFinish whatever the outcome, so the clipper is freed before the
                // result is passed on.
                clipper.release();
                // Success reports AlResult.OK; failure carries CODE_BAD with the clipper's
                // message.
                callback.onResult(success ? AlResult.OK : new AlResult<Void>(AlResult.CODE_BAD, false, message));
            }
        });
    }
}
