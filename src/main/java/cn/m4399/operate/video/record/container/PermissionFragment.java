package cn.m4399.operate.video.record.container;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.support.annotation.RequiresApi;

import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsFragment;

/**
 * The page that asks for what a recording needs: the microphone when voice is on, then the screen
 * capture. A grant goes to {@link RecordService} and the run waits in the loading state for the
 * game to come back; a refusal leaves the state as it was. Either way the page closes.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class PermissionFragment extends AbsFragment {
    /**
     * The codes keep the microphone answer and the capture answer apart.
     */
    private static final int REQUEST_AUDIO = 1;
    private static final int REQUEST_CAPTURE = 2;

    @Override
    protected int getLayoutId() {
        return ResUtil.layoutId("m4399_record_permission_fragment");
    }

    @Override
    protected void initView() {
        // Before Android M, permissions are granted at install, so the check starts at M. With
        // voice off, the microphone is never asked for.
        if (RecordSettings.isVoiceEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && getActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO);
        } else {
            requestCapture();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, from an interrupted request, counts as a refusal. The page closes
        // without asking for the capture.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestCapture();
        } else {
            finish();
        }
    }

    private void requestCapture() {
        MediaProjectionManager manager = (MediaProjectionManager) getActivity()
                .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled capture, or one without data, leaves the state untouched.
        if (requestCode == REQUEST_CAPTURE && resultCode == Activity.RESULT_OK && data != null) {
            // The grant is stored before the state changes, so the service finds it once the run
            // is loading.
            RecordService.grant(resultCode, data);
            RecordController.getInstance().state = RecordController.STATE_LOADING;
        }
        finish();
    }
}
