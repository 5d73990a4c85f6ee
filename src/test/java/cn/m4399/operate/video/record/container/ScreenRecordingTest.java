/*
 * Robolectric tests that drive screen recording through the RecordController instance, a
 * RecordService built on demand from the service intents the program sends, and a VideoStorage
 * whose rows and files are checked afterwards. Before each test the controller is reset to idle,
 * the video folder reports free space, RECORD_AUDIO is granted and one AVC surface encoder is
 * registered. Helpers act as the system: answerCapture answers the permission page with a proxy
 * projection token, runService delivers queued starts and stops, and idle steps the main looper
 * with the clock. Tests then find the pill and tip among the game's window-manager views, tap or
 * drag them, and check dialogs, toasts, recorder settings, stats requests to the stub server and
 * stored rows. recorder() is only valid after record() has reached runService, since that is what
 * sets the service field.
 */
package cn.m4399.operate.video.record.container;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import cn.m4399.operate.SdkTestCase;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.video.record.storage.VideoModel;
import cn.m4399.operate.video.record.storage.VideoStorage;
import cn.m4399.operate.video.record.sus.SuspensionManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Screen recording: the record menu, a recording run, the floating pill and clip-mode saving.
 */
public class ScreenRecordingTest extends SdkTestCase {
    /**
     * The controller from getInstance; its state field is written straight to idle in setup, so a
     * state left by an earlier test cannot block the next run.
     */
    private RecordController recording;
    private VideoStorage storage;
    /**
     * Null until runService sees a started-service intent, and set back to null whenever the
     * service stops itself or a stop request is seen.
     */
    private ServiceController<RecordService> service;

    @Before
    public void idleRecording() {
        storage = freshVideoStorage();
        recording = RecordController.getInstance();
        // Written directly rather than through a controller call, so no stop or save runs for
        // whatever state was left behind.
        recording.state = RecordController.STATE_IDLE;
        // Hides any pill still showing, so window("pill") starts each test from none.
        SuspensionManager.getInstance().hide();
        // 100,000 total blocks with 50,000 free and available: enough for the space check before
        // the menu, which the menu test defeats by registering only 100 free.
        ShadowStatFs.registerStats(storage.ensureVideoDir(), 100_000, 50_000, 50_000);
        // With the permission granted, a run with voice on records from MIC, as the first test
        // asserts.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The device's H.264 encoder.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1088);
        format.setString("size-range", "16x16-1920x1088");
        format.setString("frame-rate-range", "1-60");
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel42;
        // Registers an encoder with surface input, High profile at level 4.2 and sizes up to
        // 1920x1088, for code that queries the codec list when setting up the recorder.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level})
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
    }

    /**
     * Runs the main looper's tasks one at a time, the clock going on a millisecond a task (the
     * pill's snap posts itself until its scroller ends).
     */
    private static void idle(long millis) {
        // Each pass runs one due task and then adds 1 ms, so a task that reposts itself with no
        // delay still ends the loop: idle(500) from uptime 1000 runs at most about 500 such tasks
        // before uptime passes 1500.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + millis;
        long next;
        // A next time of 0 means the queue is empty; tasks scheduled after end stay queued for a
        // later idle.
        while ((next = looper.getNextScheduledTaskTime().toMillis()) != 0 && next <= end) {
            looper.runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        }
        // Moves the clock the rest of the way to end; clamped at zero because the 1 ms steps can
        // leave the clock just past end.
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, end - SystemClock.uptimeMillis())));
    }

    /**
     * Answers the permission page that the run opened as the system does: a grant holds a
     * projection token.
     */
    private void answerCapture(boolean granted) {
        ActivityController<OperateActivity> page = startedPage(activity);
        final Binder token = new Binder();
        // Binder.attachInterface makes queryLocalInterface with this descriptor return the proxy;
        // the proxy answers any method returning IBinder with the token itself, boolean with true,
        // int with 0 and anything else with null.
        token.attachInterface((IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class[]{IMediaProjection.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        Class<?> type = method.getReturnType();
                        return type == IBinder.class ? token : type == boolean.class ? Boolean.TRUE : type == int.class ? 0 : null;
                    }
                }), "android.media.projection.IMediaProjection");
        Bundle grant = new Bundle();
        // The extra under which the platform's projection manager reads the projection binder from
        // a result's data.
        grant.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        // Answers the very intent the page started for result; a refusal delivers RESULT_CANCELED
        // with null data.
        Intent request = shadowOf(page.get()).getNextStartedActivityForResult().intent;
        shadowOf(page.get()).receiveResult(request, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                granted ? new Intent().putExtras(grant) : null);
        // Pops the activity the page started after the answer so a later startedPageName does not
        // read it; the page must be finishing by then.
        shadowOf(page.get()).getNextStartedActivity();
        assertTrue(page.get().isFinishing());
    }

    /**
     * Hands the service the starts and stops that the program sent, as the system would.
     */
    private void runService() {
        Application app = activity.getApplication();
        Intent intent;
        // Drains every queued start: the first builds and creates the service, each is then
        // delivered with flags 0 and start id 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(RecordService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
            // A service that called stopSelf is destroyed and dropped, so the next start builds a
            // fresh one.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
        // Only one queued stopService request is consumed per call, and only while a service
        // exists.
        if (shadowOf(app).getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
    }

    private ShadowMediaRecorder recorder() {
        // The service's inner recorder field is null once a clip-mode stop has finished the file,
        // so this is only called while recording.
        return shadowOf(service.get().recorder.recorder);
    }

    /**
     * A run, from the permission page to the service recording. A clip-mode recording starts
     * the way the banner restarts one: the library load that starts the first one fails here.
     */
    private void record(boolean clip) {
        // Leaves the controller loading until the permission page is answered, as the assert after
        // answerCapture checks.
        recording.requestPermissionAndStart(activity, clip, true);
        answerCapture(true);
        assertEquals(RecordController.STATE_LOADING, recording.getState());
        // Clip mode sets the account provider's activity and calls startRecordService directly; a
        // normal run instead moves on when the game activity pauses and resumes.
        if (clip) {
            AccountProvider.getInstance().setActivity(activity);
            recording.startRecordService(activity);
        } else {
            controller.pause().resume();
        }
        // Half a second lets posted work such as showing the pill run before the service receives
        // its start.
        idle(500);
        runService();
    }

    /**
     * The pill or the tip, from the game's window manager.
     */
    private View window(String kind) {
        WindowManager wm = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
        // Returns the first view added to the activity's window manager that matches: the pill by
        // class simple name, the tip by containing the pop-up text id; null if none does.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (kind.equals("pill") ? view.getClass().getSimpleName().equals("SuspensionWindow")
                    : view.findViewById(ResUtil.id("m4399_record_fab_pop_content")) != null) {
                return view;
            }
        }
        return null;
    }

    private static WindowManager.LayoutParams at(View pill) {
        return (WindowManager.LayoutParams) pill.getLayoutParams();
    }

    private static void touch(View pill, int action, int x) {
        // The event sits 10 px below the pill's top from its layout params, with downTime and
        // eventTime 0 and no meta state.
        pill.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, at(pill).y + 10, 0));
    }

    /**
     * Taps the pill at x pixels from its left.
     */
    private void tap(int x) {
        View pill = window("pill");
        // Down and up at one point make a tap; the tests use 60 px for the right half and 10 px
        // for the left half.
        touch(pill, MotionEvent.ACTION_DOWN, at(pill).x + x);
        touch(pill, MotionEvent.ACTION_UP, at(pill).x + x);
        idle(200);
    }

    private String startedPageName() {
        // Pops the next started activity and reads its entry fragment name; with nothing started,
        // getNextStartedActivity returns null and this throws.
        return shadowOf(activity).getNextStartedActivity().getStringExtra("AbsActivity.KEY_ENTRY_FRAGMENT");
    }

    private static Dialog shown() {
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, String idName) {
        return ((TextView) view(dialog, idName)).getText().toString();
    }

    /**
     * Waits for the given stats events and returns the data that each was sent with.
     */
    private Map<String, String> stats(final String... events) {
        final Map<String, String> sent = new HashMap<>();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Keyed by event, so a repeated event keeps the data of its last request; the
                // condition holds once every named event has been seen.
                for (stubs.server.StubServer.Request request : server.requests("/8010/o.jpg")) {
                    sent.put(request.params.get("event"), request.params.get("data"));
                }
                return sent.keySet().containsAll(java.util.Arrays.asList(events));
            }
        });
        return sent;
    }

    /**
     * A menu item's label and prompt.
     */
    private static String item(Dialog menu, String idName) {
        View item = view(menu, idName);
        // Label and prompt joined by one space, as in "设置 30秒".
        return ((TextView) item.findViewById(ResUtil.id("m4399_record_id_menu_item_tv"))).getText() + " "
                + ((TextView) item.findViewById(ResUtil.id("m4399_record_id_menu_prompt"))).getText();
    }

    private void awaitRow(final String path) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until storage holds a row for the path, since saving finishes after the
                // service stops.
                return storage.findVideo(path) != null;
            }
        });
    }

    private void lasts(String path, long millis) {
        // Gives the retriever a duration and an 8x8 frame at time 0 for the path, so processing
        // can read the length and make a thumbnail: lasts(first, 42000) is what stats event 74
        // later reports as 42000.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        ShadowMediaMetadataRetriever.addFrame(path, 0, android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888));
    }

    @Test
    public void aRunRecordsIntoTheVideoFolderUntilThePillStopsIt() {
        record(false);
        assertEquals(RecordController.STATE_RECORDING, recording.getState());
        // While recording, the path storage gives equals the recorder's output path, so the test
        // names the file with it.
        String path = storage.createVideoFile(false);
        assertEquals(storage.ensureVideoDir(), new File(path).getParent());
        assertEquals(path, recorder().getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
        assertEquals(MediaRecorder.AudioSource.MIC, recorder().getAudioSource());
        // The recorder's video width is 720 under the encoder registered in setup.
        assertEquals(720, recorder().getVideoWidth());
        assertNotNull(window("pill"));
        assertNull("the tip is for clip mode", window("tip"));

        // The right half stops and saves the recording as a draft.
        lasts(path, 5000);
        tap(60);
        runService();
        Dialog saved = shown();
        assertTrue(text(saved, "m4399_id_tv_dialog_title").startsWith("已录制 00:0"));
        assertEquals(RecordController.STATE_IDLE, recording.getState());
        // Stats event 76 goes with the stop and carries a JSON duration.
        assertTrue(stats("76").get("76").startsWith("{\"duration\":"));
        awaitRow(path);
        assertEquals(path, storage.listDrafts()[0].getVideoPath());
        // The negative button of the saved dialog opens the video edit page.
        click(saved, "m4399_id_btn_dialog_negative");
        assertTrue(startedPageName().endsWith("VideoEditFragment"));
        // The finished pill starts again.
        tap(60);
        assertTrue(startedPageName().endsWith("PermissionFragment"));
    }

    @Test
    public void theMenuOpensAfterTheSpaceCheckWithTheHelpFirst() {
        // Only 100 free blocks: the menu request shows the storage dialog instead.
        ShadowStatFs.registerStats(storage.ensureVideoDir(), 100_000, 100, 100);
        recording.showRecordMenu(activity);
        idle(100);
        assertEquals("StorageDialog", shown().getClass().getSimpleName());

        ShadowStatFs.registerStats(storage.ensureVideoDir(), 100_000, 50_000, 50_000);
        // With space back, the help dialog comes first and its positive button opens the menu.
        recording.showRecordMenu(activity);
        Dialog help = shown();
        assertEquals("录屏介绍", text(help, "m4399_id_tv_dialog_title"));
        click(help, "m4399_id_btn_dialog_positive");
        Dialog menu = shown();
        assertEquals("保存最近30s", text(menu, "m4399_id_record_menu_entrance_tv_title"));
        assertEquals("我的视频 0", item(menu, "m4399_ope_id_record_menu_my_video"));
        assertEquals("设置 30秒", item(menu, "m4399_ope_id_record_menu_set"));

        // Help again, which no longer leads to a second menu.
        click(menu, "m4399_id_record_menu_help");
        // Closing the second help dialog only closes it; the menu stays open and no new one
        // appears.
        click(shown(), "m4399_id_btn_dialog_positive");
        assertFalse(shown().isShowing());
        assertTrue(menu.isShowing());

        idle(1000);
        click(menu, "m4399_ope_id_record_menu_my_video");
        assertTrue(startedPageName().endsWith("MyVideoFragment"));
        click(menu, "m4399_record_id_entrance_recording");
        assertTrue(startedPageName().endsWith("PermissionFragment"));
        assertFalse(menu.isShowing());
        recording.showRecordMenu(activity);
        click(shown(), "m4399_record_id_entrance_edit");
        assertTrue(startedPageName().endsWith("PermissionFragment"));
        // The menu actions above must have sent stats events 78 and 64.
        stats("78", "64");

        // Quit, once confirmed, ends a run.
        record(false);
        String path = storage.createVideoFile(false);
        lasts(path, 5000);
        recording.showRecordMenu(activity);
        click(shown(), "m4399_id_record_menu_quit");
        Dialog confirm = shown();
        assertEquals("退出录屏", text(confirm, "m4399_id_tv_dialog_title"));
        // The negative button confirms the quit; the stop reaches the service through runService
        // and the recording is still saved as a row.
        click(confirm, "m4399_id_btn_dialog_negative");
        runService();
        assertNull(window("pill"));
        assertEquals(RecordController.STATE_IDLE, recording.getState());
        awaitRow(path);
    }

    @Test
    public void settingsAreReadBackTheDurationForAllAndTheVoiceForEachUser() {
        RecordSettings.showDialog(activity);
        Dialog settings = shown();
        ((GridView) view(settings, "m4399_record_setting_durations")).performItemClick(null, 3, 3);
        click(settings, "m4399_record_id_micro_switch");
        assertEquals(180, RecordSettings.getSelectedDuration());
        assertFalse(RecordSettings.isVoiceEnabled());

        UserModel first = AccountProvider.getInstance().getUser();
        UserModel other = new UserModel();
        other.uid = "other";
        AccountProvider.getInstance().setUser(other);
        // A different user sees the same duration but voice back on, while switching back to the
        // first user shows voice off again.
        assertEquals(180, RecordSettings.getSelectedDuration());
        assertTrue(RecordSettings.isVoiceEnabled());
        AccountProvider.getInstance().setUser(first);
        assertFalse(RecordSettings.isVoiceEnabled());

        // Without voice the recording has no sound.
        record(false);
        // 0 is the recorder's default audio source, so no microphone is set when voice is off.
        assertEquals(0, recorder().getAudioSource());
    }

    @Test
    public void aClipModeRunWaitsForTheLibraryWhoseFailureBringsTheMenuBack() {
        // A file created before the run, which the failed load must leave in place.
        String draft = storage.createVideoFile(true);
        recording.requestPermissionAndStart(activity, true, true);
        answerCapture(true);
        controller.pause().resume();
        // The library load fails during the run and a retry dialog is shown; its negative button
        // declines the retry.
        Dialog retry = awaitDialog(shown());
        click(retry, "m4399_id_btn_dialog_negative");
        idle(100);
        assertEquals("录屏介绍", text(shown(), "m4399_id_tv_dialog_title"));
        assertEquals("剪辑组件加载失败", ShadowToast.getTextOfLatestToast());
        assertEquals(RecordController.STATE_IDLE, recording.getState());
        assertNull(window("pill"));
        // No service start is queued, so the failed run never reached recording.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertTrue("the last run's draft stays", new File(draft).exists());
    }

    @Test
    public void thePillSnapsSidewaysToTheNearerEdge() {
        record(false);
        View pill = window("pill");
        // Shown at the corner, it is placed off it: the landscape margins.
        assertEquals(ResUtil.dp2px(46), at(pill).x);
        assertEquals(ResUtil.dp2px(21), at(pill).y);
        drag(pill, 150, 100);
        // Dragged 150 px right and 100 px down, it snaps to the right edge, 320 minus its width,
        // while keeping the new height.
        assertEquals(320 - pill.getWidth(), at(pill).x);
        assertEquals(ResUtil.dp2px(21) + 100, at(pill).y);
        drag(pill, -150, 0);
        // Dragged 150 px back left, it snaps to the left edge at x 0 with y unchanged.
        assertEquals(0, at(pill).x);
        assertEquals(ResUtil.dp2px(21) + 100, at(pill).y);
    }

    @Test
    public void aGameThatClosesBeforeThePillShowsGetsNone() {
        recording.requestPermissionAndStart(activity, false, true);
        answerCapture(true);
        controller.pause().resume();
        // Finishing the activity before the posted pill work runs means no pill is added.
        activity.finish();
        idle(500);
        assertNull(window("pill"));
        assertFalse(SuspensionManager.getInstance().isShowing());
    }

    private void drag(View pill, int dx, int dy) {
        int x = at(pill).x + 10;
        int y = at(pill).y + 10;
        pill.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // Five moves at fifths of the offset: dx 150 moves by 30, 60, 90, 120 and 150 px before
        // the up event.
        for (int i = 1; i <= 5; i++) {
            pill.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + dx * i / 5, y + dy * i / 5, 0));
        }
        pill.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // Half a second lets the snap, which posts itself until its scroller ends, reach its final
        // position.
        idle(500);
    }

    @Test
    public void theClipPillTipsOnceOpensTheMenuAndStartsAgain() {
        record(true);
        View tip = window("tip");
        assertEquals("点击右侧按钮，保存最近30秒的画面", ((TextView) tip.findViewById(ResUtil.id("m4399_record_fab_pop_content"))).getText().toString());
        // A touch down on the pill is enough to remove the tip.
        touch(window("pill"), MotionEvent.ACTION_DOWN, 0);
        assertNull(window("tip"));

        // The left half drops the recording and opens the menu.
        String path = storage.createVideoFile(false);
        tap(10);
        runService();
        // The left half drops the recording: its file is deleted, the pill goes and the help
        // dialog opens.
        assertFalse(new File(path).exists());
        assertNull(window("pill"));
        assertEquals(RecordController.STATE_IDLE, recording.getState());
        assertEquals("录屏介绍", text(shown(), "m4399_id_tv_dialog_title"));

        record(true);
        assertNotNull(window("pill"));
        // The second clip run shows the pill but not the tip again.
        assertNull("tipped once", window("tip"));
    }

    @Test
    public void clipModeKeepsTheLastSecondsAndRecordsAgain() {
        record(true);
        String first = storage.createVideoFile(false);
        lasts(first, 42000);
        tap(60);
        runService();
        assertEquals(RecordController.STATE_PROCESSING, recording.getState());
        // In clip mode the stop finishes the file and clears the recorder while the controller
        // processes it.
        assertNull("the file is finished", service.get().recorder);
        idle(1500);
        Map<String, String> sent = stats("74", "75");
        assertEquals("{\"duration\":\"42000\"}", sent.get("74"));
        // From a 42,000 ms recording, event 74 reports the full length and event 75 the 30,000 ms
        // kept.
        assertEquals("{\"duration\":\"30000\"}", sent.get("75"));

        // The banner shows 3 s after the tap, and recording goes on when it goes 3 s later.
        while (recording.getState() != RecordController.STATE_RECORDING) {
            idle(100);
            runService();
        }
        assertEquals("ClipSuccessDialog", shown().getClass().getSimpleName());
        assertFalse(shown().isShowing());
        String second = storage.createVideoFile(false);
        assertFalse(second.equals(first));
        // The trim failed without the library: the recording stays as it was, unlisted.
        assertTrue(new File(first).exists());
        // Without the library the trim fails: the first file stays on disk but gets no row.
        assertNull(storage.findVideo(first));

        // A recording within the length is kept as it is.
        lasts(second, 20000);
        tap(60);
        runService();
        awaitRow(second);
        VideoModel kept = storage.listPublished()[0];
        assertEquals(second, kept.getVideoPath());
        assertTrue(new File(kept.getThumbnail()).exists());
    }

    @Test
    public void pausingTheGameOrChangingTheAccountSavesTheRecording() {
        record(false);
        String full = storage.createVideoFile(false);
        lasts(full, 5000);
        // Pausing the game stops the run and saves it, shown by the toast, before the service
        // intents are delivered.
        controller.pause();
        runService();
        assertEquals("录屏已中断，视频已保存", ShadowToast.getTextOfLatestToast());
        assertNull(window("pill"));
        assertEquals(RecordController.STATE_IDLE, recording.getState());
        controller.resume();

        record(true);
        String path = storage.createVideoFile(false);
        lasts(path, 20000);
        // Setting the same user again still counts as an account change; it stops the clip-mode
        // run and its service.
        AccountProvider.getInstance().setUser(AccountProvider.getInstance().getUser());
        idle(300);
        runService();
        assertNull(service);
        assertNull(window("pill"));
        awaitRow(full);
        awaitRow(path);
    }

    @Test
    public void eachStepLeavesItsState() {
        // A run refuses to start over one that is loading or recording, unless reset to idle.
        recording.requestPermissionAndStart(activity, false, true);
        answerCapture(true);
        // A second request while loading starts no page.
        recording.requestPermissionAndStart(activity, false, false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        controller.pause().resume();
        idle(500);
        runService();
        // A request while recording also starts no page and leaves the state as it was.
        recording.requestPermissionAndStart(activity, false, false);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(RecordController.STATE_RECORDING, recording.getState());

        // A pause while processing drops to idle.
        recording.processRecordedFile(activity, storage.createVideoFile(false));
        assertEquals(RecordController.STATE_PROCESSING, recording.getState());
        controller.pause();
        assertEquals(RecordController.STATE_IDLE, recording.getState());
        assertNull(window("pill"));
        controller.resume();

        // A refused capture leaves the run idle.
        recording.requestPermissionAndStart(activity, false, true);
        // A cancelled capture returns the run to idle after the game resumes, with no pill shown.
        answerCapture(false);
        controller.pause().resume();
        idle(500);
        assertEquals(RecordController.STATE_IDLE, recording.getState());
        assertNull(window("pill"));

        // A run from another activity of the game waits for that one.
        ActivityController<Activity> other = Robolectric.buildActivity(Activity.class).setup();
        recording.requestPermissionAndStart(other.get(), false, true);
        answerCapture(true);
        controller.pause().resume();
        // The run started from the other activity only goes on after that activity pauses and
        // resumes too.
        other.pause().resume();
        idle(500);
        runService();
        assertEquals(RecordController.STATE_RECORDING, recording.getState());
    }
}
