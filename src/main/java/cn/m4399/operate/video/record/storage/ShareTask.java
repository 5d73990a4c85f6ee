/*
 * Runs the delayed share step posted by the publish dialog. When the dialog asked storage for a
 * record, the record is reloaded by path first, and the task stops if there is still none. For the
 * game-store package, a store at version 6.7.0 or later gets the tips load and ShareResultCallback
 * does the rest; an older store is only launched. Any other package gets an explicit ACTION_SEND
 * of the video to the named activity, with success reported before the intent is started.
 */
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
        // shareRequested is never cleared, so every later task on this dialog reloads the record
        // too.
        if (dialog.shareRequested) {
            dialog.videoModel = PublishDialog.getRecordContainer().recordStorage.findVideo(PublishDialog.videoPath);
        }
        // Null when storage has not produced the record yet; the click then ends here with no
        // callback, and another click posts a new task.
        if (dialog.videoModel == null) {
            return;
        }
        if (packageName.equals("com.m4399.gamecenter")) {
            if (versionAtLeast(AppExiter.gameCenterVersion(), "6.7.0")) {
                ScreenshotTipsLoader.load(new ShareResultCallback(this));
            } else {
                (new ShareLauncher()).launch(activity);
            }
        } else {
            // OK is reported before the intent starts, so the wrapper in share() moves the record
            // whether or not the send later goes through.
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
            // The send intent is started from AccountProvider's activity, not from the dialog's
            // owner.
            AccountProvider.instance().getActivity().startActivity(intent);
        }
    }

    /**
     * Compares dotted versions number by number, so "6.10.0" is newer than "6.7.0". A missing or
     * non-numeric part counts as 0, so "" (the app is not installed) is older than any version.
     */
    static boolean versionAtLeast(String version, String min) {
        String[] parts = version.split("\\.");
        String[] minParts = min.split("\\.");
        // For example, "6.10.0" against "6.8.0" ties on 6 and then returns true because 10 > 8.
        // "6.7" against "6.7.0" reads the missing third part as 0, matches on every part and
        // returns true.
        for (int i = 0; i < Math.max(parts.length, minParts.length); i++) {
            int part = versionPart(parts, i);
            int minPart = versionPart(minParts, i);
            if (part != minPart) {
                return part > minPart;
            }
        }
        return true;
    }

    private static int versionPart(String[] parts, int index) {
        // The regex removes the first non-digit and everything after it, so "0-beta" gives 0,
        // "12rc" gives 12 and "beta" gives 0.
        String digits = index < parts.length ? parts[index].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
