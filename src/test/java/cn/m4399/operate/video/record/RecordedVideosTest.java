/*
 * Checks how VideoStorage keeps recordings by type, how the My videos and Drafts pages list and
 * delete them, and how the share dialog hands a video to other apps. record writes a small file
 * with fake metadata and waits for its row; openMyVideos starts the page and lets it load. share
 * opens the publish dialog and appends each callback result to shared, pick taps a channel in that
 * dialog, and install fakes an installed app with a version. Storage is recreated before each
 * test.
 */
package cn.m4399.operate.video.record;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import cn.m4399.operate.SdkTestCase;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.DateUtil;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.video.record.container.RecordController;
import cn.m4399.operate.video.record.storage.VideoModel;
import cn.m4399.operate.video.record.storage.VideoStorage;
import cn.m4399.operate.video.record.videolist.DraftsFragment;
import cn.m4399.operate.video.record.videolist.MyVideoFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecordedVideosTest extends SdkTestCase {
    /**
     * Prefix of the content URIs the FileProvider gives files in the video folder; the expected
     * stream and thumbnail URIs are built from it.
     */
    private static final String FILES = "content://cn.m4399.operate.operate.FileProvider/op_video/";
    private VideoStorage storage;
    /**
     * Results the share callback received, in arrival order; tests wait on its size and inspect
     * its entries.
     */
    private final List<AlResult<Void>> shared = new ArrayList<>();

    @Before
    public void emptyStorage() {
        storage = freshVideoStorage();
    }

    /**
     * A recording of the given length in the video folder, and its row of the given type.
     */
    private String record(String name, long durationMs, int type) throws IOException {
        // Named name.mp4 in the storage's video folder; its thumbnail is named after it, as
        // whole-thumbnail.jpg below shows.
        final String path = new File(storage.ensureVideoDir(), name + ".mp4").getPath();
        FileOutputStream out = new FileOutputStream(path);
        out.write(new byte[1024]);
        out.close();
        // The duration goes in as text in milliseconds, the form MediaMetadataRetriever reports it
        // in.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addFrame(path, 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // The row is written asynchronously, so the wait polls until findVideo returns it.
        storage.generateThumbnail(path, type);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return storage.findVideo(path) != null;
            }
        });
        return path;
    }

    /**
     * File names only, so the expected strings do not depend on where the folder is.
     */
    private static List<String> paths(VideoModel[] videos) {
        List<String> paths = new ArrayList<>();
        for (VideoModel video : videos) {
            paths.add(new File(video.getVideoPath()).getName());
        }
        return paths;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static View find(Activity page, String idName) {
        View view = page.findViewById(ResUtil.id(idName));
        assertNotNull(idName, view);
        return view;
    }

    /**
     * Item file names in adapter order, which is the order the page shows them in.
     */
    private static List<String> listed(Activity page) {
        AbsListView list = (AbsListView) find(page, "m4399_record_id_video_list");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(new File(((VideoModel) list.getAdapter().getItem(i)).getVideoPath()).getName());
        }
        return names;
    }

    private static void tap(Activity page, int position) {
        AbsListView list = (AbsListView) find(page, "m4399_record_id_video_list");
        // The row view comes from the adapter so the click has a view; idling then runs the work
        // the click posted.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<OperateActivity> openMyVideos() {
        AbsActivity.launcher(activity, OperateActivity.class).fragment(MyVideoFragment.class).start();
        ActivityController<OperateActivity> page = startedPage(activity);
        // Gives the list time to load before a test reads it.
        idle(1000);
        return page;
    }

    private Dialog share(String path) {
        RecordController.getInstance().showPublishDialog(activity, path, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                shared.add(result);
            }
        });
        return awaitDialog(null);
    }

    private static void pick(Dialog dialog, int channel) {
        GridView channels = (GridView) view(dialog, "m4399_ope_share_gv_channel");
        // Channel is a grid position; the tests use 0 for com.m4399.gamecenter and 1 for
        // com.tencent.mobileqq, and the idle lets delayed share steps run.
        channels.performItemClick(null, channel, channel);
        idle(600);
    }

    private void install(String packageName, String version) {
        // A package record carrying the given version; calling it again for the same package moves
        // it to the new version, as the old store test does.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void storageKeepsRecordsByTypeWithTheirThumbnails() throws IOException {
        String draft = record("draft", 42000, VideoModel.TYPE_DRAFT);
        String whole = record("whole", 42000, VideoModel.TYPE_PUBLISHED);
        String clip = record("clip", 42000, VideoModel.TYPE_CLIP);

        // Full recordings are drafts; untrimmed and clipped saves are published, a clip with the
        // chosen length.
        assertEquals(paths(storage.listDrafts()).toString(), "[draft.mp4]", paths(storage.listDrafts()).toString());
        assertEquals("[clip.mp4, whole.mp4]", paths(storage.listPublished()).toString());
        assertEquals(30000, storage.findVideo(clip).getDuration());
        assertEquals(42000, storage.findVideo(whole).getDuration());
        // 42000 ms formats as minutes and seconds, 00:42.
        assertEquals("00:42", storage.formatDuration(storage.findVideo(whole).getDuration()));
        // The latest video is the row written last, here the clip recorded last.
        assertEquals(clip, storage.getLatestVideo().getVideoPath());
        String thumbnail = storage.findVideo(whole).getThumbnail();
        assertTrue(thumbnail, thumbnail.endsWith("whole-thumbnail.jpg") && new File(thumbnail).exists());

        // Touching a draft publishes it as the newest record.
        storage.moveToPublished(draft);
        assertEquals("[]", paths(storage.listDrafts()).toString());
        // The moved draft leaves the drafts and becomes the latest video, though it was recorded
        // first.
        assertEquals(draft, storage.getLatestVideo().getVideoPath());

        // Deleting removes the row, the video file and its thumbnail file together.
        storage.deleteVideo(storage.findVideo(whole));
        assertNull(storage.findVideo(whole));
        assertFalse(new File(whole).exists() || new File(thumbnail).exists());
    }

    @Test
    public void myVideosListsThePublishedAndDeletesInEditMode() throws IOException {
        record("first", 5000, VideoModel.TYPE_PUBLISHED);
        String second = record("second", 5000, VideoModel.TYPE_PUBLISHED);
        record("draft", 5000, VideoModel.TYPE_DRAFT);
        ActivityController<OperateActivity> controller = openMyVideos();
        Activity page = controller.get();

        // Published videos are listed newest first, and the draft is left out.
        assertEquals("[second.mp4, first.mp4]", listed(page).toString());
        assertEquals("我的视频", ((TextView) find(page, "m4399_id_nav_title")).getText().toString());
        View drafts = find(page, "m4399_record_id_nav_tv_drafts");
        // Activated here marks that an unseen draft exists; opening the drafts page later clears
        // it.
        assertTrue("a new draft is marked", drafts.isActivated());
        assertTrue(find(page, "m4399_record_id_nav_tv_edit").isActivated());

        // Edit mode hides the drafts tab and shows the delete button.
        find(page, "m4399_record_id_nav_tv_edit").performClick();
        assertEquals(View.GONE, drafts.getVisibility());
        assertEquals(View.VISIBLE, find(page, "m4399_record_id_btn_delete").getVisibility());
        // Position 0 is second.mp4, the newest; tapping it in edit mode selects it for deletion.
        tap(page, 0);
        find(page, "m4399_record_id_btn_delete").performClick();
        // Deleting drops the row from the list and the storage and removes the file.
        assertEquals("[first.mp4]", listed(page).toString());
        assertNull(storage.findVideo(second));
        assertFalse(new File(second).exists());

        // Back leaves edit mode, then the page.
        page.onBackPressed();
        assertEquals(View.GONE, find(page, "m4399_record_id_btn_delete").getVisibility());
        assertEquals(View.VISIBLE, drafts.getVisibility());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void draftsPageListsTheDraftsAndMarksThemSeen() throws IOException {
        record("published", 5000, VideoModel.TYPE_PUBLISHED);
        String older = record("older", 5000, VideoModel.TYPE_DRAFT);
        record("newer", 5000, VideoModel.TYPE_DRAFT);
        Activity page = openMyVideos().get();

        // The drafts tab switches the same page to the drafts list and changes its title.
        find(page, "m4399_record_id_nav_tv_drafts").performClick();
        idle(100);
        assertEquals("草稿箱", ((TextView) find(page, "m4399_id_nav_title")).getText().toString());
        // Drafts are listed newest first, and the published video is not among them.
        assertEquals("[newer.mp4, older.mp4]", listed(page).toString());
        AbsListView list = (AbsListView) find(page, "m4399_record_id_video_list");
        // Each draft row shows its last update time as yyyy-MM-dd HH:mm:ss; the last row hides its
        // divider while the first row shows it.
        View last = list.getAdapter().getView(1, null, list);
        assertEquals(DateUtil.format(storage.findVideo(older).getUpdatedAt(), "yyyy-MM-dd HH:mm:ss"),
                ((TextView) last.findViewById(ResUtil.id("m4399_record_drafts_item_edit_time"))).getText().toString());
        assertEquals(View.GONE, last.findViewById(ResUtil.id("m4399_id_divider")).getVisibility());
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list)
                .findViewById(ResUtil.id("m4399_id_divider")).getVisibility());

        // In edit mode the nav back button first leaves edit mode and stays on the drafts page.
        find(page, "m4399_record_id_nav_tv_edit").performClick();
        assertEquals(View.VISIBLE, find(page, "m4399_record_id_btn_delete").getVisibility());
        find(page, "m4399_id_nav_back").performClick();
        assertEquals(View.GONE, find(page, "m4399_record_id_btn_delete").getVisibility());

        // Back again returns to My videos, where the drafts are no longer new.
        find(page, "m4399_id_nav_back").performClick();
        idle(1000);
        assertEquals("[published.mp4]", listed(page).toString());
        assertFalse(find(page, "m4399_record_id_nav_tv_drafts").isActivated());
    }

    @Test
    public void sharingHandsTheVideoToTheAppThroughTheFileProvider() throws IOException {
        // Faked installs, so the channels find their apps; the last test shows what happens
        // without them.
        install("com.tencent.mobileqq", "8.0");
        // 6.10.0 is newer than 6.8.0, which content URIs need, though it sorts below as text.
        install("com.m4399.gamecenter", "6.10.0");
        String published = record("published", 42000, VideoModel.TYPE_PUBLISHED);
        String draft = record("draft", 42000, VideoModel.TYPE_DRAFT);

        Dialog dialog = share(published);
        pick(dialog, 1);
        // This share reports OK during the pick itself, with no further wait.
        assertEquals(AlResult.OK, shared.get(0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        // The video goes to a named activity of the package as an ACTION_SEND, with its
        // FileProvider URI as the stream.
        assertEquals("com.tencent.mobileqq.activity.JumpActivity", intent.getComponent().getClassName());
        assertEquals(Uri.parse(FILES + "published.mp4"), intent.getParcelableExtra(Intent.EXTRA_STREAM));

        // The game store gets the video once the share tips allow it; a shared draft is published.
        dialog = share(draft);
        pick(dialog, 0);
        // The store share completes later than the other one, so the test waits for the second
        // result.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shared.size() == 2;
            }
        });
        assertTrue(shared.get(1).success());
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.m4399.gamecenter", intent.getPackage());
        assertEquals(Uri.parse(FILES + "draft.mp4"), intent.getParcelableExtra(Intent.EXTRA_STREAM));
        // The thumbnail goes along as its own FileProvider URI, and the duration in whole seconds:
        // 42000 ms gives 42.
        assertEquals(Uri.parse(FILES + "draft-thumbnail.jpg"), intent.getParcelableExtra("thumbnail"));
        assertEquals(42, intent.getIntExtra("duration", 0));
        // Sharing the draft moved it to the published list, ahead of the older published video.
        assertEquals("[draft.mp4, published.mp4]", paths(storage.listPublished()).toString());
    }

    @Test
    public void anOldGameStoreIsOpenedAndAShortVideoOnlyTipped() throws IOException {
        // Below 6.8.0 the store cannot take content URIs, so it is only opened.
        install("com.m4399.gamecenter", "6.7.10");
        String video = record("video", 42000, VideoModel.TYPE_PUBLISHED);
        pick(share(video), 0);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // With the old store the intent is not a send but one whose data names the store's
        // package.
        assertFalse(Intent.ACTION_SEND.equals(intent.getAction()));
        assertTrue(String.valueOf(intent.getData()), String.valueOf(intent.getData()).contains("com.m4399.gamecenter"));

        // At 6.8.0 the store can take content URIs, so what stops the next share is its 6000 ms
        // length, under the 10 s the toast asks for.
        install("com.m4399.gamecenter", "6.8.0");
        String brief = record("brief", 6000, VideoModel.TYPE_PUBLISHED);
        pick(share(brief), 0);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast("视频太短了，录满10秒再来分享吧");
            }
        });
        // No activity is started for the short video, and neither store share reported a result to
        // the callback.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(shared.isEmpty());
    }

    @Test
    public void aMissingAppIsToldAndNothingShared() throws IOException {
        Dialog dialog = share(record("video", 42000, VideoModel.TYPE_PUBLISHED));
        // Without the apps installed, each channel only shows a toast naming the app to install.
        pick(dialog, 1);
        assertEquals("请先安装QQ", ShadowToast.getTextOfLatestToast());
        pick(dialog, 2);
        assertEquals("请先安装微信", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Closing the dialog reports BAD to the callback and dismisses the dialog.
        click(dialog, "m4399_ope_share_iv_close");
        assertEquals(AlResult.BAD, shared.get(0));
        assertFalse(dialog.isShowing());
    }
}
