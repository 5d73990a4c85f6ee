/*
 * Checks free space on the file system holding a path and, when it is short, shows a dialog
 * leading to the system storage settings. hasEnoughSpace compares the bytes StatFs reports as
 * available with a threshold, 50,000,000 by default; checkSpace reports the outcome to a callback
 * and schedules the dialog on the main thread. The dialog is a StorageDialog given this checker
 * and the path.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.IntentLauncher;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * A checker for checking space in specific directory.
 */
public class StorageChecker {
    /**
     * Default threshold in decimal units, 50 times BYTES_PER_MB.
     */
    public static final long MIN_FREE_SPACE = 50_000_000L;

    public static final long BYTES_PER_MB = 1_000_000L;

    private final long minFreeBytes;

    public StorageChecker() {
        this(MIN_FREE_SPACE);
    }

    public StorageChecker(long minFreeBytes) {
        this.minFreeBytes = minFreeBytes;
    }

    public boolean hasEnoughSpace(@NonNull String path) {
        try {
            StatFs statFs = new StatFs(path);

            long availableBytes;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Available bytes are block size times available blocks, e.g. 4096 × 12,000 =
                // 49,152,000, just under the default 50,000,000, so the check fails.
                availableBytes = statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
            } else {
                // @noinspection deprecation
                availableBytes = (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
            }

            return availableBytes >= minFreeBytes;
        } catch (Throwable e) {
            Logger.error(e);
            // Any failure, such as an unreadable path, counts as enough space so the caller is not
            // held up.
            return true;
        }
    }

    /**
     * Check space, and show a tip if space not enough.
     *
     * @param checkCallback Call with {@link AlResult#OK} if check passed,
     *                      otherwise {@link AlResult#BAD};
     */
    public void checkSpace(
            @NonNull final Activity activity, @NonNull final String path,
            @NonNull ResultCallback<Void> checkCallback) {
        if (hasEnoughSpace(path)) {
            checkCallback.onResult(AlResult.OK);
        } else {
            // The dialog is posted to the main looper, so checkSpace may be called off the UI
            // thread; BAD reaches the callback before the dialog appears.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showInsufficientDialog(activity, path);
                }
            });
            checkCallback.onResult(AlResult.BAD);
        }
    }

    /**
     * Show a dialog to let user clean up some space at the specific path.
     *
     * @param path the path to the directory.
     */
    private void showInsufficientDialog(@NonNull final Activity activity, @NonNull String path) {
        AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                .setWidth(ResUtil.dimen("m4399_dialog_width_medium"))
                .setContentLayout(ResUtil.layout("m4399_ope_insufficient_storage_space_dialog"))
                .setCancelable(false)
                .setPositiveButton(ResUtil.string("m4399_ope_video_clean_space"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Go to system storage settings.
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_INTERNAL_STORAGE_SETTINGS);
                        // Opens the internal storage settings through IntentLauncher.
                        IntentLauncher.start(activity, intent);
                    }
                });

        // DialogLifecycleCallback reads this dialog's activity, checker and path to recheck space
        // when that activity resumes, dismissing the dialog once the check passes.
        new StorageDialog(this, activity, builder, activity, path).show();
    }
}
