/*
 * Shows a share dialog for a recorded video: a rounded thumbnail and a one-row grid of three
 * channels. The video path sits in a static field, so the dialog, ShareTask and the storage
 * lookups all refer to the same file. share() opens the dialog and wraps the caller's callback, so
 * that a successful share also moves the record into the published list. A channel click checks
 * the network and, for two channels, that the target app is installed. shareTo then asks storage
 * for a record if the dialog has none yet, and posts a ShareTask to run 500 ms later, which loads
 * the record and hands the video to the target app.
 */
package cn.m4399.operate.video.record.storage;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.ItemAdapter;
import cn.m4399.operate.ItemViewHolder;
import cn.m4399.operate.Stats;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ActivityCheck;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.IntentLauncher;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.video.record.container.RecordController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class PublishDialog extends ActionDialog {
    /**
     * Full activity names for the explicit ACTION_SEND intent that ShareTask builds for the two
     * non-store channels.
     */
    private static final String QQ_JUMP_ACTIVITY = "com.tencent.mobileqq.activity.JumpActivity";
    private static final String WECHAT_SHARE_ACTIVITY = "com.tencent.mm.ui.tools.ShareImgUI";

    private final String gameStoreMinVersion = "6.7.0";
    private final String fileProviderMinVersion = "6.8.0";

    /**
     * Set by share() before the dialog is built; every later lookup of the record by path uses
     * this value.
     */
    static String videoPath;
    /**
     * Null when storage had no record for the path when share() ran. ShareTask fills it in after
     * shareTo has asked storage to create one.
     */
    VideoModel videoModel;
    final ResultCallback<Void> callback;
    /**
     * Set by the first channel click that finds no record, so later clicks don't request a new
     * record, while each task still reloads it by path.
     */
    boolean shareRequested;

    /**
     * The callback is the wrapper built in share(), so every result passed to it also reaches the
     * outer caller.
     */
    PublishDialog(@NonNull final Activity activity, final VideoModel item, ResultCallback<Void> callback) {
        super(activity,
                new AbsDialog.DialogBuilder().width(ResUtil.dimen("m4399_ope_dialog_width_304"))
                        .theme(ResUtil.style("m4399.Theme.Dialog.Base"))
                        .layout(ResUtil.layout("m4399_record_publish_dialog")));
        this.videoModel = item;
        this.callback = callback;
        setOwnerActivity(activity);
    }

    /**
     * Uses available() as the size, so the result is 0 when the file cannot be opened.
     */
    final long getFileSize(String videoPath) {
        long fileSize = 0;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(videoPath);
            fileSize = fis.available();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileSize;
    }

    /**
     * The cover is stored in an op_video folder under the app's external files directory, named
     * after the game key. It is only written when missing, so later calls return the existing
     * file. If saving fails, the exception is printed and the path is still returned.
     */
    final String getCoverImagePath() {
        Context context = AppContext.getContext();
        String coverPath = FileUtils.join(FileUtils.join(context.getExternalFilesDir(null).getAbsolutePath(),
                "op_video"), AccountProvider.instance().getGameConfig().gameInfo.key + "icon.jpg");
        if (!FileUtils.exists(coverPath)) {
            // Save the icon of the top running app as the cover
            try {
                ActivityManager am = (ActivityManager) (context.getSystemService(Context.ACTIVITY_SERVICE));
                // One task is asked for, and the package of its top activity decides whose
                // launcher icon becomes the cover.
                List<ActivityManager.RunningTaskInfo> runningTasks = am.getRunningTasks(1);
                String packageName = runningTasks.get(0).topActivity.getPackageName();
                PackageManager pm = context.getPackageManager();
                ApplicationInfo info = pm.getApplicationInfo(packageName, 0);

                BitmapDrawable drawable = (BitmapDrawable) info.loadIcon(pm);
                Bitmap bitmap = drawable.getBitmap();
                File file = new File(coverPath);
                FileOutputStream outStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.flush();
                outStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return coverPath;
    }

    /**
     * Storage is always reached through the controller singleton, so this dialog and ShareTask
     * share one recordStorage.
     */
    static RecordController getRecordContainer() {
        return RecordController.getInstance();
    }

    @Override
    protected void initView() {
        setClickListener(ResUtil.id("m4399_ope_share_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing reports BAD, so the wrapper in share() passes the failure on and leaves
                // the record where it is.
                callback.onResult(AlResult.BAD);
                dismiss();
            }
        });
        GridView gridView = findViewById(ResUtil.id("m4399_ope_share_gv_channel"));
        ImageView thumb = findViewById(ResUtil.id("m4399_ope_share_iv_pic"));
        RoundedBitmapDrawable thumbDrawable = null;
        // A stored record brings its own thumbnail file; without one, a frame is pulled from the
        // video at videoPath.
        if (videoModel != null) {
            thumbDrawable = RoundedBitmapDrawableFactory.create(getOwnerActivity().getResources(),
                    videoModel.thumbnailPath);
        } else {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(PublishDialog.videoPath);
                // getFrameAtTime takes microseconds, so 500 asks for the frame closest to half a
                // millisecond in, which is the start of the clip.
                Bitmap thumbnail = retriever.getFrameAtTime(500, MediaMetadataRetriever.OPTION_CLOSEST);
                thumbDrawable = RoundedBitmapDrawableFactory.create(getOwnerActivity().getResources(), thumbnail);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Against API 29 and later, release declares an IOException.
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Null here means the frame could not be read; the image view is then given null and shows
        // no thumbnail.
        if (thumbDrawable != null) {
            thumbDrawable.setCornerRadius(ResUtil.dip(12.0F));
        }
        thumb.setImageDrawable(thumbDrawable);
        setupChannels(getOwnerActivity(), gridView);
    }

    /**
     * Entry point for sharing a video by its path. The stored record is looked up before the
     * dialog is built, and the dialog gets it (or null) together with the wrapping callback. The
     * outer callback hears each result before any storage move happens.
     */
    public static void share(@NonNull final Activity activity, String videoPath, final ResultCallback<Void> callback) {
        PublishDialog.videoPath = videoPath;
        final VideoModel model = getRecordContainer().recordStorage.findVideo(PublishDialog.videoPath);
        // Fixed when the dialog opens, so the move after a share depends on whether a record
        // existed then, even if shareTo has created one since.
        final boolean noLocalVideo = (model == null);
        PublishDialog publishDialog = new PublishDialog(activity, model, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                callback.onResult(result);
                if (result.success()) {
                    // After a successful share, the record moves to the published list if it was
                    // not stored before or if it is a draft.
                    if (noLocalVideo || model.type == VideoModel.TYPE_DRAFT) {
                        getRecordContainer().recordStorage.moveToPublished(PublishDialog.videoPath);
                    }
                }
            }
        });
        publishDialog.show();

        Stats.record(65);
    }

    /**
     * Channels are told apart on click by their display name, so each name string doubles as the
     * channel's identity. The order here is the order shown in the grid.
     */
    private void setupChannels(final Activity activity, GridView gridView) {
        final ArrayList<ShareChannel> channels = new ArrayList<ShareChannel>();
        channels.add(new ShareChannel(ResUtil.string(ResUtil.stringId("m4399_ope_share_game_store")),
                ResUtil.drawable("m4399_ope_share_gamebox_icon")));
        channels.add(new ShareChannel(ResUtil.string(ResUtil.stringId("m4399_ope_share_qq")),
                ResUtil.drawable("m4399_ope_share_qq_icon")));
        channels.add(new ShareChannel(ResUtil.string(ResUtil.stringId("m4399_record_publish_wechat")),
                ResUtil.drawable("m4399_ope_share_weixin")));

        // One line
        gridView.setNumColumns(channels.size());
        gridView.setAdapter(new ItemAdapter(gridView, channels, ChannelViewHolder.class,
                ResUtil.layout("m4399_ope_share_channel_item")));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The network check comes first, so with no connection no record is requested and
                // no task is posted.
                if (!ActivityCheck.isNetworkAvailable()) {
                    IntentLauncher.toast(ResUtil.stringId("m4399_network_error_no_connection"));
                    return;
                }
                ShareChannel channel = (ShareChannel) parent.getAdapter().getItem(position);
                if (channel.name.equals(ResUtil.string(ResUtil.stringId("m4399_ope_share_game_store")))) {
                    // The class name is empty because ShareTask takes the game-store branch for
                    // this package and never builds a component from it.
                    shareTo(activity, "com.m4399.gamecenter", "");
                } else if (channel.name.equals(ResUtil.string(ResUtil.stringId("m4399_ope_share_qq")))) {
                    if (ActivityCheck.isQqInstalled()) {
                        shareTo(activity, "com.tencent.mobileqq", QQ_JUMP_ACTIVITY);
                    } else {
                        // A missing app only shows a toast, so shareTo is not called and no record
                        // is requested.
                        IntentLauncher.toast(ResUtil.stringId("m4399_ope_share_install_qq_worn"));
                    }
                } else if (channel.name.equals(ResUtil.string(ResUtil.stringId("m4399_record_publish_wechat")))) {
                    if (ActivityCheck.isWechatInstalled()) {
                        shareTo(activity, "com.tencent.mm", WECHAT_SHARE_ACTIVITY);
                    } else {
                        IntentLauncher.toast(ResUtil.stringId("m4399_ope_share_install_wechat_worn"));
                    }
                }
            }
        });
    }

    /**
     * Plain holder for a label and a drawable resource id, bound into one grid cell by
     * ChannelViewHolder.
     */
    private static class ShareChannel {
        String name;
        int iconRes;

        ShareChannel(String name, int iconRes) {
            this.name = name;
            this.iconRes = iconRes;
        }
    }

    private static class ChannelViewHolder extends ItemViewHolder<ShareChannel> {
        private ImageView icon;
        private TextView nameView;
        private TextView labelView;

        @Override
        protected void findViews(View root) {
            icon = root.findViewById(ResUtil.id("m4399_ope_share_item_iv"));
            nameView = root.findViewById(ResUtil.id("m4399_ope_share_item_tv"));
            labelView = root.findViewById(ResUtil.id("m4399_ope_share_item_tv_label"));
        }

        @Override
        protected void bind(int position, ShareChannel data) {
            icon.setImageResource(data.iconRes);
            nameView.setText(data.name);
            // The extra label is shown only on the game-store cell and hidden with GONE on the
            // others, so it takes no space there.
            labelView.setVisibility(data.name.equals(ResUtil.string(ResUtil.stringId("m4399_ope_share_game_store"))) ?
                    View.VISIBLE : View.GONE);
        }
    }

    /**
     * Can run once per channel click. Only the first click on a dialog without a record triggers
     * generateThumbnail, but every click posts its own task.
     */
    private void shareTo(final Activity activity, final String packageName, final String className) {
        if (videoModel == null && !shareRequested) {
            // No stored record yet: add one, the share task loads it again
            shareRequested = true;
            getRecordContainer().recordStorage.generateThumbnail(videoPath, VideoModel.TYPE_PUBLISHED);
        }
        // The task runs on the record controller 500 ms after the click; when a record was
        // requested, ShareTask reads it back by path at that point.
        getRecordContainer().postDelayed(new ShareTask(this, packageName, activity, className), 500L);
    }
}
