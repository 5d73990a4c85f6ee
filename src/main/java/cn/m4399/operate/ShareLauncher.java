package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.IntentLauncher;
import cn.m4399.operate.support.ResultCallback;

/**
 * Hands a recorded video to the game store app, or opens the game store (its download page when
 * it is not installed) when it is too old to take one.
 */
public class ShareLauncher {
    static final String GAME_STORE = "com.m4399.gamecenter";
    static final String EXTRA_COVER = "cover";
    static final String EXTRA_THUMBNAIL = "thumbnail";
    static final String EXTRA_SIZE = "size";
    static final String EXTRA_DURATION = "duration";

    private String cover;
    private String video;
    private String thumbnail;
    private long fileSize;
    private int duration;

    /**
     * Opens the game store, or its page in the app market when it is not installed.
     */
    public void launch(Activity activity) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(GAME_STORE);
        // The launch intent is null when the store app is not installed or has no launcher
        // activity.
        if (intent == null) {
            // A market: URI opens the store's page in an app market.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + GAME_STORE));
        }
        IntentLauncher.start(activity, intent);
    }

    /**
     * @param cover     the game's icon, a path or a content URI, as the video and the thumbnail
     * @param fileSize  the video's size in bytes
     * @param duration  the video's length in seconds
     */
    public ShareLauncher setContent(String cover, String video, String thumbnail, long fileSize, int duration) {
        this.cover = cover;
        this.video = video;
        this.thumbnail = thumbnail;
        this.fileSize = fileSize;
        this.duration = duration;
        return this;
    }

    /**
     * Sends the video to the game store; the callback gets OK once the store is started, BAD if
     * it cannot be.
     */
    public void share(Activity activity, ResultCallback<Void> callback) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setPackage(GAME_STORE)
                .setType("video/*")
                .putExtra(Intent.EXTRA_STREAM, uriOf(video))
                .putExtra(EXTRA_COVER, uriOf(cover))
                .putExtra(EXTRA_THUMBNAIL, uriOf(thumbnail))
                .putExtra(EXTRA_SIZE, fileSize)
                .putExtra(EXTRA_DURATION, duration)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // OK means only that the store was started, not that it accepted the video.
        callback.onResult(IntentLauncher.start(activity, intent) ? AlResult.OK : AlResult.BAD);
    }

    private static Uri uriOf(String pathOrUri) {
        // Anything not starting with "content:" is taken as a file path. A null argument throws,
        // so setContent must run before share.
        return pathOrUri.startsWith("content:") ? Uri.parse(pathOrUri) : Uri.fromFile(new File(pathOrUri));
    }
}
