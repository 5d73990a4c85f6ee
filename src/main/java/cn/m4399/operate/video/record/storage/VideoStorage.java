/*
 * Manages recorded video files under the app's external files directory and their rows in a local
 * SQLite table. A recording gets a timestamped .mp4 path from createVideoFile. generateThumbnail
 * then runs a background task that reads the file's duration, saves an early frame as a JPEG
 * beside the video and inserts the row. Later calls list drafts or published videos, move a path
 * to published, or delete both the files and the row. Every table call goes through VideoTable
 * under a static lock, and a preference timestamp records which drafts the user has seen.
 */
package cn.m4399.operate.video.record.storage;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import cn.m4399.operate.FileUtils;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;
import cn.m4399.operate.video.record.container.RecordSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Storage manager for videos.
 */

public class VideoStorage {
    private static final String DB_NAME = "OpVideo.db";
    private static final String TABLE_NAME = "op_video";
    private static final String VIDEO_SUFFIX = ".mp4";
    private static final String VIDEO_DIR = "op_video";
    private static final String KEY_DRAFTS_SEEN = "key_video_drafts_seen";
    /**
     * Fixed at construction. Every path this class generates lives in this directory.
     */
    private final String videoDir;
    private final VideoTable database;
    /**
     * Set only by createVideoFile(true) and returned by createVideoFile(false).
     */
    private String currentPath;

    /**
     * Static, so it serializes table calls across every VideoStorage instance, not just this one.
     */
    private static final Object LOCK = new Object();

    public VideoStorage() {
        this.videoDir = FileUtils.joinPath(AppContext.getContext().getExternalFilesDir(null).getAbsolutePath(), VIDEO_DIR);
        this.database = new VideoTable(DB_NAME, TABLE_NAME);
    }

    /**
     * Names the file after the current millisecond, as <dir>/<millis>.mp4. The thumbnail name is
     * later derived from it by replacing the .mp4 suffix.
     */
    public String generateVideoPath() {
        return FileUtils.joinPath(videoDir, System.currentTimeMillis() + VIDEO_SUFFIX);
    }

    void saveVideo(VideoModel video) {
        synchronized (LOCK) {
            database.insert(video);
        }
    }

    /**
     * The files are removed first and outside the lock. The row is then matched by its key, not by
     * its path.
     */
    public void deleteVideo(VideoModel video) {
        FileUtils.deleteFile(video.videoPath);
        FileUtils.deleteFile(video.thumbnailPath);
        synchronized (LOCK) {
            database.deleteRecord(video.recordKey);
        }
    }

    /**
     * Moves the video's record to the published list; the path is matched against the mp4 column.
     */
    public void moveToPublished(String videoPath) {
        synchronized (LOCK) {
            database.touchRecord(videoPath);
        }
    }

    public VideoModel findVideo(String videoPath) {
        synchronized (LOCK) {
            return this.database.findByPath(videoPath);
        }
    }

    public boolean videoExists(VideoModel record) {
        return new File(record.videoPath).exists();
    }

    public VideoModel[] listDrafts() {
        synchronized (LOCK) {
            return this.database.listByType(VideoModel.TYPE_DRAFT);
        }
    }

    public VideoModel[] listPublished() {
        synchronized (LOCK) {
            return this.database.listByType(VideoModel.TYPE_PUBLISHED);
        }
    }

    /**
     * A draft is new when it was made after the drafts list was last shown.
     */
    public boolean isNew(VideoModel video) {
        // Before markDraftsSeen has ever run, the stored default is 0, so every draft counts as
        // new. After a mark at 4000, a draft created at 5000 is new and one created at 3000 is
        // not.
        return video.createdAt > Long.parseLong(Prefs.get(KEY_DRAFTS_SEEN, "0"));
    }

    /**
     * Marks the drafts made until now as seen.
     */
    public void markDraftsSeen() {
        Prefs.put(KEY_DRAFTS_SEEN, String.valueOf(System.currentTimeMillis()));
    }

    public String ensureVideoDir() {
        FileUtils.ensureDir(videoDir);
        return videoDir;
    }

    /**
     * @param prepared {@code true} means create a new file, but {@code false} just return the recent one.
     * @return The new recorded video file.
     */
    public String createVideoFile(boolean prepared) {
        // With prepared true, a fresh empty file is created. createNewFile returns false when the
        // name already exists, and then null is returned.
        if (prepared) {
            boolean success = FileUtils.mkdirs(videoDir);
            if (success) {
                // currentPath is assigned before creation is attempted. A later call with false
                // therefore returns this path even if creation fails here.
                currentPath = generateVideoPath();
                try {
                    success = new File(currentPath).createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (success) {
                    Logger.info("use video file: %s", currentPath);
                    return currentPath;
                }
            }
            return null;
        }

        // With false, returns the last path made by a prepared call, or null if this instance has
        // made none.
        return currentPath;
    }

    public VideoModel getLatestVideo() {
        synchronized (LOCK) {
            VideoModel[] records = database.listAll();
            // listAll orders rows by createdAt descending, so index 0 is the newest row of any
            // type. Returns null when the table is empty or cannot be read.
            return records.length > 0 ? records[0] : null;
        }
    }

    public String formatDuration(long duration) {
        String tmp;
        // Rounds to the nearest second, then splits the total. 3725000 ms gives 3725 s, which is
        // hour 1, min 2, second 5, shown as 1:02:05. 65400 ms rounds to 65 s and shows as 01:05,
        // with no hour field.
        long seconds = Math.round(duration / 1000f);
        long second = seconds % 60;
        long min = (seconds % 3600) / 60;
        long hour = seconds / 3600;

        if (hour <= 0) {
            tmp = String.format(Locale.CHINA, "%02d:%02d", min, second);
        } else {
            tmp = String.format(Locale.CHINA, "%d:%02d:%02d", hour, min, second);
        }

        return tmp;
    }

    public void generateThumbnail(String videoPath, int type) {
        // The type is passed as a string because the task takes only String parameters.
        // THREAD_POOL_EXECUTOR lets several thumbnails run in parallel instead of on the serial
        // default executor.
        new ThumbnailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, videoPath, String.valueOf(type));
    }

    @SuppressLint("StaticFieldLeak")
    private class ThumbnailTask extends AsyncTask<String, Void, Void> {
        private static final int MAX_FRAMES = 5;
        private static final int FRAME_INTERVAL_US = 500000;

        @Override
        protected Void doInBackground(String... data) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                try {
                    String videoPath = data[0];
                    retriever.setDataSource(videoPath);
                    int type = Integer.parseInt(data[1]);
                    long duration;
                    // For this type the duration comes from settings (seconds to ms), not the
                    // file, and the row is stored as TYPE_PUBLISHED.
                    if (type == VideoModel.TYPE_CLIP) {
                        duration = RecordSettings.getSelectedDuration() * 1000L;
                        type = VideoModel.TYPE_PUBLISHED;
                    } else {
                        duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    }

                    // A zero or negative duration stores nothing. A missing duration fails to
                    // parse, is caught below, and also stores nothing.
                    if (duration > 0) {
                        Bitmap bitmap = null;
                        // Tries frames at 0, 0.5, 1.0, 1.5 and 2.0 seconds and keeps the first one
                        // that decodes. If all five fail, bitmap stays null and the row is saved
                        // without an image.
                        for (int i = 0; i < MAX_FRAMES; i++) {
                            bitmap = retriever.getFrameAtTime(FRAME_INTERVAL_US * i, MediaMetadataRetriever.OPTION_CLOSEST);
                            if (bitmap != null) {
                                break;
                            }
                        }

                        saveThumbnail(videoPath, duration, type, bitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                // Against API 29 and later, release declares an IOException.
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        private void saveThumbnail(String videoPath, long duration, int type, @Nullable Bitmap bitmap) {
            String target = "";
            if (bitmap != null) {
                try {
                    // String.replace swaps every .mp4 in the path, giving
                    // <dir>/<millis>-thumbnail.jpg next to the video.
                    target = videoPath.replace(VIDEO_SUFFIX, "-thumbnail.jpg");
                    File thumbnail = new File(target);
                    FileOutputStream fos = new FileOutputStream(thumbnail);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                    Logger.info("write thumbnail %s success", target);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Runs on the background thread and inserts under LOCK. The row is written even when
            // the image write failed, because that IOException is caught above.
            saveVideo(new VideoModel(videoPath, target, duration, type, AccountProvider.getInstance().getUser().uid));
        }
    }
}
