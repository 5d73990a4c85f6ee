/*
 * Finishes a game-store share once the tips loader answers. A failed load does nothing. A video
 * shorter than the required share time shows the returned tip. A long enough video is handed to
 * ShareLauncher with its cover, video, thumbnail, file size and duration in seconds. On Android R
 * and later, a game store older than 6.8.0 is only launched; otherwise the three paths become
 * FileProvider URIs with read access granted to the target package.
 */
package cn.m4399.operate.video.record.storage;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import cn.m4399.operate.ScreenshotTipsLoader;
import cn.m4399.operate.ShareLauncher;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AppExiter;
import cn.m4399.operate.support.DeviceInfo;
import cn.m4399.operate.support.IntentLauncher;
import cn.m4399.operate.support.ResultCallback;

import java.io.File;

class ShareResultCallback implements ResultCallback<ScreenshotTipsLoader.Tips> {
    final ShareTask shareTask;

    ShareResultCallback(ShareTask shareTask) {
        this.shareTask = shareTask;
    }

    @Override
    public void onResult(AlResult<ScreenshotTipsLoader.Tips> result) {
        if (result.success()) {
            // The stored duration is divided by 1000 and rounded, so 14,600 becomes 15.
            int duration = Math.round(shareTask.dialog.videoModel.duration / 1000f);
            // With a shareTime of 15, a 15 passes and a 14 shows the tip, with nothing shared.
            if (duration < result.data().shareTime) {
                IntentLauncher.toastText(result.data().shareTips);
            } else {
                String coverPath = shareTask.dialog.getCoverImagePath();
                String videoPath = shareTask.dialog.videoModel.videoPath;
                String thumbPath = shareTask.dialog.videoModel.thumbnailPath;
                if (DeviceInfo.sdkInt >= Build.VERSION_CODES.R) {
                    if (!ShareTask.versionAtLeast(AppExiter.gameCenterVersion(), "6.8.0")) {
                        (new ShareLauncher()).launch(shareTask.activity);
                        return;
                    }
                    // getUriForFile only accepts an authority that matches a declared provider.
                    // Here it is the host package plus the configured name plus ".FileProvider".
                    final String authority = shareTask.activity.getApplicationInfo().packageName
                            + "." + AppContext.getConfig().authorityName + ".FileProvider";

                    Uri pathUri = FileProvider.getUriForFile(shareTask.activity, authority, new File(videoPath));
                    Uri coverUri = FileProvider.getUriForFile(shareTask.activity, authority, new File(coverPath));
                    Uri thumbUri = FileProvider.getUriForFile(shareTask.activity, authority, new File(thumbPath));
                    // Each of the three URIs needs its own grant, because the target package reads
                    // all of them.
                    shareTask.activity.grantUriPermission(shareTask.packageName, pathUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareTask.activity.grantUriPermission(shareTask.packageName, coverUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareTask.activity.grantUriPermission(shareTask.packageName, thumbUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    videoPath = pathUri.toString();
                    coverPath = coverUri.toString();
                    thumbPath = thumbUri.toString();
                }
                // The size is read from the raw file path kept in the model, because the local
                // videoPath may now hold a URI string.
                new ShareLauncher()
                        .setContent(coverPath, videoPath, thumbPath,
                                shareTask.dialog.getFileSize(shareTask.dialog.videoModel.videoPath), duration)
                        .share(shareTask.activity, shareTask.dialog.callback);
            }
        }
    }
}
