package cn.m4399.operate.video.record.container;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;

import cn.m4399.operate.support.ResUtil;

/**
 * The foreground service that records the screen during a recording run. The int extra
 * "RecordService.KEY_ACTION" of each start says what to do: 1 get ready (the foreground notice
 * and the capture from the grant), 2 record into a new file of the video folder, 3 finish the
 * file being recorded, 4 end the run. Recording sets the controller's state to recording; when
 * the service stops, a full-mode recording is kept as a draft and the state goes back to idle.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class RecordService extends Service {
    static final String KEY_ACTION = "RecordService.KEY_ACTION";
    /**
     * startForeground needs an id other than 0.
     */
    private static final int NOTICE_ID = 0x4399;
    private static final String CHANNEL_ID = "m4399_record";

    /**
     * The screen capture grant from {@link PermissionFragment}; one grant makes one capture.
     */
    private static int grantCode;
    /**
     * Static, because the grant passes from the fragment to a service instance that does not exist
     * yet.
     */
    private static Intent grantData;

    private final RecordController controller = RecordController.getInstance();
    private MediaProjection projection;
    ScreenRecorder recorder;

    static void start(Context context, Intent intent) {
        // From Android O an app in the background must use startForegroundService. The service
        // must then call startForeground soon, which onStartCommand does first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    static void grant(int resultCode, Intent data) {
        grantCode = resultCode;
        grantData = data;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before the action, so even actions 3 and 4 meet the foreground
        // deadline. The capture is obtained only while in the foreground.
        startForeground();
        // A null intent or an unknown action only raises the foreground notice.
        switch (intent == null ? 0 : intent.getIntExtra(KEY_ACTION, 0)) {
            case 1:
                prepare();
                break;
            case 2:
                // Recording starts only when a capture exists. Without a grant, action 2 does
                // nothing.
                if (prepare()) {
                    record();
                }
                break;
            case 3:
                stopRecorder();
                break;
            case 4:
                stopSelf();
                break;
            default:
                break;
        }
        // Not restarted after being killed; a restart would have no grant to capture with.
        return START_NOT_STICKY;
    }

    /**
     * @return true once the screen can be captured
     */
    private boolean prepare() {
        if (projection == null && grantData != null) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            projection = manager.getMediaProjection(grantCode, grantData);
            // Clearing the grant makes it single-use. A later prepare reuses the projection or,
            // without one, returns false.
            grantData = null;
            if (projection != null) {
                // The system wants to be able to end a capture (from Android 14 on, before any
                // display is made); when it does, the run ends.
                projection.registerCallback(new MediaProjection.Callback() {
                    @Override
                    public void onStop() {
                        stopSelf();
                    }
                }, null);
            }
        }
        return projection != null;
    }

    private void record() {
        // A second record request while recording is ignored.
        if (recorder != null) {
            return;
        }
        String path = controller.recordStorage.createVideoFile(true);
        // No file means nothing is recorded and the state stays as it was.
        if (path != null) {
            recorder = new ScreenRecorder(this).setOutputPath(path).start(projection);
            controller.state = RecordController.STATE_RECORDING;
        }
    }

    /**
     * @return the path of the file that was being recorded, or null
     */
    private String stopRecorder() {
        if (recorder == null) {
            return null;
        }
        recorder.stop();
        String path = recorder.outputPath;
        // Cleared, so a later stop or onDestroy does not stop the recorder twice.
        recorder = null;
        return path;
    }

    @Override
    public void onDestroy() {
        String path = stopRecorder();
        // The file is saved here only when controller.needsFfmpegLoad is false.
        if (path != null && !controller.needsFfmpegLoad) {
            controller.saveRecordedFile(path);
        }
        // Only the recording state goes back to idle. Other states, such as loading, stay.
        if (controller.state == RecordController.STATE_RECORDING) {
            controller.state = RecordController.STATE_IDLE;
        }
        if (projection != null) {
            projection.stop();
            projection = null;
        }
        stopForeground(true);
        super.onDestroy();
    }

    private void startForeground() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String name = ResUtil.getString(ResUtil.stringId("m4399_record_service_notice"));
            // Creating an existing channel again leaves it in place, so this can run on every
            // start. Low importance keeps the notice silent.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notice = builder.setSmallIcon(ResUtil.drawableId("m4399_record_sus_edit_run"))
                .setContentTitle(ResUtil.getString(ResUtil.stringId("m4399_record_service_notice")))
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android Q the foreground type must be given, and it has to match the media
            // projection type the service declares.
            startForeground(NOTICE_ID, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTICE_ID, notice);
        }
    }
}
