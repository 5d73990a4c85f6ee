/*
 * Plays a local video on a SurfaceView next to a range seek bar and lets the user trim its start
 * and end. It then saves either the untouched input or an ffmpeg-cut copy to the album. Input and
 * output paths come from the fragment arguments in initData, and initView wires the views. The
 * MediaPlayer is created only when the surface exists and is released when the surface goes, with
 * the playback position kept in savedPosition for the next player. Publish and exit both cut
 * through prepareClip, which remembers the last successful ClipSpec so an unchanged range is not
 * cut twice. An atomic action lock keeps those flows from overlapping, and finishEditing tears
 * down and closes at most once.
 */
package cn.m4399.operate.video.edit.ui;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.m4399.operate.AlbumHelper;
import cn.m4399.operate.video.edit.ui.ClipProgressListener;
import cn.m4399.operate.FfmpegTask;
import cn.m4399.operate.ScreenshotTipsLoader;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.StorageChecker;
import cn.m4399.operate.Stats;
import cn.m4399.operate.VideoClipper;
import cn.m4399.operate.component.AbsFullScreenFragment;
import cn.m4399.operate.ffmpeg.FfmpegDynamicLoadHelper;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.IntentLauncher;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.ResultCallback;
import cn.m4399.operate.support.TextUtil;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;
import cn.m4399.operate.support.app.ConfirmDialog;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class VideoEditFragment extends AbsFullScreenFragment {
    /**
     * Tolerance in milliseconds for treating the playhead as sitting on the end handle; with the
     * end at 8000, a position of 7920 counts as at the end and 7890 does not.
     */
    private static final int NEAR_RANGE_MS = 100;

    public static final String INPUT_KEY = "input";
    /**
     * Target file for a trimmed clip; prepareClip writes here and publish saves this file instead
     * of the input when the range was changed.
     */
    public static final String OUTPUT_KEY = "output";

    /**
     * Preference key stored when the user confirms the tips; while it is true, initView does not
     * fetch tips at all.
     */
    public static final String TIPS_OKAYED_KEY = "video_edit_tips_okayed";

    /**
     * Main-thread handler shared by the progress ticker and the delayed unlock, so UI and player
     * calls from both run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while a publish or exit flow runs; tryLockAction's compareAndSet makes a second tap
     * during that flow return without doing anything.
     */
    private final AtomicBoolean actionLocked = new AtomicBoolean(false);
    /**
     * Lets finishEditing run its teardown once even when several callbacks reach it, such as a
     * successful album save, the error dialog or a failed ffmpeg load.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);

    private FrameLayout videoContainer;
    private SurfaceView surfaceView;
    private FrameLayout tipsLayout;
    private ImageButton playButton;
    private VideoEditSeekBarView seekBar;

    private String inputPath;
    private String outputPath;

    private MediaPlayer mediaPlayer;
    /**
     * Set when this fragment starts the player and cleared on pause or completion; onCompletion
     * only updates the UI while it is true.
     */
    private boolean playing;
    /**
     * Captured by releasePlayer and replayed in onPrepared, so a recreated surface resumes where
     * the old player stopped; it is 0 on the first open.
     */
    private int savedPosition;
    VideoClipper clipper;
    private int videoWidth;
    private int videoHeight;
    /**
     * Spec of the last clip cut successfully; prepareClip reports success without cutting when the
     * new spec equals it.
     */
    ClipSpec lastClip;
    FfmpegDynamicLoadHelper ffmpegHelper;
    /**
     * Feeds interpolated positions into seekTo; it is only used for jumps to the end handle.
     */
    private ValueAnimator seekAnimator;

    /**
     * Clears the action lock; every exit from a locked flow reaches this, directly or through
     * unlockActionAfter.
     */
    private void releaseAction() {
        actionLocked.set(false);
    }

    /**
     * Ticker that moves the seek bar with playback and stops at the end handle. The next run waits
     * at most 33 ms and never longer than the time left, so with current 9980 and end 10000 it
     * waits 20 ms and the stop lands close to the handle.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null) {
                int end = seekBar.getEndTime();
                int current = mediaPlayer.getCurrentPosition();
                if (current < end) {
                    seekBar.scrollToPosition(current);
                    handler.postDelayed(this, Math.min(33, end - current));
                } else {
                    // When the end handle sits at the real duration, the player's own completion
                    // listener handles the stop, so only a trimmed end is paused here; in both
                    // cases the ticker stops rescheduling itself.
                    if (end != mediaPlayer.getDuration()) {
                        pausePlayback();
                    }
                }
            }
        }
    };

    /**
     * Loads the tips asynchronously and shows them only for a successful result with non-empty
     * text; on failure the banner stays hidden.
     */
    private void fetchTips() {
        ScreenshotTipsLoader.load(new ResultCallback<ScreenshotTipsLoader.Tips>() {
            @Override
            public void onResult(AlResult<ScreenshotTipsLoader.Tips> result) {
                if (result.success()) {
                    String tips = result.data().editTips;
                    if (TextUtil.notEmpty(tips)) {
                        showTips(tips);
                    }
                }
            }
        });
    }

    private void saveTipsOkayed() {
        Prefs.putBoolean(TIPS_OKAYED_KEY, true);
    }

    /**
     * Shows the play button and its label and fades the button in over 300 ms; hidePlayButton uses
     * INVISIBLE, so toggling never shifts the layout.
     */
    private void showPlayButton() {
        playButton.setVisibility(View.VISIBLE);
        findView(ResUtil.getId("m4399_ope_id_tv_play")).setVisibility(View.VISIBLE);

        AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(300);
        playButton.startAnimation(animation);
    }

    private void startProgressUpdates() {
        // The first run happens as soon as the main queue reaches it; after that the runnable
        // reschedules itself.
        handler.post(progressUpdater);
    }

    private void stopProgressUpdates() {
        // Drops any pending ticker run, so a paused player no longer drags the seek bar.
        handler.removeCallbacks(progressUpdater);
    }

    private void showVideoErrorDialog() {
        // Non-cancelable dialog whose only button closes the editor through finishEditing; it is
        // used both for a failed player setup and for player errors.
        AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                .setTitle(ResUtil.getString("m4399_ope_video_edit_video_error_dialog_title"))
                .setWidth(ResUtil.getDimen("m4399_dialog_width_medium"))
                .setCancelable(false)
                .setPositiveButton(ResUtil.getString("m4399_action_confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        finishEditing();
                    }
                });
        new ConfirmDialog(getHostActivity(), builder, ResUtil.getString(
                "m4399_ope_video_edit_video_error_dialog_message")).show();
    }

    /**
     * On publish button clicked.
     * <p>
     * Clip the clip if it is trimmed, then publish it.
     */
    private void onPublishClicked() {
        // A publish tap while another publish or exit is running is ignored.
        if (!tryLockAction()) {
            return;
        }

        if (isTrimmed()) {
            // The clip is trimmed, then clip it before save to album.
            prepareClip(new ResultCallback<Void>() {
                @Override
                public void onResult(AlResult<Void> result) {
                    if (result.success()) {
                        // After a successful cut, the trimmed file at outputPath is what gets
                        // saved.
                        saveToAlbum(outputPath);
                        // The lock is held another 500 ms after the save starts so a quick second
                        // tap cannot start another save; a failed cut releases it at once so the
                        // user can retry.
                        unlockActionAfter(500);
                    } else {
                        releaseAction();
                    }
                }
            });
        } else {
            // Just to save it.
            saveToAlbum(inputPath);
            unlockActionAfter(500);
        }
    }

    /**
     * Keeps the current position before releasing so the next player can seek back to it; nulling
     * the field turns the other player helpers into no-ops until a new surface creates a player.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            savedPosition = mediaPlayer.getCurrentPosition();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    // Parameters of one clip; an unchanged clip is not cut again.
    static class ClipSpec {
        public final String inputPath;
        public final long startMs;
        public final long durationMs;
        public final String outputPath;

        public ClipSpec(@NonNull String inputPath, long startMs, long durationMs,
                        @NonNull String outputPath) {
            this.inputPath = inputPath;
            this.startMs = startMs;
            this.durationMs = durationMs;
            this.outputPath = outputPath;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            // All four fields must match, with paths compared through TextUtils.equals;
            // equals(null) is false, so the first prepareClip always cuts.
            return obj instanceof ClipSpec
                    && TextUtils.equals(inputPath, ((ClipSpec) obj).inputPath)
                    && startMs == ((ClipSpec) obj).startMs
                    && durationMs == ((ClipSpec) obj).durationMs
                    && TextUtils.equals(outputPath, ((ClipSpec) obj).outputPath);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Keeps the host in portrait while the editor is attached.
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void showTips(@NonNull String tips) {
        // Fills in the text, shows the banner and tightens the video container's margins to 16 dp
        // on top and 22 dp below to make room; hideTips restores both to 40 dp.
        setText(ResUtil.getId("m4399_ope_id_tv_tips_text"), tips);

        tipsLayout.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        params.topMargin = ResUtil.dpToPx(16.0F);
        params.bottomMargin = ResUtil.dpToPx(22.0F);
        videoContainer.setLayoutParams(params);
    }

    private boolean tryLockAction() {
        // Only the caller that flips the flag from false to true gets true; any other caller must
        // return without acting.
        return actionLocked.compareAndSet(false, true);
    }

    private void showExitDialog() {
        // The lock is taken before the trimmed check, so the dialog and the direct close both run
        // under it.
        if (!tryLockAction()) {
            return;
        }

        // Untrimmed input has nothing to lose, so the editor closes without asking.
        if (isTrimmed()) {
            // The clip is trimmed, show the dialog to confirm the giving up.
            AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                    .setLayout(ResUtil.getLayout("m4399_ope_video_edit_exit_dialog"))
                    .setWidth(ResUtil.getDimen("m4399_dialog_width_medium"))
                    .setTitle(ResUtil.getString("m4399_ope_video_edit_exit_dialog_title"))
                    .setCancelable(false)
                    .setNegativeButton(ResUtil.getString("m4399_ope_video_edit_exit_dialog_negative_text"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            // Discards the trim and closes the editor without cutting.
                            finishEditing();
                            releaseAction();
                        }
                    })
                    .setPositiveButton(ResUtil.getString("m4399_ope_video_edit_exit_dialog_positive_text"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                            // Cuts the clip first; on success the output is recorded with
                            // AlbumHelper.record and the editor closes, on failure the user stays
                            // in the editor with the lock released.
                            prepareClip(new ResultCallback<Void>() {
                                @Override
                                public void onResult(AlResult<Void> result) {
                                    if (result.success()) {
                                        AlbumHelper.record(outputPath);
                                        finishEditing();
                                    }
                                    releaseAction();
                                }
                            });
                        }
                    });
            final Dialog dialog = new ActionDialog(getHostActivity(), builder) {
                @Override
                protected void initViews() {
                    // The close icon only dismisses the dialog and frees the lock, leaving the
                    // editor open with its trim.
                    setClickListener(ResUtil.getId("m4399_ope_id_ib_close"), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismiss();
                            releaseAction();
                        }
                    });
                }
            };
            dialog.show();
        } else {
            finishEditing();
            releaseAction();
        }
    }

    private void cancelSeekAnimation() {
        // Stops a running scrub so it cannot issue more seeks after a newer seek or playback
        // start.
        if (seekAnimator != null && seekAnimator.isStarted()) {
            seekAnimator.cancel();
        }
    }

    private boolean isAtEnd() {
        // "At the end" means the seek bar sits within NEAR_RANGE_MS of the end handle.
        return isNearEnd(seekBar.getCurrentTime());
    }

    private void finishEditing() {
        // Pauses and releases the player and clipper, then calls ffmpegHelper.load again and
        // closes the fragment from its callback whatever the result, so closing waits for that
        // call to report back.
        if (finished.compareAndSet(false, true)) {
            pausePlayback();
            releasePlayer();
            clipper.release();
            ffmpegHelper.load(false, new ResultCallback<Void>() {
                @Override
                public void onResult(AlResult<Void> result) {
                    close();
                }
            });
        }
    }

    private void hidePlayButton() {
        playButton.setVisibility(View.INVISIBLE);
        findView(ResUtil.getId("m4399_ope_id_tv_play")).setVisibility(View.INVISIBLE);
    }

    private void hideTips() {
        // GONE removes the banner from the layout, and the margins go back to 40 dp; initView
        // calls this first so the screen starts without the banner.
        tipsLayout.setVisibility(View.GONE);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        params.topMargin = params.bottomMargin = ResUtil.dpToPx(40.0F);
        videoContainer.setLayoutParams(params);
    }

    private void initSeekAnimator() {
        // One reusable animator: each start replays 500 ms of decelerating int values into seekTo
        // with no listener, which looks like fast scrubbing; seekWithAnimation sets the values
        // before each start.
        seekAnimator = new ValueAnimator();
        seekAnimator.setDuration(500);
        seekAnimator.setInterpolator(new DecelerateInterpolator());
        seekAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                seekTo((int) valueAnimator.getAnimatedValue(), null);
            }
        });
    }

    private boolean isTrimmed() {
        // The range counts as changed if either handle has moved; this picks between cutting first
        // and saving the input as it is.
        return seekBar.isStartTrimmed() || seekBar.isEndTrimmed();
    }

    private boolean wasTipsOkayed() {
        return Prefs.getBoolean(TIPS_OKAYED_KEY, false);
    }

    private void updateVideoLayout() {
        // Fits the SurfaceView inside its parent keeping the video's aspect ratio. It returns
        // early until both the video size and the parent size are known, which is why both the
        // size listener and the layout listener call it. A 1920x1080 video in a 1080x1500 parent
        // takes the first branch: width 1080, height 1080*1080/1920 = 607.
        ViewGroup parent = (ViewGroup) surfaceView.getParent();

        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();

        if (videoWidth == 0 || videoHeight == 0
                || parentWidth == 0 || parentHeight == 0) {
            return;
        }

        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();

        // Cross-multiplying compares the two aspect ratios in integers without division.
        if (videoWidth * parentHeight > videoHeight * parentWidth) {
            // Video is wider than the container: fit the width
            layoutParams.width = parentWidth;
            layoutParams.height = videoHeight * parentWidth / videoWidth;
        } else {
            // Otherwise fit the height
            layoutParams.width = videoWidth * parentHeight / videoHeight;
            layoutParams.height = parentHeight;
        }

        surfaceView.setLayoutParams(layoutParams);
    }

    private void pausePlayback() {
        // Acts only on a playing player, so repeated calls do nothing; it stops the ticker and
        // brings the play button back.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playing = false;

            stopProgressUpdates();

            showPlayButton();
        }
    }

    private void startPlayback() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            // From the end handle, playback first seeks back to the start handle and starts only
            // when that seek completes, so it does not begin at the very position that would pause
            // it again.
            if (isAtEnd()) {
                seekWithListener(seekBar.getStartTime(), new MediaPlayer.OnSeekCompleteListener() {
                    @Override
                    public void onSeekComplete(MediaPlayer player) {
                        hidePlayButton();
                        mediaPlayer.start();
                        playing = true;
                    }
                });
            } else {
                hidePlayButton();
                mediaPlayer.start();
                playing = true;
            }

            startProgressUpdates();
        }
    }

    @Override
    protected boolean initData() {
        // ffmpeg loading starts here in the background and a failed load closes the editor;
        // getArguments is dereferenced directly, so the fragment must be created with an arguments
        // bundle.
        ffmpegHelper = new FfmpegDynamicLoadHelper(getHostActivity());
        clipper = new VideoClipper();
        ffmpegHelper.load(false, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (!result.success()) {
                    finishEditing();
                }
            }
        });

        Bundle args = getArguments();
        inputPath = args.getString(INPUT_KEY);
        outputPath = args.getString(OUTPUT_KEY);
        return true;
    }

    @Override
    protected void initView() {
        // The views must be found before initSeekAnimator and the listeners below use them.
        videoContainer = (FrameLayout) findView(ResUtil.getId("m4399_ope_id_fl_video"));
        surfaceView = (SurfaceView) findView(ResUtil.getId("m4399_ope_id_sv_video"));
        tipsLayout = (FrameLayout) findView(ResUtil.getId("m4399_ope_id_fl_tips"));
        playButton = (ImageButton) findView(ResUtil.getId("m4399_ope_id_ibtn_play"));
        seekBar = (VideoEditSeekBarView) findView(ResUtil.getId("m4399_ope_id_sb_seek_bar"));

        initSeekAnimator();

        // Setup buttons
        setClickListener(ResUtil.getId("m4399_ope_id_ibtn_back"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExitDialog();
            }
        });
        setClickListener(ResUtil.getId("m4399_ope_id_btn_publish"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPublishClicked();
            }
        });

        // The banner starts hidden; tips are fetched only if the user has not confirmed them
        // before, and confirming stores the flag and hides the banner.
        hideTips();
        if (!wasTipsOkayed()) {
            fetchTips();
        }

        setClickListener(ResUtil.getId("m4399_ope_id_btn_tips_ok"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveTipsOkayed();
                hideTips();
            }
        });

        // The seek bar gets the input path, and only user-driven range changes reach the player.
        seekBar.setPath(inputPath);
        seekBar.setOnChangedListener(new VideoEditSeekBarView.OnRangeChangedListener() {

            @Override
            public void onRangeChanged(int position, boolean actively) {
                // A user's scroll or handle move pauses playback and shows the frame under the
                // marker.
                if (actively) {
                    pausePlayback();
                    seekWithAnimation(position);
                }
            }
        });
        // Tapping the video toggles playback; taps before the player exists are ignored.
        videoContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        pausePlayback();
                    } else {
                        startPlayback();
                    }
                }
            }
        });

        // Any change to the surface's bounds triggers a re-fit, since the fit depends on the
        // parent's current size.
        surfaceView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                                       int oldRight, int oldBottom) {
                if (left != oldLeft || top != oldTop || right != oldRight || bottom != oldBottom) {
                    updateVideoLayout();
                }
            }
        });

        // The player lives exactly as long as the surface: it is built in surfaceCreated and
        // paused and released in surfaceDestroyed.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
                // Any setup exception, such as an unreadable input path, shows the error dialog,
                // which closes the editor.
                try {
                    prepareMediaPlayer(holder);
                } catch (Exception e) {
                    Logger.error(e);
                    showVideoErrorDialog();
                }
            }

            @Override
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width,
                                       int height) {

            }

            @Override
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
                pausePlayback();
                releasePlayer();
            }
        });
    }

    @Override
    public boolean onBackPressed() {
        // System back goes through the same exit flow as the back button, and returning true
        // consumes the event.
        showExitDialog();
        return true;
    }

    private void saveToAlbum(@NonNull final String output) {
        // The editor closes only after the album save succeeds; on failure it stays open.
        AlbumHelper.save(getHostActivity(), output, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                if (result.success()) {
                    finishEditing();
                }
            }
        });
    }

    private boolean isNearEnd(int currentMs) {
        // Absolute distance, so positions slightly before or after the end handle both count as
        // near it.
        return Math.abs(currentMs - seekBar.getEndTime()) <= NEAR_RANGE_MS;
    }

    @Override
    protected int getLayoutId() {
        return ResUtil.getLayout("m4399_ope_video_edit");
    }

    private void reportClipDuration(long durationMs) {
        // Sends the clip length, as a string inside a JSON object, to Stats; a JSONException is
        // only printed.
        try {
            Stats.onEvent(77, new JSONObject()
                    .put("duration", Long.toString(durationMs))
                    .toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void seekWithAnimation(int position) {
        // Any running scrub is cancelled first. A jump exactly to the end handle is animated from
        // at most 5000 ms before it, so with current 2000 and end 30000 it animates 25000 to
        // 30000. Any other target is seeked to directly.
        cancelSeekAnimation();

        if (mediaPlayer != null) {
            if (seekAnimator != null && position == seekBar.getEndTime()) {
                int startPosition = Math.max(mediaPlayer.getCurrentPosition(), position - 5000);
                seekAnimator.setIntValues(startPosition, position);
                seekAnimator.start();
            } else {
                seekTo(position, null);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void prepareMediaPlayer(@NonNull SurfaceHolder holder) throws Exception {
        // Builds a new player on the surface and prepares it asynchronously; the listeners set
        // below do the rest after this method returns.
        mediaPlayer = new MediaPlayer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build();
            mediaPlayer.setAudioAttributes(attributes);
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }

        mediaPlayer.setDisplay(holder);
        mediaPlayer.setScreenOnWhilePlaying(true);
        mediaPlayer.setDataSource(inputPath);

        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {

            @Override
            public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
                videoWidth = width;
                videoHeight = height;
                updateVideoLayout();
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer player) {
                // The surface background is made transparent only once the player is prepared.
                surfaceView.setBackgroundColor(Color.TRANSPARENT);

                // The seek bar's range is set from the real duration, and a selection can't be
                // shorter than 1000 ms.
                seekBar.setRange(0, mediaPlayer.getDuration(), 1000);
                // Returns to the position saved by releasePlayer, which is 0 on the first open.
                seekWithAnimation(savedPosition);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                // Reached when playback runs to the real end; the seek bar is snapped to the end
                // handle so isAtEnd holds and the next play restarts from the start handle.
                if (playing) {
                    stopProgressUpdates();
                    seekBar.scrollToPosition(seekBar.getEndTime());
                    showPlayButton();
                    playing = false;
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                if (Logger.enabled()) {
                    Logger.log("video error: what %d, extra %d", what, extra);
                }
                showVideoErrorDialog();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        mediaPlayer.prepareAsync();
    }

    private void seekTo(int position, @Nullable MediaPlayer.OnSeekCompleteListener listener) {
        if (mediaPlayer != null) {
            // The seek-complete listener is replaced on every seek, so a null listener also clears
            // one left by an earlier startPlayback.
            mediaPlayer.setOnSeekCompleteListener(listener);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26, SEEK_CLOSEST lands on the requested frame instead of a nearby sync
                // frame, so trim points show the exact frame.
                mediaPlayer.seekTo(position, MediaPlayer.SEEK_CLOSEST);
            } else {
                mediaPlayer.seekTo(position);
            }
        }
    }

    private void unlockActionAfter(long delayMs) {
        // Releases the lock after delayMs on the main thread, keeping double taps out for that
        // long.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                releaseAction();
            }
        }, delayMs);
    }

    private void prepareClip(@NonNull final ResultCallback<Void> callback) {
        // The duration is end minus start from the seek bar, so a range of 2000 to 9000 cuts 7000
        // ms from 2000. The steps are: compare with the last clip, check storage, load ffmpeg,
        // then cut behind the progress dialog, and any failed step reports BAD to the caller.
        final ClipSpec clip = new ClipSpec(inputPath, seekBar.getStartTime(),
                seekBar.getEndTime() - seekBar.getStartTime(), outputPath);

        if (clip.equals(lastClip)) {
            callback.onResult(AlResult.OK);
            return;
        }

        // The output directory must have room for the input's size plus 50000000 bytes, so a
        // 120000000-byte input needs 170000000 bytes free.
        long inputSize = new File(inputPath).length();
        String outputDir = "" + new File(outputPath).getParent();
        new StorageChecker(inputSize + 50000000L).checkSpace(getHostActivity(),
                outputDir,
                new ResultCallback<Void>() {
                    @Override
                    public void onResult(AlResult<Void> result) {
                        if (result.success()) {
                            // Now, the space of output dir is available.
                            ffmpegHelper.load(false, new ResultCallback<Void>() {
                                @Override
                                public void onResult(AlResult<Void> result) {
                                    if (result.success()) {
                                        showProgressDialog(clip, new ResultCallback<Void>() {
                                            @Override
                                            public void onResult(AlResult<Void> result) {
                                                if (result.success()) {
                                                    // Only a successful cut is remembered, so a failed
                                                    // or cancelled one is tried again on the next
                                                    // attempt.
                                                    lastClip = clip;
                                                }
                                                callback.onResult(result);
                                            }
                                        });
                                    } else {
                                        callback.onResult(AlResult.BAD);
                                    }
                                }
                            });
                        } else {
                            callback.onResult(AlResult.BAD);
                        }
                    }
                });
    }

    private void showProgressDialog(@NonNull final ClipSpec clip,
                                    @NonNull final ResultCallback<Void> callback) {
        AbsDialog.DialogBuilder builder = new AbsDialog.DialogBuilder()
                .setLayout(ResUtil.getLayout("m4399_ope_video_edit_progress_dialog"))
                .setWidth(ResUtil.getDimen("m4399_dialog_width_medium"))
                .setTheme(ResUtil.getStyle("m4399.Theme.Dialog.Base"))
                .setCancelable(false)
                .setTitle(ResUtil.getString("m4399_ope_video_edit_progress_bar_dialog_title"));
        // The cut starts when the dialog builds its views, and the bar uses 10000 steps so
        // fractional progress keeps fine resolution.
        ProgressBarDialog dialog = new ProgressBarDialog(getHostActivity(), builder) {
            // Set by the cancel button so a cancelled cut does not show the failure message; the
            // caller still gets BAD if the task then reports failure.
            boolean cancelled = false;

            @Override
            protected void initViews() {
                super.initViews();

                setMax(10000);
                setProgress(0);

                final FfmpegTask task = clipper.clipVideo(clip.inputPath, clip.startMs,
                        clip.durationMs, clip.outputPath, new ClipProgressListener() {
                            @Override
                            public void onStart() {
                                setProgress(0);
                            }

                            @Override
                            public void onProgress(float progress) {
                                // Maps the 0 to 1 fraction onto the bar, so a progress of 0.37
                                // shows 3700 of 10000.
                                setProgress((int) (getMax() * progress));
                            }

                            @Override
                            public void onComplete(boolean success, @Nullable String message) {
                                // The dialog is filled and dismissed before the result is passed
                                // on, whether the cut succeeded or not.
                                setProgress(getMax());
                                dismiss();

                                if (!cancelled && !success) {
                                    IntentLauncher.show(ResUtil.getString("m4399_ope_video_clip_failed"));
                                }
                                if (success) {
                                    reportClipDuration(clip.durationMs);
                                }
                                callback.onResult(success ? AlResult.OK : AlResult.BAD);
                            }
                        });

                // Cancelling only marks the flag and asks the task to stop; the dialog closes when
                // the task reports completion.
                setClickListener(ResUtil.getId("m4399_ope_id_btn_cancel"), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancelled = true;
                        task.cancel();
                    }
                });
            }
        };
        dialog.show();
    }

    private void seekWithListener(int position,
                                  @Nullable MediaPlayer.OnSeekCompleteListener listener) {
        // Cancelling the scrub first keeps its pending values from overriding this seek and its
        // listener.
        cancelSeekAnimation();
        seekTo(position, listener);
    }
}
