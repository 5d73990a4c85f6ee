package cn.m4399.operate;

import android.support.annotation.NonNull;

/**
 * Work that runs on a {@link TaskExecutor} and tells a {@link TaskCallback} of its start, progress
 * and end on the main thread.
 */
public abstract class BackgroundTask<T> {

    /**
     * Runs the work on the executor's thread.
     *
     * @param callback where the work reports its progress, from 0 to 1
     */
    @NonNull
    protected abstract T execute(@NonNull ProgressCallback callback);

    public void execute(TaskExecutor executor, final TaskCallback<T> callback) {
        final ProgressCallback progress = new ProgressCallback() {
            @Override
            public void onProgress(final float value) {
                MainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onProgress(value);
                    }
                });
            }
        };
        executor.execute(new Runnable() {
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
                            callback.onSuccess(result);
                        }
                    };
                } catch (final Throwable e) {
                    end = new Runnable() {
                        @Override
                        public void run() {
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
