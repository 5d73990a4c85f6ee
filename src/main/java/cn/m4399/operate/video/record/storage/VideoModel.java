/*
 * Holds one recorded video row and converts it to and from the op_video table. New recordings are
 * built with the public constructor, written through toValues, whose positional order matches the
 * table's column order, and read back through fromCursor by column name. The type constants split
 * rows into the draft and published lists, and the thumbnail task rewrites TYPE_CLIP to
 * TYPE_PUBLISHED before a row is saved.
 */
package cn.m4399.operate.video.record.storage;

import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

/**
 * Database model for recorded videos.
 */

public class VideoModel implements BaseColumns {
    /**
     * Stored in the type column, where listByType filters on them to build the drafts and
     * published lists.
     */
    public static final int TYPE_PUBLISHED = 0;
    public static final int TYPE_DRAFT = 1;
    public static final int TYPE_CLIP = 2;
    /**
     * These names are shared by fromCursor, the CREATE TABLE statement and the query conditions.
     * An existing table keeps whatever names it was created with, so renaming one here changes how
     * rows are read.
     */
    static final String COLUMN_KEY = "key";
    static final String COLUMN_TYPE = "type";
    static final String COLUMN_UID = "uid";
    static final String COLUMN_MP4 = "mp4";
    static final String COLUMN_DURATION = "duration";
    static final String COLUMN_CREATED_AT = "createdAt";
    static final String COLUMN_UPDATED_AT = "updatedAt";
    static final String COLUMN_THUMBNAIL = "thumbnail";
    static final String COLUMN_ORIGIN = "origin";
    static final String COLUMN_PUBLISHED = "published";

    // Primary key
    String recordKey;
    // Video type.
    int type;
    // recorded uid.
    String userId;
    // local mp4 path.
    String videoPath;
    // video duration.
    long duration;
    // The generated thumbnail path of the video.
    String thumbnailPath;
    // record time.
    long createdAt;
    // modification time.
    long updatedAt;
    // published or not
    int published;
    // origin of this record
    String origin;

    /**
     * Used only by fromCursor, which then fills every field from a row.
     */
    private VideoModel() {

    }

    /**
     * Reads the cursor's current row by column name, so the column order in the query does not
     * matter, but all ten columns must be present, as SELECT * provides. The cursor must already
     * be positioned on a row, because this method never moves it.
     */
    static VideoModel fromCursor(Cursor cursor) {
        VideoModel model = new VideoModel();

        model.recordKey = cursor.getString(cursor.getColumnIndex(COLUMN_KEY));
        model.type = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
        model.userId = cursor.getString(cursor.getColumnIndex(COLUMN_UID));
        model.videoPath = cursor.getString(cursor.getColumnIndex(COLUMN_MP4));
        model.duration = cursor.getLong(cursor.getColumnIndex(COLUMN_DURATION));
        model.thumbnailPath = cursor.getString(cursor.getColumnIndex(COLUMN_THUMBNAIL));
        model.createdAt = cursor.getLong(cursor.getColumnIndex(COLUMN_CREATED_AT));
        model.updatedAt = cursor.getLong(cursor.getColumnIndex(COLUMN_UPDATED_AT));
        model.published = cursor.getInt(cursor.getColumnIndex(COLUMN_PUBLISHED));
        model.origin = cursor.getString(cursor.getColumnIndex(COLUMN_ORIGIN));

        return model;
    }

    public String getVideoPath() {
        return this.videoPath;
    }

    public String getThumbnail() {
        return this.thumbnailPath;
    }

    /**
     * The order must match the column order in VideoTable's CREATE TABLE. The insert statement has
     * no column list and binds these ten values by position.
     */
    Object[] toValues() {
        return new Object[]{this.recordKey, this.type, this.userId, this.videoPath,
                this.duration, this.thumbnailPath, this.createdAt,
                this.updatedAt, this.published, this.origin};
    }

    public int getType() {
        return type;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public @NonNull
    String toString() {
        return "StorageModel{" +
                "key='" + recordKey + '\'' +
                ", type=" + type +
                ", uid='" + userId + '\'' +
                ", mp4='" + videoPath + '\'' +
                ", duration=" + duration +
                ", thumbnail='" + thumbnailPath + '\'' +
                ", createdAt=" + createdAt +
                ", updatedAt=" + updatedAt +
                ", published=" + published +
                ", origin='" + origin + '\'' +
                '}';
    }

    /**
     * Stamps createdAt, updatedAt and the key with the same current time in milliseconds, and
     * origin copies the key. Two models made in the same millisecond share a key, and because the
     * insert uses INSERT OR IGNORE, only the first one is stored.
     */
    public VideoModel(String videoPath, String thumbnailPath, long duration, int type, String userId) {
        this.userId = userId;
        this.videoPath = videoPath;
        this.duration = duration;
        this.thumbnailPath = thumbnailPath;
        long now = System.currentTimeMillis();
        this.createdAt = now;
        this.updatedAt = now;
        // New rows start with published at 0. The published list is chosen by type, not by this
        // field.
        this.published = 0;
        this.type = type;
        this.recordKey = String.valueOf(now);
        this.origin = this.recordKey;
    }

    public long getDuration() {
        return duration;
    }
}
