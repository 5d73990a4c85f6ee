/*
 * Shares one native-library load among any number of callers. The constructor creates an
 * FfmpegSoLoader and starts it at once, and the loader's single result is stored as SUCCESS or
 * FAILURE in a status observable. Each load call registers an observer that checks for a final
 * status when it is registered and again after each change. Once the status is final, the observer
 * closes the optional progress dialog and reports OK or BAD to that caller.
 */
package cn.m4399.operate.ffmpeg;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

import java.util.Observable;
import java.util.Observer;

/**
 * Helper for ffmpeg's load and error show.
 *
 * Loading starts once on creation; each caller observes the shared status and
 * gets the result when loading has finished.
 */
public class FfmpegDynamicLoadHelper {

    private enum Status {
        NOT_START,
        STARTED,
        FAILURE,
        SUCCESS,
    }

    private static class StatusObservable extends Observable {

        private Status status = Status.NOT_START;

        /**
         * setChanged is required here; without it, Observable.notifyObservers sends nothing.
         */
        public synchronized void setStatus(@NonNull Status status) {
            this.status = status;
            setChanged();
            notifyObservers(status);
        }

        /**
         * The new observer is called at once with the current status, under the same lock as
         * setStatus. A caller that arrives after loading has finished still gets the result, and
         * no change can slip in between registering and that first call.
         */
        @Override
        public synchronized void addObserver(Observer o) {
            super.addObserver(o);
            o.update(this, status);
        }

        public synchronized Status getStatus() {
            return status;
        }
    }

    private final StatusObservable statusObservable = new StatusObservable();
    private final FfmpegSoLoader loader;

    /**
     * @param activity Activity context.
     */
    public FfmpegDynamicLoadHelper(@NonNull Activity activity) {
        loader = new FfmpegSoLoader(activity, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                statusObservable.setStatus(result.success() ? Status.SUCCESS : Status.FAILURE);
            }
        });
        startLoading();
    }

    private void startLoading() {
        // STARTED is set before loader.start because the loader can call back synchronously when
        // the library is already loaded in this process. Setting it afterwards would overwrite
        // SUCCESS with STARTED.
        statusObservable.setStatus(Status.STARTED);
        loader.start();
    }

    /**
     * Load the dynamic library.
     */
    public void load(@NonNull ResultCallback<Void> loaded) {
        load(true, loaded);
    }

    /**
     * Load the dynamic library.
     *
     * @param loaded Result of loading.
     */
    public void load(final boolean needShowProgressDialog, @NonNull final ResultCallback<Void> loaded) {
        // The dialog is opened before the observer is added; if loading has already finished, the
        // observer closes it straight away.
        if (needShowProgressDialog) {
            loader.openProgressDialog();
        }
        statusObservable.addObserver(new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                // Reads the stored status rather than the notified argument. NOT_START and STARTED
                // are ignored, so the caller's callback fires only on a final status.
                Status curStatus = statusObservable.getStatus();
                if (curStatus == Status.SUCCESS || curStatus == Status.FAILURE) {
                    if (needShowProgressDialog) {
                        loader.dismissProgress();
                    }
                    loaded.onResult(curStatus == Status.SUCCESS ? AlResult.OK : AlResult.BAD);
                }
            }
        });
    }

}
