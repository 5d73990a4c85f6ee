/*
 * Runs when clipping a recording ends: on success it deletes the source recording and registers
 * the clipped file at newPath as a clip video with a thumbnail, while on failure it leaves both
 * files untouched.
 */
package cn.m4399.operate.video.record.container;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.video.record.storage.VideoModel;

class ClipSaveCallback implements ResultCallback<Void> {
    final ClipSaveTask clipSaveTask;

    ClipSaveCallback(ClipSaveTask task) {
        clipSaveTask = task;
    }

    @Override
    public void onResult(AlResult<Void> result) {
        // File clipping success.
        if (result.success()) {
            // The source is deleted only after a successful clip, so a failed clip never loses the
            // recording.
            FileUtils.delete(clipSaveTask.path);
            clipSaveTask.controller.recordStorage.generateThumbnail(clipSaveTask.newPath, VideoModel.TYPE_CLIP);
        }
    }
}
