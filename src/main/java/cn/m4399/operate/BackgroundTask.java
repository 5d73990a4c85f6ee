package cn.m4399.operate;

import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Work that runs on a {@link TaskExecutor} and tells a {@link TaskCallback} of its start, progress
 * and end on the main thread.
 */
public abstract class BackgroundTask<T> {

    /**
     * Runs the work on the executor's thread.
     *
     * @param callback where the work reports its progress, from 0 to 1, from any thread
     */
    @NonNull
    protected abstract T execute(@NonNull ProgressCallback callback);

    /**
     * Stops the running work where the task can; by default it cannot. The executor calls it when
     * it shuts down.
     */
    public void cancel() {
    }

    /**
     * Progress reported after the end, or reported before it and not yet delivered, is dropped.
     */
    public void execute(TaskExecutor executor, final TaskCallback<T> callback) {
        final AtomicBoolean ended = new AtomicBoolean(false);
        final ProgressCallback progress = new ProgressCallback() {
            @Override
            public void onProgress(final float value) {
                Runnable report = new Runnable() {
                    @Override
                    public void run() {
                        if (!ended.get()) {
                            callback.onProgress(value);
                        }
                    }
                };
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    report.run();
                } else {
                    MainThread.post(report);
                }
            }
        };
        executor.execute(this, new Runnable() {
            @Override
            public void run() {
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onStart();
                    }
                });
                Runnable end;
                try {
                    final T result = execute(progress);
                    end = new Runnable() {
                        @Override
                        public void run() {
                            ended.set(true);
                            callback.onSuccess(result);
                        }
                    };
                } catch (final Throwable e) {
                    end = new Runnable() {
                        @Override
                        public void run() {
                            ended.set(true);
                            callback.onError(e);
                        }
                    };
                }
                MainThread.post(end);
            }
        });
    }

    public interface ProgressCallback {
        void onProgress(float progress);
    }
}
