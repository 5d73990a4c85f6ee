/*
 * Drives the video editor page through playback, trimming, publishing, leaving, its one-time tips
 * and a library that fails to load. openEditor builds a recording in a fresh VideoStorage, starts
 * the page, fakes the video surface and returns the library's retry dialog. Most tests end by
 * closing that dialog, which finishes the editor. The page controller and trim bar set by
 * openEditor are shared by the helpers, so find, player and drag need openEditor to have run
 * first.
 */
package cn.m4399.operate.video.edit.ui;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import cn.m4399.operate.Prefs;
import cn.m4399.operate.SdkTestCase;
import cn.m4399.operate.VideoPageLauncher;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.video.record.storage.VideoModel;
import cn.m4399.operate.video.record.storage.VideoStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The video editor, opened on a 10 s recording as the pill's "view" opens it.
 */
public class VideoEditorTest extends SdkTestCase {
    /**
     * Recreated by emptyStorage before every test; openEditor writes its recording here.
     */
    private VideoStorage storage;
    private ActivityController<OperateActivity> page;
    /**
     * The editor's trim bar, looked up by openEditor after the page has settled.
     */
    private VideoEditSeekBarView bar;

    @Before
    public void emptyStorage() {
        storage = freshVideoStorage();
    }

    /**
     * Advances the main looper's clock by the given time and runs the tasks that fall due, so
     * posted and delayed UI work happens.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * @return the library's retry dialog, which stands over the editor while its load is refused
     */
    private Dialog openEditor() throws IOException {
        // Taken before the page opens and handed to awaitDialog, so the retry dialog can be told
        // apart from a dialog shown earlier.
        Dialog before = ShadowDialog.getLatestDialog();
        File dir = new File(storage.ensureVideoDir());
        final String path = new File(dir, "game.mp4").getPath();
        FileOutputStream out = new FileOutputStream(path);
        // 4096 bytes of zeros; the publish test compares the album copy against this size.
        out.write(new byte[4096]);
        out.close();
        // The 10000 ms duration is what the time text reads as 00:10 and what the trim bar's end
        // time starts at.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        // The player reports the same 10000 ms length, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Gives the video folder block counts with free blocks, so space checks made through
        // StatFs on it find room.
        ShadowStatFs.registerStats(dir, 1_000_000, 100_000, 100_000);
        // The row appears asynchronously, so the wait below polls until findVideo returns it
        // before the launcher is given it.
        storage.generateThumbnail(path, VideoModel.TYPE_DRAFT);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return storage.findVideo(path) != null;
            }
        });
        VideoPageLauncher.open(activity, storage.listDrafts(), storage.findVideo(path));
        page = startedPage(activity);
        // The device makes the video's surface; Robolectric's is made here.
        SurfaceHolder holder = shadowOf((SurfaceView) find("m4399_ope_id_sv_video")).getFakeSurfaceHolder();
        // Each registered callback is told the surface exists, as the device would tell them once
        // its surface is ready.
        for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Lets the editor finish its start-up work before the bar is looked up and the dialog is
        // awaited.
        idle(500);
        bar = (VideoEditSeekBarView) find("m4399_ope_id_sb_seek_bar");
        return awaitDialog(before);
    }

    private View find(String idName) {
        View view = page.get().findViewById(ResUtil.id(idName));
        assertNotNull(idName, view);
        return view;
    }

    private MediaPlayer player() {
        // Reads the private mediaPlayer field of the page's first fragment by reflection, so the
        // editor fragment has to be the first one.
        return ReflectionHelpers.getField(page.get().getFragmentManager().getFragments().get(0), "mediaPlayer");
    }

    /**
     * Drags a trim bar handle sideways by the given pixels, as a finger does.
     */
    private void drag(String handle, float dx) {
        View view = find(handle);
        long now = SystemClock.uptimeMillis();
        // The three events share one timestamp and move only along x, from 100 to 100 + dx, so the
        // drag is purely horizontal.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100 + dx, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100 + dx, 10, 0));
        // Lets the handle's follow-up work, such as pausing and seeking, run before the test
        // checks it.
        idle(600);
    }

    @Test
    public void editorPlaysTheRecordingAndTrimsIt() throws IOException {
        // The library's load is refused here: its retry dialog stands over the editor meanwhile.
        Dialog retry = openEditor();
        assertTrue(retry.isShowing());
        // The time text shows position over length as mm:ss, starting at 00:00 out of 00:10.
        assertEquals("00:00/00:10", ((TextView) find("m4399_ope_id_tv_time_text")).getText().toString());
        assertEquals(0, bar.getStartTime());
        assertEquals(10000, bar.getEndTime());

        // Tapping the video area toggles playback: the play button hides while playing and shows
        // again once paused.
        find("m4399_ope_id_fl_video").performClick();
        assertTrue(player().isPlaying());
        assertEquals(View.INVISIBLE, find("m4399_ope_id_ibtn_play").getVisibility());
        find("m4399_ope_id_fl_video").performClick();
        assertFalse(player().isPlaying());
        assertEquals(View.VISIBLE, find("m4399_ope_id_ibtn_play").getVisibility());

        // Moving the end handle pauses and shows the frame at the marker, which follows the handle.
        find("m4399_ope_id_fl_video").performClick();
        // A 144 px drag to the left is enough to pull the end below 10000 ms.
        drag("m4399_ope_id_fl_slider_end", -144);
        assertFalse(player().isPlaying());
        assertTrue(bar.isEndTrimmed());
        assertEquals(bar.getEndTime(), bar.getCurrentTime());
        assertEquals(bar.getEndTime(), player().getCurrentPosition());

        // Closing the retry dialog ends the load with a failure, which closes the editor.
        click(retry, "m4399_id_btn_dialog_negative");
        idle(100);
        assertTrue(page.get().isFinishing());
    }

    /**
     * Closes the library's retry dialog, which ends its load with a failure.
     */
    private void refuseLibrary(Dialog retry) {
        click(retry, "m4399_id_btn_dialog_negative");
        idle(100);
    }

    @Test
    public void publishSavesTheVideoOrWaitsForTheLibraryToClipIt() throws IOException {
        Dialog retry = openEditor();
        drag("m4399_ope_id_fl_slider_end", -144);

        // A trimmed video waits for the library before its clip; the library is refused here, so no
        // clip is made and the editor closes.
        find("m4399_ope_id_btn_publish").performClick();
        idle(100);
        // No other dialog opened over the retry dialog, and the editor stays open while the
        // library is pending.
        assertSame(retry, ShadowDialog.getLatestDialog());
        assertFalse(page.get().isFinishing());
        refuseLibrary(retry);
        // Refusing the library ends the publish without any new dialog.
        assertSame(retry, ShadowDialog.getLatestDialog());
        assertTrue(page.get().isFinishing());

        // An untrimmed video goes to the album as it is; the editor closes once the load settled.
        retry = openEditor();
        find("m4399_ope_id_btn_publish").performClick();
        final ContentResolver resolver = activity.getContentResolver();
        // The untrimmed save shows up in MediaStore; the poll looks for a row named game.mp4 whose
        // content stream holds the 4096 bytes written by openEditor.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Cursor album = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Video.Media._ID},
                        MediaStore.Video.Media.DISPLAY_NAME + "=?", new String[]{"game.mp4"}, null);
                // A null resource is allowed in try-with-resources and is not closed, so a missing
                // row yields false without an exception.
                try (InputStream copy = album.moveToFirst() ? resolver.openInputStream(ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, album.getLong(0))) : null) {
                    return copy != null && copy.available() == 4096;
                } catch (Exception e) {
                    // A copy that cannot be read yet counts as not there, and the poll tries
                    // again.
                    return false;
                } finally {
                    // The cursor is closed on every poll, whether or not a row matched.
                    album.close();
                }
            }
        });
        refuseLibrary(retry);
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void leavingAsksOnlyForATrimmedVideo() throws IOException {
        Dialog retry = openEditor();
        // Leaving an untrimmed video asks nothing, so the editor closes once the library is
        // refused.
        page.get().onBackPressed();
        refuseLibrary(retry);
        assertTrue(page.get().isFinishing());

        retry = openEditor();
        drag("m4399_ope_id_fl_slider_start", 144);
        page.get().onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        // The exit prompt's close button only dismisses the prompt; the editor stays open.
        click(exit, "m4399_ope_id_ib_close");
        assertFalse(exit.isShowing());
        assertFalse(page.get().isFinishing());

        // Saving the clip waits for the library, which is refused here: the editor closes unsaved.
        page.get().onBackPressed();
        click(ShadowDialog.getLatestDialog(), "m4399_id_btn_dialog_positive");
        idle(100);
        assertFalse(page.get().isFinishing());
        refuseLibrary(retry);
        assertTrue(page.get().isFinishing());

        retry = openEditor();
        drag("m4399_ope_id_fl_slider_start", 144);
        page.get().onBackPressed();
        // The negative button leaves without saving the clip; the editor then finishes once the
        // load is refused.
        click(ShadowDialog.getLatestDialog(), "m4399_id_btn_dialog_negative");
        refuseLibrary(retry);
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void aLibraryThatFailsAtOnceClosesTheEditor() {
        // The loader supports no such ABI, so its load fails while the editor opens.
        String abi = Build.CPU_ABI;
        // Build.CPU_ABI is a static field, so it is swapped by reflection and restored in finally
        // to keep the real value for later tests.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "mips");
        try {
            // No drafts list and no recording on disk are needed, because the load fails while the
            // page opens.
            VideoPageLauncher.open(activity, null, new VideoModel("game.mp4", null, 10000, VideoModel.TYPE_DRAFT, "u"));
            page = startedPage(activity);
            assertTrue(page.get().isFinishing());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", abi);
        }
    }

    @Test
    public void editTipsShowUntilOkayed() throws IOException {
        openEditor();
        // The tips appear some time after opening, so the test polls for them instead of checking
        // once.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find("m4399_ope_id_fl_tips").getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("拖动两端的滑块选取片段，点击发布保存到相册",
                ((TextView) find("m4399_ope_id_tv_tips_text")).getText().toString());
        find("m4399_ope_id_btn_tips_ok").performClick();
        assertEquals(View.GONE, find("m4399_ope_id_fl_tips").getVisibility());
        // Okaying stores a flag under TIPS_OKAYED_KEY, which the next opening reads.
        assertTrue(Prefs.getBoolean(VideoEditFragment.TIPS_OKAYED_KEY, false));

        page.get().finish();
        openEditor();
        // After the page settles the tips stay hidden, because the flag is already set.
        settle();
        assertEquals(View.GONE, find("m4399_ope_id_fl_tips").getVisibility());
    }

    @Test
    public void trimBarKeepsOneSecondBetweenTheHandles() throws IOException {
        openEditor();
        // One pixel of the 10 s strip, the trim bar's step.
        float pixel = 10000f / find("m4399_ope_id_sbsv_snapshot").getWidth();
        // A drag far past the start stops with the handles 1 s apart instead of crossing.
        drag("m4399_ope_id_fl_slider_end", -1000);
        // The pixel step is the tolerance: a strip 1000 px wide allows 10 ms either way.
        assertEquals(1000, bar.getEndTime() - bar.getStartTime(), pixel);
        // Dragging the end back restores 10000 ms, then the start handle is pushed right until it
        // stops 1 s before the end.
        drag("m4399_ope_id_fl_slider_end", 1000);
        drag("m4399_ope_id_fl_slider_start", 1000);
        assertEquals(1000, bar.getEndTime() - bar.getStartTime(), pixel);
        assertEquals(10000, bar.getEndTime());
    }
}
