/*
 * Shows a top-anchored dialog confirming a saved clip, three seconds after showAfterDelay is
 * called. It closes on a swipe or after another three seconds. Both delays run through postDelayed
 * on the RecordController. Closing restarts the record service unless the controller is idle, so
 * the scrolled flag keeps the timed close from calling dismiss again after a swipe already did.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import cn.m4399.operate.NotchCompat;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.video.record.container.RecordController;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class ClipSuccessDialog extends AbsDialog {

    /**
     * Set once a scroll gesture has dismissed the dialog; the delayed auto-close reads it.
     */
    private boolean scrolled;

    private GestureDetector gestureDetector;

    ClipSuccessDialog(@NonNull Activity activity, AbsDialog.DialogBuilder builder) {
        super(activity, builder
                .layout(ResUtil.layoutId("m4399_record_sus_bubble_clip_success"))
                .width(ResUtil.dimenId("m4399_ope_record_dialog_width_big_elevation"))
                .animation(ResUtil.styleId("m4399.Operate.Anim.Record.ClipSuccess"))
                .theme(ResUtil.styleId("m4399.Operate.Theme.Dialog.Translucent.ClipSuccess")));
        // dismiss and initWindow both rely on this owner activity later.
        setOwnerActivity(activity);
    }

    @Override
    public void dismiss() {
        // Restarts recording when closing unless the controller is already idle.
        if (RecordController.getInstance().getState() != RecordController.STATE_IDLE) {
            RecordController.getInstance().startRecordService(getOwnerActivity());
        }
        super.dismiss();
    }

    @Override
    protected void initWindow() {
        setupDefaultWindow();
        Window win = getWindow();
        WindowManager.LayoutParams params = win.getAttributes();

        // In portrait with a notch, the 20dp top offset also clears the status bar height;
        // otherwise it stays 20dp.
        params.y = OperateCenter.getInstance().getConfig().isPortrait() && NotchCompat.getNotchHeight() != 0 ?
                ResUtil.dpToPx(20) + NotchCompat.getStatusBarHeight(getOwnerActivity()) : ResUtil.dpToPx(20);
        win.setAttributes(params);
        win.setGravity(Gravity.TOP);
    }

    @Override
    protected void initView() {
        // The auto-close fires three seconds after initView runs, unless a swipe came first.
        RecordController.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!scrolled) {
                    dismiss();
                }
            }
        }, 3 * 1000);
        gestureDetector = new GestureDetector(getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        dismiss();
                        // Set after dismiss so the pending timed close does not dismiss, and
                        // restart recording, a second time.
                        scrolled = true;
                        return true;
                    }
                });
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning false leaves the event unconsumed after the detector has seen it.
        return false;
    }

    static void showAfterDelay(final Activity activity) {
        RecordController.getInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A fresh builder is used on each call; the constructor fills in the layout,
                // width, animation and theme.
                new ClipSuccessDialog(activity, new DialogBuilder()).show();
            }
        }, 3 * 1000);
    }
}
