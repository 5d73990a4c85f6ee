package cn.m4399.operate.video.record.storage;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import cn.m4399.operate.ScreenshotTipsLoader;
import cn.m4399.operate.ShareLauncher;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.AppExiter;
import cn.m4399.operate.support.DeviceInfo;

import java.io.File;

/**
 * Does the delayed share. It gives up without a word if the record still cannot be found.
 */
class ShareTask implements Runnable {
    final PublishDialog dialog;
    final String packageName;
    final Activity activity;
    final String className;

    ShareTask(PublishDialog dialog, String packageName, Activity activity, String className) {
        this.dialog = dialog;
        this.packageName = packageName;
        this.activity = activity;
        this.className = className;
    }

    @Override
    public void run() {
        // Looks the record up again because shareTo may have just added it.
        if (dialog.shareRequested) {
            dialog.videoModel = PublishDialog.getRecordStore().recordStorage.find(PublishDialog.videoPath);
        }
        if (dialog.videoModel == null) {
            return;
        }
        if (packageName.equals("com.m4399.gamecenter")) {
            // Compares versions as strings. This holds for the same digit widths, but "6.10.0"
            // would sort below "6.7.0".
            if (AppExiter.gameCenterVersion().compareTo("6.7.0") >= 0) {
                ScreenshotTipsLoader.load(new ShareResultCallback(this));
            } else {
                (new ShareLauncher()).launch(activity);
            }
        } else {
            // OK is reported before the QQ or WeChat activity is started, so a failure to launch
            // is not passed on.
            dialog.callback.onResult(AlResult.OK);
            Uri shareUri = Uri.fromFile(new File(dialog.videoModel.videoPath));
            if (DeviceInfo.sdkInt >= Build.VERSION_CODES.N) {
                final String authority = dialog.getOwnerActivity().getApplicationInfo().packageName
                        + "." + AppContext.getConfig().authorityName + ".FileProvider";
                shareUri = FileProvider.getUriForFile(dialog.getOwnerActivity(), authority,
                        new File(dialog.videoModel.videoPath));
            }
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, shareUri);
            intent.setType("video/*");
            intent.setComponent(new ComponentName(packageName, className));
            AccountProvider.instance().getActivity().startActivity(intent);
        }
    }
}
