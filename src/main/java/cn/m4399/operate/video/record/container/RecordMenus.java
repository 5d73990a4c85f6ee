/*
 * Builds the record menu dialog and routes its buttons into RecordController. showMenu shows help
 * instead on a user's first visit. The menu fills its counts and labels in initData, which runs
 * again each time the window regains focus, so values changed in settings or the video list appear
 * on return. Each entrance first checks storage, closes any web dialog, then asks the controller
 * to start with or without FFMPEG; quitting stops the service after confirmation.
 */
package cn.m4399.operate.video.record.container;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.extension.index.WebDialogHelper;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.AbsDialog.DialogBuilder;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.Stats;
import cn.m4399.operate.video.record.storage.VideoModel;
import cn.m4399.operate.video.record.sus.SuspensionManager;
import cn.m4399.operate.video.record.videolist.MyVideoFragment;

/**
 * Menu of operations in recording process.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class RecordMenus {
    private static Activity currentActivity() {
        // Start and stop calls use the activity reported by the account provider rather than the
        // dialog's owner.
        return AccountProvider.getInstance().getActivity();
    }

    private static RecordController getRecordController() {
        return RecordController.getInstance();
    }

    /**
     * Calls with false, so the flag is not consumed here; HelpDialog consumes it when closed.
     */
    static void showMenu(Activity activity) {
        if (HelpDialog.isFirstEnter(false)) {
            HelpDialog.showHelpDialog(activity);
        } else {
            MenuDialog.open(activity);
        }
    }

    static class MenuDialog extends AbsDialog {
        public MenuDialog(@NonNull Context context, DialogBuilder builder) {
            // The context must be an Activity, or the cast throws ClassCastException.
            super(context, builder.layout(ResUtil.layout("m4399_record_menu_main_dialog")).width(ResUtil.dimen("m4399_dialog_width_medium")));
            setOwnerActivity((Activity) context);
        }

        /**
         * Stop dimming behind this dialog.
         */
        private void clearWindowFlags() {
            // Called before each dialog opened over the menu; the dim comes back when initData
            // runs again on regained focus.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        @Override
        protected void initData() {
            ViewGroup myVideo = (ViewGroup) findViewById(ResUtil.id("m4399_ope_id_record_menu_my_video"));
            int videoCount = 0;
            // Counts only published entries whose file still exists, so a listed video whose file
            // is gone is left out.
            VideoModel[] videos = getRecordController().recordStorage.listPublished();
            for (VideoModel video : videos) {
                Logger.debug(video);
                if (getRecordController().recordStorage.videoExists(video)) {
                    videoCount++;
                }
            }

            // Entrance for editing recording.
            final View entranceEdit = findViewById(ResUtil.id("m4399_record_id_entrance_edit"));
            entranceEdit.findViewById(ResUtil.id("m4399_id_record_menu_entrance_iv")).
                    setBackgroundResource(ResUtil.drawable("m4399_record_menu_edit"));
            ((TextView) entranceEdit.findViewById(ResUtil.id("m4399_id_record_menu_entrance_tv_title")))
                    .setText(Html.fromHtml(ResUtil.format(ResUtil.string("m4399_record_menu_cut_title"),
                            "<font color='#54ba3d'>" + RecordSettings.getSelectedDuration() + "s" + "</font>")));
            ((TextView) entranceEdit.findViewById(ResUtil.id("m4399_id_record_menu_entrance_tv_desc")))
                    .setText(ResUtil.string("m4399_record_menu_cut_desc"));

            // The video count appears as the prompt text of the my-video item.
            setMenuItem(myVideo, ResUtil.string("m4399_record_menu_my_video"), String.valueOf(videoCount));

            ViewGroup mySetting = (ViewGroup) findViewById(ResUtil.id("m4399_ope_id_record_menu_set"));
            setMenuItem(mySetting, ResUtil.string("m4399_record_menu_set"),
                    ResUtil.format(ResUtil.string("m4399_record_menu_set_time"), RecordSettings.getSelectedDuration()));
            findViewById(ResUtil.id("m4399_ope_id_record_menu_set"))
                    .setBackgroundResource(ResUtil.drawable("m4399_ope_support_dialog_btn_single_bg"));

            LinearLayout entrances = (LinearLayout) findViewById(ResUtil.id("m4399_record_id_ll_entrance"));
            // Entrances stack vertically when the config is portrait, and side by side otherwise.
            entrances.setOrientation(
                    OperateCenter.getInstance().getConfig().isPortrait() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL
            );

            // Added again on every initData call, which includes each time focus returns.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        @Override
        protected void initView() {
            bindClick(ResUtil.id("m4399_id_record_menu_help"), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clearWindowFlags();
                    HelpDialog.showHelpDialog(getOwnerActivity());
                }
            });
            bindClick(ResUtil.id("m4399_id_record_menu_quit"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearWindowFlags();
                    new ConfirmDialog(getOwnerActivity(), new DialogBuilder()
                            .title(ResUtil.string("m4399_record_menu_quit_title"))
                            .width(ResUtil.dimen("m4399_dialog_width_304"))

                            .positiveButton(ResUtil.string("m4399_record_menu_quit_btn_postive"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closes only the confirmation; the menu and any recording are
                                    // left as they are.
                                    dialog.dismiss();
                                }
                            })
                            .negativeButton(ResUtil.string("m4399_record_menu_quit_btn_negative"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Remember to hide suspension.
                                    SuspensionManager.getInstance().hide();
                                    // stopRecordService stops the service only while the
                                    // controller is recording; the suspension is hidden either
                                    // way.
                                    getRecordController().stopRecordService(currentActivity(), false);
                                    dialog.dismiss();
                                    // Closes the menu as well as the confirmation.
                                    MenuDialog.this.dismiss();
                                }
                            }), ResUtil.string("m4399_record_menu_quit_msg")
                    ) {
                        @Override
                        protected void initView() {
                            super.initView();

                            // Adjust title position for reusing.
                            TextView title = (TextView) findViewById(ResUtil.id("m4399_id_tv_dialog_title"));
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) title.getLayoutParams();
                            // The title's top margin becomes 28 dp; the other margins are kept.
                            params.setMargins(params.leftMargin, ResUtil.dp2px(28),
                                    params.rightMargin, params.bottomMargin);
                            title.setLayoutParams(params);
                            // Adjust message position for reusing.
                            TextView message = (TextView) findViewById(ResUtil.id("m4399_component_tv_message"));
                            params = (LinearLayout.LayoutParams) message.getLayoutParams();
                            // The message gets 6 dp above and 10 dp below; the side margins are
                            // kept.
                            params.setMargins(params.leftMargin, ResUtil.dp2px(6),
                                    params.rightMargin, ResUtil.dp2px(10));
                            message.setLayoutParams(params);
                        }
                    }.show();
                }
            });
            bindClick(ResUtil.id("m4399_record_id_entrance_edit"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The start runs only after the storage check on the video directory succeeds.
                    new StorageChecker().checkSpace(getOwnerActivity(), getRecordController().recordStorage.ensureVideoDir(), new ResultCallback<Void>() {
                        @Override
                        public void onResult(AlResult<Void> result) {
                            if (result.success()) {
                                WebDialogHelper.closeWebDialog(getOwnerActivity());
                                // loadFfmpeg true and resetState true: any current state is forced
                                // to idle, so this entrance starts even while loading or
                                // recording, and FFMPEG is loaded when the host resumes.
                                getRecordController().requestPermissionAndStart(currentActivity(), true, true);
                                Stats.report(64);
                                dismiss();
                            }
                        }
                    });
                }
            });
            bindClick(ResUtil.id("m4399_record_id_entrance_recording"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new StorageChecker().checkSpace(getOwnerActivity(), getRecordController().recordStorage.ensureVideoDir(), new ResultCallback<Void>() {
                        @Override
                        public void onResult(AlResult<Void> result) {
                            if (result.success()) {
                                WebDialogHelper.closeWebDialog(getOwnerActivity());
                                // The state is set to idle here, and requestPermissionAndStart
                                // with resetState true forces idle again; this run starts without
                                // FFMPEG.
                                getRecordController().state = RecordController.STATE_IDLE;
                                getRecordController().requestPermissionAndStart(currentActivity(), false, true);
                                Stats.report(78);
                                dismiss();
                            }
                        }
                    });
                }
            });
            bindClick(ResUtil.id("m4399_ope_id_record_menu_my_video"), new View.OnClickListener() {
                // Kept per listener and starting at 0, so the first tap passes unless the device
                // booted less than 500 ms earlier.
                private long lastClickTime;

                @Override
                public void onClick(View view) {
                    long now = SystemClock.elapsedRealtime();
                    // A tap is acted on only if more than 500 ms have passed since the previous
                    // tap. For example, taps at 1000, 1300 and 1700 ms open the list once, because
                    // the later gaps are 300 and 400 ms.
                    if ((now - lastClickTime) > 500) {
                        AbsActivity.launcher(getOwnerActivity(), OperateActivity.class)
                                .fragment(MyVideoFragment.class)
                                .start();
                    }
                    // Updated even for ignored taps, so steady tapping less than 500 ms apart
                    // keeps being ignored.
                    lastClickTime = now;
                }
            });
            bindClick(ResUtil.id("m4399_ope_id_record_menu_set"), new View.OnClickListener() {
                private long lastClickTime;

                @Override
                public void onClick(View view) {
                    long now = SystemClock.elapsedRealtime();
                    // Same 500 ms guard as the my-video item, with its own timestamp.
                    if ((now - lastClickTime) > 500) {
                        clearWindowFlags();
                        RecordSettings.showDialog(getOwnerActivity());
                    }
                    lastClickTime = now;
                }
            });
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            // Reapply the window attributes and refresh the content when focus returns.
            Window window = getWindow();
            // Writing the current attributes back makes flag changes such as the dim take effect
            // on the window.
            if (window != null) window.setAttributes(window.getAttributes());
            if (hasFocus) {
                // Only regaining focus refreshes the content; this re-reads counts and durations
                // and adds the dim flag again.
                initData();
            }
        }

        static void open(Activity activity) {
            // Builds a new dialog on each call, using a default builder that the constructor
            // completes with the layout and width.
            new MenuDialog(activity, new DialogBuilder()).show();
        }

        /**
         * label is a string resource id. The prompt and arrow are made visible, since only items
         * set through here show them.
         */
        private void setMenuItem(ViewGroup menuItem, int label, String itemCount) {
            ((TextView) menuItem.findViewById(ResUtil.id("m4399_record_id_menu_item_tv"))).setText(label);
            TextView prompt = (TextView) menuItem.findViewById(ResUtil.id("m4399_record_id_menu_prompt"));
            prompt.setVisibility(View.VISIBLE);
            prompt.setText(itemCount);
            menuItem.findViewById(ResUtil.id("m4399_record_id_menu_arrow")).setVisibility(View.VISIBLE);
        }
    }
}
