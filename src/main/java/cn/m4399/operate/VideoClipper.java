/*
 * Runs ffmpeg clip jobs on its own TaskExecutor and reports them through an optional ClipCallback.
 * clipVideo re-encodes and fastClipVideo copies streams. Both build an argument array with
 * FfmpegCommand and share runTask, which relays start and progress, maps the exit code to success
 * and passes the log path or error message at finish. Each job gets a ClipProgressTracker keyed by
 * clip type, which stores file size over elapsed time in Prefs after a success. release shuts the
 * executor down.
 */
package cn.m4399.operate;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.m4399.operate.ffmpeg.FfmpegCommand;
import cn.m4399.operate.support.Logger;

import java.io.File;

/**
 * 截取视频的工具。
 */
public class VideoClipper {
    private final TaskExecutor executor;

    public VideoClipper() {
        this(1);
    }

    public void release() {
        executor.shutdown();
    }

    public VideoClipper(int threadCount) {
        executor = new TaskExecutor(threadCount);
    }

    /**
     * 重编码截取视频片段。
     * <p/>
     * 编码参数如下：
     *
     * <ul>
     * <li>线程数 1。</li>
     * <li>视频编码器 libopenh264。</li>
     * <li>音频编码器 aac。</li>
     * </ul>
     *
     * @param src {@link String}
     * @param startTimeMs {@link long} 单位为毫秒。
     * @param durationMs {@link long} 单位为毫秒。
     * @param dst {@link String}
     * @param callback {@link ClipCallback}
     * @return {@link FfmpegTask}
     */
    @NonNull
    public FfmpegTask clipVideo(@NonNull String src,
                                long startTimeMs, long durationMs,
                                @NonNull String dst,
                                @Nullable ClipCallback callback) {
        // Keyframes are forced whenever output time reaches n_forced times 5 seconds, where
        // n_forced counts the keyframes already forced: the first at t=0, then t>=5, t>=10 and so
        // on. vfr keeps the source timestamps and drops a frame only when two would share one,
        // instead of duplicating frames to a fixed rate.
        final String[] args = new FfmpegCommand()
                .setInput(src)
                .setStartTime(startTimeMs)
                .setDuration(durationMs)
                .setThreads(1)
                .setVideoCodec("libopenh264")
                .setForceKeyFrames("expr:gte(t,n_forced*5)")
                .setVsync("vfr")
                .setAudioCodec("aac")
                .overwrite()
                .appendArg(dst)
                .build();
        return runTask(args, new ClipProgressTracker("clip", src), callback);
    }

    /**
     * 直接截取视频片段，音视频都不重新编码。
     *
     * @param src {@link String}
     * @param startTimeMs {@link long} 单位为毫秒。
     * @param durationMs {@link long} 单位为毫秒。
     * @param dst {@link String}
     * @param callback {@link ClipCallback}
     * @return {@link FfmpegTask}
     */
    @NonNull
    public FfmpegTask fastClipVideo(@NonNull String src,
                                    long startTimeMs, long durationMs,
                                    @NonNull String dst,
                                    @Nullable ClipCallback callback) {
        // Copying both streams skips decoding. With stream copy, ffmpeg can cut only at keyframes,
        // so the clip may start before startTimeMs.
        final String[] args = new FfmpegCommand()
                .setInput(src)
                .setStartTime(startTimeMs)
                .setDuration(durationMs)
                // 直接复制音视频流
                .setVideoCodec("copy")
                .setAudioCodec("copy")
                .overwrite()
                .appendArg(dst)
                .build();
        return runTask(args, new ClipProgressTracker("fast_clip", src), callback);
    }

    @NonNull
    private FfmpegTask runTask(@NonNull String[] args,
                               @NonNull final ClipProgressTracker progressParams,
                               @Nullable final ClipCallback callback) {
        // The task is returned right after submission, and callbacks arrive later through
        // TaskCallback. Every callback call is skipped when callback is null.
        final FfmpegTask task = new FfmpegTask(args, progressParams);
        task.execute(executor, new TaskCallback<FfmpegResult>() {
            @Override
            public void onStart() {
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onProgress(float progress) {
                // 上报进度
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }

            @Override
            public void onSuccess(@NonNull FfmpegResult result) {
                // onSuccess only means ffmpeg ran. Success is exit code 0, and a non-zero code
                // still reaches onFinish with false and the log path.
                boolean success = result.exitCode == 0;

                // 成功时记录本次处理速度
                if (success) {
                    // Only successful runs update the stored speed, so a failed run does not skew
                    // the next estimate.
                    progressParams.recordElapsed(result.durationMs);
                }

                if (callback != null) {
                    callback.onFinish(success, result.logPath);
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                Logger.error(e);

                if (callback != null) {
                    // On an exception the message takes the place of the log path in onFinish's
                    // second argument, and Throwable.getMessage may be null.
                    callback.onFinish(false, e.getMessage());
                }
            }
        });
        return task;
    }

    /**
     * 视频截取的进度评估参数。
     */
    private static class ClipProgressTracker implements FfmpegTask.ProgressParams {
        /**
         * Speed assumed until a run of this type has succeeded.
         */
        private static final float DEFAULT_SPEED = 1024.0F;
        private static final String KEY_PREFIX = "video_edit_fun_speed_";

        /**
         * Size in bytes, read once when the tracker is built. File.length gives 0 for a missing
         * file.
         */
        private final float fileSize;
        private final String key;

        /**
         * @param type 截取方式的标识，例如精确截取、快速截取
         * @param src  截取的源视频路径
         */
        public ClipProgressTracker(@NonNull String type, @NonNull String src) {
            // One Prefs key per clip type, so clip and fast_clip keep separate speeds.
            this.key = KEY_PREFIX + type;
            this.fileSize = new File(src).length();
        }

        @Override
        public float getTargetProgress() {
            // 上一次记录的处理速度
            return Prefs.getFloat(key, DEFAULT_SPEED);
        }

        @Override
        public float getDuration() {
            // 源视频文件大小
            return fileSize;
        }

        /**
         * 根据 ffmpeg 处理耗时计算并保存处理速度
         *
         * @param elapsed 所花时间
         */
        public void recordElapsed(long elapsed) {
            // 处理速度：文件大小 / 耗时
            float speed = fileSize / elapsed;
            // For example, a 10,240,000-byte file clipped in 5,000 elapsed units stores 2,048 per
            // unit. The next tracker of the same type reads this value back in getTargetProgress.
            Prefs.putFloat(key, speed);
        }
    }
}
