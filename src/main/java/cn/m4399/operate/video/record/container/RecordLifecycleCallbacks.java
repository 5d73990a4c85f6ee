/*
 * Once registered, watches every activity in the application. Any pause ends processing or
 * recording. A resume of the host activity in the loading state either loads FFMPEG first or
 * resumes the record service.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.ffmpeg.FfmpegDynamicLoadHelper;
import cn.m4399.operate.support.component.ActivityCallbacks;
import cn.m4399.operate.video.record.sus.SuspensionManager;

/**
 * Activity lifecycle callbacks of the recording.
 * <p>
 * - Stop the recording when an activity pauses.
 * - Start the recording when the host activity resumes in the loading state.
 */
class RecordLifecycleCallbacks extends ActivityCallbacks {
    final RecordController controller;
    final Activity hostActivity;
    /**
     * True while an FFMPEG load is in flight; LoadCallback clears it.
     */
    boolean loading;

    RecordLifecycleCallbacks(RecordController controller, Activity activity) {
        this.controller = controller;
        hostActivity = activity;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        // Processing is checked before recording. If stopRecording below moves the state to
        // processing, it stays there until the next pause.
        if (controller.state == RecordController.STATE_PROCESSING) {
            SuspensionManager.getInstance().hide();
            controller.state = RecordController.STATE_IDLE;
        }
        if (controller.state == RecordController.STATE_RECORDING) {
            controller.stopRecording(activity);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        // Resumes of other activities, or of the host in any other state, are ignored.
        if (controller.state != RecordController.STATE_LOADING || !activity.equals(hostActivity)) {
            return;
        }
        if (controller.needsFfmpegLoad) {
            // Stops the host from starting a second load if it resumes again while a load is
            // running.
            if (!loading) {
                loading = true;
                new FfmpegDynamicLoadHelper(hostActivity).load(new LoadCallback(this));
            }
        } else {
            controller.resumeRecordService(hostActivity);
        }
    }
}
