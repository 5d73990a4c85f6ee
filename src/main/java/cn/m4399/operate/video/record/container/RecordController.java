/*
 * Single shared controller for screen recording on Lollipop and later. It holds the state (idle,
 * loading, recording, processing) that the menus, lifecycle callbacks and load callback read and
 * write, drives RecordService through intents that carry action codes, and runs delayed steps on
 * the main thread. Starting opens a permission page and registers lifecycle callbacks on the
 * host's application. Stopping either stops the service or, when FFMPEG is used, measures the
 * recording and trims it to the selected duration before it is stored with a thumbnail.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Stats;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.IntentLauncher;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.SystemInfo;
import cn.m4399.operate.support.component.ActivityCallbacks;
import cn.m4399.operate.video.record.storage.PublishDialog;
import cn.m4399.operate.video.record.storage.VideoModel;
import cn.m4399.operate.video.record.storage.VideoStorage;
import cn.m4399.operate.video.record.sus.SuspensionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller of recording container.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecordController {
    public static final int STATE_IDLE = 1;
    static final int STATE_LOADING = 2;
    public static final int STATE_RECORDING = 3;
    public static final int STATE_PROCESSING = 4;
    private static final RecordController instance = new RecordController();
    /**
     * Bound to the main looper, so every runnable given to postDelayed runs on the UI thread,
     * whichever thread posts it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final VideoStorage recordStorage = new VideoStorage();
    /**
     * Current state
     */
    int state = STATE_IDLE;
    /**
     * Whether FFMPEG has to be loaded dynamically before recording starts; it is needed for clipping.
     */
    boolean needsFfmpegLoad;
    /**
     * Holds the RecordLifecycleCallbacks currently registered on an application;
     * requestPermissionAndStart and stopRecordService keep this field and the registration in
     * step.
     */
    private ActivityCallbacks lifecycleCallbacks;

    private RecordController() {
    }

    public static RecordController getInstance() {
        return instance;
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Checks the runtime SDK level; requestPermissionAndStart uses it as its first gate.
     */
    public boolean isSupported() {
        return SystemInfo.sdkVersion >= Build.VERSION_CODES.LOLLIPOP;
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public void startRecordService(Activity activity) {
        // The suspension is shown with true here, before the service gets its two start intents.
        SuspensionManager.getInstance().show(true);
        Intent intent = new Intent(activity, RecordService.class);

        // The same intent is sent twice with the action extra overwritten in between, so the
        // service receives action 1 and then action 2, in that order.
        intent.putExtra(RecordService.KEY_ACTION, 1);
        RecordService.start(activity, intent);

        intent.putExtra(RecordService.KEY_ACTION, 2);
        RecordService.start(activity, intent);
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    final void resumeRecordService(final Activity activity) {
        // Deferred by 10 ms on the main thread. Unlike startRecordService, the suspension is shown
        // with needsFfmpegLoad and only action 2 is sent.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                SuspensionManager.getInstance().show(needsFfmpegLoad);
                Intent intent = new Intent(activity, RecordService.class);
                intent.putExtra(RecordService.KEY_ACTION, 2);
                RecordService.start(activity, intent);
            }
        }, 10);
    }

    public void stopRecording(final Activity activity) {
        // The service is touched only while recording, but the suspension is hidden in every case.
        if (state == STATE_RECORDING) {
            if (needsFfmpegLoad) {
                // With FFMPEG, the recording file goes to processRecordedFile, which sets the
                // processing state and sends action 3 at once. Action 4 is sent 200 ms later,
                // after action 3.
                processRecordedFile(activity, recordStorage.createVideoFile(false));
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, RecordService.class);
                        intent.putExtra(RecordService.KEY_ACTION, 4);
                        RecordService.start(activity, intent);
                    }
                }, 200);
            } else {
                // Without FFMPEG the state is still recording, so stopRecordService unregisters
                // the callbacks and stops the service.
                stopRecordService(activity, false);
            }
            IntentLauncher.show(ResUtil.string("m4399_record_suspension_interrupt_save"));
        }

        SuspensionManager.getInstance().hide();
    }

    public void showRecordMenu(Activity activity) {
        StorageChecker checker = new StorageChecker();
        // The menu is shown only if the storage check on the video directory succeeds; otherwise
        // nothing more happens here.
        checker.checkSpace(activity, recordStorage.ensureVideoDir(), new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success()) {
                    RecordMenus.showMenu(activity);
                }
            }
        });
    }

    public void showPublishDialog(final Activity activity, final String path, ResultCallback<Void> callback) {
        PublishDialog.share(activity, path, callback);
    }

    /**
     * Generate a thumb for the record file.
     *
     * @param path file path of the record.
     */
    public void saveRecordedFile(String path) {
        // The type differs by path: a draft here, published for an untrimmed file, a clip for a
        // clipped one.
        recordStorage.generateThumbnail(path, VideoModel.TYPE_DRAFT);
    }

    /**
     * Passes false so that asking never clears the per-user flag.
     */
    public boolean isFirstEnter() {
        return HelpDialog.isFirstEnter(false);
    }

    /**
     * Open the permission page to start the record container, if no other task is running.
     *
     * @param activity   current activity
     * @param loadFfmpeg whether FFMPEG should be loaded before recording starts
     * @param resetState reset the state to idle first
     */
    public void requestPermissionAndStart(final Activity activity, boolean loadFfmpeg, boolean resetState) {
        // Unsupported devices return before the state is touched, so resetState has no effect
        // there.
        if (!isSupported()) {
            return;
        } else if (resetState) {
            // Reset to the idle state.
            state = STATE_IDLE;
        }

        // Loading or recording refuses a new start, while processing lets a new run begin as a
        // previous file is trimmed. For example, a call while recording returns here when
        // resetState is false, but proceeds when it is true because the state was just forced to
        // idle.
        if (state != STATE_IDLE && state != STATE_PROCESSING) {
            return;
        }

        // Set before the permission page opens, because the lifecycle callbacks read it on resume
        // and stopRecording reads it on stop.
        needsFfmpegLoad = loadFfmpeg;

        Intent intent = new Intent(activity, OperateActivity.class);
        // The activity theme and the entry fragment are passed as extras, so OperateActivity opens
        // PermissionFragment on a translucent theme.
        intent.putExtra("AbsActivity.KEY_ACTIVITY_THEME", ResUtil.style("m4399.Operate.Theme.Activity.Translucent"));
        intent.putExtra("AbsActivity.KEY_ENTRY_FRAGMENT", PermissionFragment.class.getName());
        activity.startActivity(intent);

        // Registers once; stopRecordService clears the field on unregister, so a later run
        // registers again. A run from another activity replaces the callbacks that wait for the
        // last run's host.
        if (lifecycleCallbacks != null && ((RecordLifecycleCallbacks) lifecycleCallbacks).hostActivity != activity) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }
        if (lifecycleCallbacks == null) {
            registerLifecycle(activity);
        }
    }

    /**
     * Stop the record service while recording.
     *
     * @param activity    current activity
     * @param deleteVideo whether the record file should be deleted first
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public void stopRecordService(Activity activity, boolean deleteVideo) {
        // The file is deleted whatever the state, even when nothing is recording.
        if (deleteVideo) {
            FileUtils.delete(recordStorage.createVideoFile(false));
        }
        // The service stops only while recording. The callbacks are unregistered first, so they no
        // longer react to pauses or resumes.
        if (state == STATE_RECORDING) {
            if (lifecycleCallbacks != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                lifecycleCallbacks = null;
            }
            Intent intent = new Intent(activity, RecordService.class);
            activity.stopService(intent);
        }
    }

    /**
     * Process recorded video to cut the exceeding portion.
     *
     * @param activity current activity
     * @param path     path of recorded file
     */
    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    public void processRecordedFile(final Activity activity, final String path) {
        // Set before action 3 is sent, so a pause in the meantime hides the suspension and returns
        // the state to idle through RecordLifecycleCallbacks.
        state = STATE_PROCESSING;

        Intent intent = new Intent(activity, RecordService.class);
        intent.putExtra(RecordService.KEY_ACTION, 3);
        RecordService.start(activity, intent);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                long duration;
                try {
                    // METADATA_KEY_DURATION yields milliseconds as text. Any failure, including a
                    // missing value that makes parseLong throw, leaves the duration at 0.
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    mmr.setDataSource(path);
                    String stringDuration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    mmr.release();
                    duration = Long.parseLong(stringDuration);
                } catch (Exception e) {
                    e.printStackTrace();
                    duration = 0;
                }

                // A zero duration returns before both reports and before any thumbnail, and the
                // state stays at processing.
                if (duration <= 0) {
                    return;
                }
                JSONObject stats = new JSONObject();
                try {
                    stats.put("duration", String.valueOf(duration));
                    Stats.reportWithData(74, String.valueOf(stats));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The selected duration is in seconds. For 30 s selected and a 45000 ms recording,
                // the limit is 30000, so the clip starts at 15000 ms and keeps 30000 ms, the last
                // 30 s. A 20000 ms recording is kept whole as published.
                long durationLimit = RecordSettings.getSelectedDuration() * 1000L;
                if (duration > durationLimit) {
                    saveTrimmedVideo(path, duration - durationLimit, durationLimit);
                } else {
                    recordStorage.generateThumbnail(path, VideoModel.TYPE_PUBLISHED);
                }
                try {
                    // The second report carries the kept length: the limit when trimmed, otherwise
                    // the full duration.
                    stats.put("duration", duration > durationLimit ? String.valueOf(durationLimit) : String.valueOf(duration));
                    Stats.reportWithData(75, String.valueOf(stats));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, 100);
    }

    public void postDelayed(Runnable runnable, long delayMillis) {
        mainHandler.postDelayed(runnable, delayMillis);
    }

    private void registerLifecycle(final Activity activity) {
        // Remembers the activity as host; only the host's resume starts loading or recording.
        lifecycleCallbacks = new RecordLifecycleCallbacks(this, activity);
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    private void saveTrimmedVideo(String path, long startMs, long durationMs) {
        // The output path is fixed before the task is posted. ClipSaveTask's run starts on the
        // main thread, and on success its callback deletes the source file at path.
        String newPath = recordStorage.generateVideoPath();

        // Clip and save the video after one second.
        postDelayed(new ClipSaveTask(this, path, startMs, durationMs, newPath), 1000);
    }
}
