/*
 * Tests the storage check by faking free space on the activity's files directory through
 * Robolectric's StatFs shadow. With enough room, the check reports OK at once. With too little, it
 * reports BAD and shows a dialog whose positive button opens the storage settings. That dialog
 * closes on a later resume only after free space has grown.
 */
package cn.m4399.operate;

import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StorageCheckerTest extends SdkTestCase {
    private final AlResult<?>[] result = new AlResult<?>[1];
    private final ResultCallback<Void> callback = new ResultCallback<Void>() {
        @Override
        public void onResult(AlResult<Void> r) {
            result[0] = r;
        }
    };

    /**
     * Registers stats counted in 4096-byte blocks, with free and available counts equal. For
     * example, 60,000,000 bytes becomes 14648 blocks after integer division.
     */
    private String freeSpace(long bytes) {
        String path = activity.getFilesDir().getAbsolutePath();
        ShadowStatFs.registerStats(path, 1_000_000, (int) (bytes / 4096), (int) (bytes / 4096));
        return path;
    }

    @Test
    public void roomEnoughPassesAtOnce() {
        String path = freeSpace(60_000_000L);
        assertTrue(new StorageChecker().hasEnoughSpace(path));
        new StorageChecker().checkSpace(activity, path, callback);
        assertSame(AlResult.OK, result[0]);
    }

    @Test
    public void fullStorageShowsADialogThatClosesOnceThereIsRoom() {
        String path = freeSpace(10_000_000L);
        Dialog previous = ShadowDialog.getLatestDialog();
        new StorageChecker().checkSpace(activity, path, callback);
        // The callback receives BAD at once, before the dialog is handled.
        assertSame(AlResult.BAD, result[0]);
        Dialog dialog = awaitDialog(previous);

        click(dialog, "m4399_id_btn_dialog_positive");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_INTERNAL_STORAGE_SETTINGS, settings.getAction());
        // Opening the settings leaves the dialog up, so the check can run again when the user
        // returns.
        assertTrue(dialog.isShowing());

        controller.pause().resume();
        // A resume while storage is still full keeps the dialog showing.
        assertTrue("still full", dialog.isShowing());
        freeSpace(60_000_000L);
        // After space is freed, the next resume checks again and dismisses the dialog.
        controller.pause().resume();
        assertFalse(dialog.isShowing());
    }
}
