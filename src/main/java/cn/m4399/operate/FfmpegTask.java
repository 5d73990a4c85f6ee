/*
 * Runs one ffmpeg command and returns its exit code, run time and optional log path as an
 * FfmpegResult. execute starts a ProgressSimulator on the main-thread Handler, runs the command
 * through Ffmpeg.exec and waits for it, then stops the simulator. The progress shown is therefore
 * simulated from time and ProgressParams, not read from ffmpeg. A log file is created only when
 * Logger is enabled, and its text is logged after the run. cancel only has an effect once exec has
 * returned a positive id.
 */
package cn.m4399.operate;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import cn.m4399.operate.ffmpeg.Ffmpeg;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class FfmpegTask extends BackgroundTask<FfmpegResult> {

    private final String[] command;
    private final ProgressParams progressParams;
    /**
     * Volatile so that a cancel call on another thread sees the id written by execute; it stays 0
     * until exec returns, and cancel ignores anything not above 0.
     */
    private volatile int executionId;

    public FfmpegTask(@NonNull String[] command, @NonNull ProgressParams progressParams) {
        this.command = command;
        this.progressParams = progressParams;
    }

    @NonNull
    private File ensureTempDir() {
        // The temp folder sits under the app's internal files dir; ensureDir is called on every
        // use, so a deleted folder is recreated.
        final File dir = new File(AppContext.getContext().getFilesDir(), "m4399_temp");
        FileUtils.ensureDir(dir);
        return dir;
    }

    @Nullable
    private String createLogFile() {
        try {
            return File.createTempFile("ffmpeg_cmd_", ".log", ensureTempDir()).toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A null path makes execute run the command without a log file instead of failing.
        return null;
    }

    public void cancel() {
        if (executionId > 0) {
            Ffmpeg.cancel(executionId);
        }
    }

    @NonNull
    @Override
    protected FfmpegResult execute(@NonNull ProgressCallback callback) {
        final long start = SystemClock.elapsedRealtime();

        // The log file is only worth making when Logger will print it afterwards.
        final String logPath = Logger.isEnabled() ? createLogFile() : null;

        final ProgressSimulator simulator = new ProgressSimulator(
                progressParams.getDuration(),
                progressParams.getTargetProgress(),
                callback);
        // Started before the command runs, so progress keeps advancing while this thread waits on
        // the command.
        simulator.start();

        // -1 is reported when exec does not return a positive id and waitFor is never called.
        int exitCode = -1;
        executionId = Ffmpeg.exec(command, logPath);
        if (executionId > 0) {
            exitCode = Ffmpeg.waitFor(executionId);
        }

        // The log text is read before the simulator stops, so progress keeps ticking while the log
        // is read.
        if (logPath != null) {
            Logger.log(FileUtils.readText(logPath));
        }
        // Clears the running flag; any ticker already posted returns on its next run without
        // reposting, so no more progress is sent.
        simulator.stop();

        // The measured time covers starting the simulator, the command, and reading the log.
        final long duration = SystemClock.elapsedRealtime() - start;
        if (Logger.isEnabled()) {
            Logger.logf("duration:%d", duration);
        }

        return new FfmpegResult(exitCode, duration, logPath);
    }

    /**
     * getDuration must be in milliseconds, because LinearTicker divides elapsed milliseconds by
     * it.
     */
    public interface ProgressParams {

        float getTargetProgress();

        float getDuration();
    }

    /**
     * Fakes progress in two phases on the main looper: a linear phase driven by elapsed time up to
     * 0.94, then a fixed-step ramp up to 0.99, after which progress holds until stop.
     */
    protected static class ProgressSimulator {

        /**
         * Shared main-looper Handler, so every callback.onProgress call runs on the UI thread.
         */
        private static final Handler handler = new Handler(Looper.getMainLooper());

        private static final long FRAME_INTERVAL_MS = 33L;

        /**
         * Progress where the linear phase hands off to the ramp, and the highest value the ramp
         * reports.
         */
        private static final float LINEAR_PHASE_LIMIT = 0.94F;
        private static final float RAMP_PHASE_LIMIT = 0.99F;

        private static final float PROGRESS_STEP = 2.7500006e-05F;

        private final AtomicBoolean running = new AtomicBoolean(false);
        private final float duration;
        private final float target;
        private final BackgroundTask.ProgressCallback callback;

        public ProgressSimulator(float duration, float target,
                                 @NonNull BackgroundTask.ProgressCallback callback) {
            this.duration = duration;
            this.target = target;
            this.callback = callback;
        }

        public void start() {
            running.set(true);

            // Chain: LinearTicker publishes 0.94 to a listener that runs a RampTicker from that
            // value straight away; when the ramp passes 0.99 it publishes to a listener that runs
            // a NoopTask, so the ticks end and the last value reported stays on screen.
            handler.post(new LinearTicker(new ProgressListener() {
                @Override
                public void onProgress(float progress) {
                    new RampTicker(new ProgressListener() {
                        @Override
                        public void onProgress(float progress) {
                            new NoopTask(null).run();
                        }
                    }, progress).run();
                }
            }));
        }

        public void stop() {
            running.set(false);
        }

        private interface ProgressListener {
            void onProgress(float progress);
        }

        private abstract static class ProgressTask implements Runnable {
            private final ProgressListener listener;

            public ProgressTask(@Nullable ProgressListener listener) {
                this.listener = listener;
            }

            /**
             * A null listener makes the end of a phase silent, with no next phase.
             */
            protected void publish(float progress) {
                if (listener != null) {
                    listener.onProgress(progress);
                }
            }
        }

        private static class NoopTask extends ProgressTask {

            public NoopTask(@Nullable ProgressListener listener) {
                super(listener);
            }

            @Override
            public void run() {

            }
        }

        // 0.94 -> 0.99
        private class RampTicker extends ProgressTask {

            float progress;

            public RampTicker(@Nullable ProgressListener listener, float progress) {
                super(listener);
                this.progress = progress;
            }

            @Override
            public void run() {
                if (!running.get()) {
                    return;
                }

                // Each 33 ms frame adds the fixed step; starting at 0.94, reports go on while the
                // sum is at most 0.99, and the first value past that limit is never sent to the
                // callback.
                progress += PROGRESS_STEP;

                if (progress <= RAMP_PHASE_LIMIT) {
                    callback.onProgress(progress);
                    handler.postDelayed(this, FRAME_INTERVAL_MS);
                } else {
                    publish(progress);
                }
            }
        }

        // 0 -> 0.94
        private class LinearTicker extends ProgressTask {

            /**
             * Captured when start() builds the ticker, so elapsed time counts from start.
             */
            private final long startTime = SystemClock.elapsedRealtime();

            public LinearTicker(@Nullable ProgressListener listener) {
                super(listener);
            }

            @Override
            public void run() {
                if (!running.get()) {
                    return;
                }

                final long elapsed = SystemClock.elapsedRealtime() - startTime;
                // Progress grows linearly with time, e.g. target 1.0 and duration 10000 give 0.47
                // after 4700 ms; the hand-off comes once elapsed passes 0.94 × duration / target.
                final float currentProgress = (target * elapsed) / duration;

                if (currentProgress <= LINEAR_PHASE_LIMIT) {
                    callback.onProgress(currentProgress);
                    handler.postDelayed(this, FRAME_INTERVAL_MS);
                } else {
                    // Publishes the limit itself rather than the overshooting value, so the ramp
                    // always starts at exactly 0.94.
                    publish(LINEAR_PHASE_LIMIT);
                }
            }
        }
    }
}
