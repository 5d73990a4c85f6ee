/*
 * Handles the end of the dynamic FFMPEG load started by the lifecycle callbacks: on success
 * recording resumes on the host activity, and on failure the menu is shown again with a failure
 * message.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.IntentLauncher;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;

class LoadCallback implements ResultCallback<Void> {
    final RecordLifecycleCallbacks recordLifecycle;

    LoadCallback(RecordLifecycleCallbacks lifecycle) {
        recordLifecycle = lifecycle;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        // Cleared before either branch runs, so a later resume of the host can start another load.
        recordLifecycle.loading = false;
        if (result.success()) {
            recordLifecycle.controller.resumeRecordService(recordLifecycle.hostActivity);
        } else {
            // On failure, the user is returned to the menu and the state goes back to idle.
            RecordMenus.showMenu(recordLifecycle.hostActivity);
            IntentLauncher.show(ResUtil.string("m4399_record_container_sus_dynamic_load_failure"));

            recordLifecycle.controller.state = RecordController.STATE_IDLE;
        }
    }
}
