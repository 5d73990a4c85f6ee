/*
 * Owns the single floating record window and turns its tap results into recording actions. show
 * builds the window from the active activity, starts video sync, snaps the window to an edge and
 * registers as an account observer; when a window already exists, show only restarts it or resets
 * it. The window reports taps through onEvent, whose codes are the ACTION constants, and reports
 * touches through onRelease, which hides the bubble tip. release, also reached through hide, stops
 * sync for a logged-in account, detaches the listener and removes the window, so the next show
 * starts from scratch.
 */
package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.VideoPageLauncher;
import cn.m4399.operate.extension.index.WebDialogHelper;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityCheck;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.video.record.container.RecordController;

import java.util.Observable;
import java.util.Observer;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class SuspensionManager implements SuspensionWindow.SuspensionListener
        , Observer {
    /**
     * Codes compared against the result code the window passes to onEvent after a tap.
     */
    static final int ACTION_START = 1;
    static final int ACTION_FAIL = 2;
    static final int ACTION_SUCCESS = 3;
    static final int ACTION_RESET = 4;

    private static final SuspensionManager INSTANCE = new SuspensionManager();
    private SuspensionWindow suspensionView;
    private BubbleTip bubbleTip;

    public static SuspensionManager getInstance() {
        return INSTANCE;
    }

    public RecordController getRecordContainer() {
        return RecordController.getInstance();
    }

    /**
     * A new window is built only when none exists and the activity is active. An existing window
     * is only restarted (clip mode) or reset.
     */
    public void show(boolean clipMode) {
        if (suspensionView == null) {
            Activity activity = AccountProvider.getInstance().getActivity();
            if (ActivityCheck.isActive(activity)) {
                // This runs even though no window exists yet, so video sync for a logged-in
                // account is stopped before showWindow starts it again.
                release();
                SuspensionView.Model model = new SuspensionView.Model();
                suspensionView = new SuspensionView(activity, model, clipMode).createView();
                bubbleTip = new BubbleTip(activity);
                showWindow(clipMode);
                AccountProvider.getInstance().registerObserver(this);
            }
        } else if (clipMode) {
            suspensionView.startRotate();
        } else {
            suspensionView.reset();
        }
    }

    private void showWindow(boolean clipMode) {
        WebDialogHelper.closeWebDialog(AccountProvider.getInstance().getActivity());

        AccountProvider.getInstance().getVideoSync().start();
        // A window that is already attached keeps its position and tip, and only sync is
        // restarted.
        if (suspensionView.isAttached()) {
            return;
        }

        // The bubble tip appears only when the window opens in clip mode.
        if (clipMode) {
            bubbleTip.showTip();
        }

        // The listener is set before show, so the first touch can already reach onRelease.
        suspensionView.setListener(this);
        suspensionView.show();
    }

    public void hide() {
        release();
    }

    public boolean isShowing() {
        return suspensionView != null && suspensionView.isAttached();
    }

    /**
     * Clearing suspensionView lets the next show build a fresh window. The listener is detached
     * first so the removed view can no longer call back.
     */
    private void release() {
        // Sync is stopped only for a logged-in account, and this runs whether or not a window
        // exists.
        if (AccountProvider.getInstance().isLoggedIn()) {
            AccountProvider.getInstance().getVideoSync().stop();
        }

        if (suspensionView != null) {
            suspensionView.setListener(null);
            suspensionView.remove();
            bubbleTip.hide();
            suspensionView = null;
        }
    }

    @Override
    public void onRelease() {
        // Only the tip is hidden, and the window stays in place.
        if (suspensionView != null) {
            bubbleTip.hide();
        }
    }

    @Override
    public void onEvent(int event, String message) {
        RecordController container = getRecordContainer();
        Activity activity = AccountProvider.getInstance().getActivity();
        switch (event) {
            case ACTION_START:
                // A message of "true" stops the record service first; in every case the window is
                // removed before the record menu opens.
                if ("true".equals(message)) {
                    container.stopRecordService(activity, true);
                }
                release();
                container.showRecordMenu(activity);
                break;
            case ACTION_FAIL:
                // The message is passed on as the recorded file to process.
                FailNotice.show(activity);
                container.processRecordedFile(activity, message);
                break;
            case ACTION_SUCCESS:
                // The dialog is shown before the record service is stopped with false.
                showSuccessDialog(activity, message);
                container.stopRecordService(activity, false);
                break;
            case ACTION_RESET:
                // Recording restarts through the permission request, with both flags false.
                container.requestPermissionAndStart(activity, false, false);
                break;
            default:
                break;
        }
    }

    private void showSuccessDialog(Activity activity, String message) {
        // The message is wrapped in a font tag and inserted as the format argument of the title
        // string, then Html.fromHtml renders it, so the message part of the title shows in that
        // color.
        String messageString = "<font color='#54ba3d'>" + message + "</font>";
        MessageDialog dialog = new MessageDialog(activity,
                // title + color message
                new AbsDialog.DialogBuilder()
                        .width(ResUtil.dimen("m4399_dialog_width_medium"))
                        .layout(ResUtil.layoutId("m4399_record_sus_confirm_success_dialog"))
                        .title(Html.fromHtml(ResUtil.getString(
                                ResUtil.stringId("m4399_record_suspension_dialog_title"),
                                messageString)))
                        .positive(ResUtil.stringId("m4399_record_suspension_dialog_btn_positive"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                        .negative(ResUtil.stringId("m4399_record_suspension_dialog_btn_negative"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        // Opens the video page with all drafts and the latest
                                        // video, both read from storage when the button is
                                        // clicked.
                                        VideoPageLauncher.open(
                                                AccountProvider.getInstance().getActivity(),
                                                getRecordContainer().recordStorage.listDrafts(),
                                                getRecordContainer().recordStorage.getLatestVideo()
                                        );
                                    }
                                }),
                ResUtil.stringId("m4399_record_suspension_dialog_msg_save"));
        dialog.show();
    }

    // Message dialog.
    private static class MessageDialog extends ActionDialog {
        private final CharSequence message;

        public MessageDialog(Activity activity,
                             AbsDialog.DialogBuilder builder, int messageId) {
            super(activity, builder);
            // The text is resolved once here, so onInitView only has to set it.
            this.message = activity.getString(messageId);
        }

        @Override
        protected void onInitView() {
            TextView msgItem = findViewById(
                    ResUtil.viewId("m4399_component_stub_msg_view"));
            msgItem.setText(message);

            // Close dialog.
            setOnClick(ResUtil.viewId("m4399_ope_id_iv_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    @Override
    public void update(Observable observable, Object o) {
        // Any UserModel notification from the account provider, which show registers this observer
        // with, stops recording; other payloads are ignored.
        if (o instanceof UserModel) {
            getRecordContainer().stopRecording(AccountProvider.getInstance().getActivity());
        }
    }
}
