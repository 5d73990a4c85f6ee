package cn.m4399.operate;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;

import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.video.edit.ui.VideoEditFragment;
import cn.m4399.operate.video.record.container.RecordController;
import cn.m4399.operate.video.record.storage.VideoModel;

/**
 * Opens a recorded video's page: the editor, on the latest record, with its clip going to a new
 * file in the video folder.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class VideoPageLauncher {

    /**
     * @param records the records the video is among
     * @param latest  the record to open; nothing opens without one
     */
    public static void open(Activity activity, VideoModel[] records, VideoModel latest) {
        if (latest == null) {
            return;
        }
        // The editor reads the latest record's file and writes its clip to a path newly generated
        // by the record storage, not over the record. Callers must be on API 21 or later, as the
        // class requires.
        Bundle arguments = new Bundle();
        arguments.putString(VideoEditFragment.INPUT_KEY, latest.getVideoPath());
        arguments.putString(VideoEditFragment.OUTPUT_KEY, RecordController.getInstance().recordStorage.generateVideoPath());
        AbsActivity.launcher(activity, OperateActivity.class)
                .fragment(VideoEditFragment.class)
                .arguments(arguments)
                .start();
    }
}
