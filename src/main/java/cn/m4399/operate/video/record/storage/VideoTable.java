/*
 * Wraps one SQLite table of video rows kept in a file under the app's private databases directory.
 * The constructor resolves or creates the file, then creates the table if sqlite_master lacks it.
 * Only when that succeeds does initialized let later calls act; otherwise queries return empty
 * arrays and writes do nothing. Each operation opens its own connection, runs one statement
 * (inside a transaction for writes) and closes the connection. Reads go through queryRecords,
 * which appends a WHERE clause and a newest-first ORDER BY, then maps each row with
 * VideoModel.fromCursor.
 */
package cn.m4399.operate.video.record.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Table of recorded videos.
 */

class VideoTable {
    private final File dbFile;
    private final String tableName;
    private final String selectSql, insertSql, orderSql;
    private final boolean initialized;
    /**
     * A fair lock. It is held only while a connection is being opened, exclusively by writers and
     * shared by readers, and not while statements run.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    /**
     * Throws SQLException when the database file cannot be found or created. A failing table check
     * is only logged and leaves initialized false.
     */
    VideoTable(String dbName, String tableName) {
        this.dbFile = resolveDbFile(dbName);
        if (this.dbFile == null) {
            throw new SQLException("Create database failed!");
        }
        this.tableName = tableName;
        // Ten positional placeholders with no column list, so values must arrive in the table's
        // column order, as VideoModel.toValues supplies them. OR IGNORE turns a duplicate key into
        // a silent no-op.
        this.insertSql = "INSERT OR IGNORE INTO " + this.tableName + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        this.selectSql = "SELECT * FROM " + this.tableName;
        // Appended to every query, so all listings come back newest first.
        this.orderSql = "ORDER BY " + VideoModel.COLUMN_CREATED_AT + " DESC";

        boolean inited = false;
        try {
            inited = initTable();
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.error("Init database error: " + e.getMessage());
        }
        this.initialized = inited;
    }

    @Nullable
    private File resolveDbFile(String dbName) {
        File file;
        File databaseFolder = AppContext.getContext().getDir("databases", Context.MODE_PRIVATE);

        if (!databaseFolder.exists()) {
            if (!databaseFolder.mkdirs()) {
                return null;
            }
        }
        file = new File(databaseFolder.getAbsoluteFile() + File.separator + dbName);
        // An empty file is created up front so openOrCreateDatabase has a path to open. SQLite
        // treats an empty file as a new database.
        if (!file.exists()) {
            try {
                if (!file.createNewFile()) {
                    return null;
                }
            } catch (IOException e) {
                Logger.error(e.getMessage());
                return null;
            }
        }

        return file;
    }

    private boolean initTable() throws SQLException {
        boolean checked = false;
        SQLiteDatabase db = openForWrite();
        // Creating the table needs a writable connection. A read-only or failed open returns false
        // and leaves the table unusable for this instance.
        if (db != null && db.isOpen() && !db.isReadOnly()) {
            // A count of zero means the table does not exist yet, so it is created once. Later
            // runs leave the existing table, and any schema it was created with, untouched.
            Cursor cursor = db.rawQuery("SELECT DISTINCT tbl_name from sqlite_master WHERE tbl_name = '" + tableName + "'", null);
            String createSql = buildCreateTableSql();
            if (cursor != null) {
                if (cursor.getCount() <= 0) {
                    db.execSQL(createSql);
                }
                cursor.close();
            } else {
                db.execSQL(createSql);
            }
            db.close();
            checked = true;
        }
        return checked;
    }

    VideoModel[] listByType(int type) {
        // The type is an int, so concatenation yields a condition such as WHERE type=1.
        return queryRecords("WHERE " + VideoModel.COLUMN_TYPE + "=" + type);
    }

    VideoModel findByPath(String videoPath) {
        // sqlEscapeString wraps the path in single quotes and doubles any quote inside it, and a
        // null path becomes the text null. Returns the newest matching row.
        VideoModel[] records = queryRecords("WHERE " + VideoModel.COLUMN_MP4 + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(videoPath)));
        return records.length > 0 ? records[0] : null;
    }

    VideoModel[] listAll() {
        return queryRecords("");
    }

    void insert(VideoModel model) {
        SQLiteDatabase db = openForWrite();
        // Writes only when initialization succeeded and the connection opened.
        if (this.initialized && db != null && db.isOpen()) {
            db.beginTransaction();
            try {
                db.execSQL(insertSql, model.toValues());
                Logger.debug("Add a new VideoModel %s in TABLE %s", model, tableName);
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    void touchRecord(String videoPath) {
        SQLiteDatabase db = openForWrite();
        if (this.initialized && db != null && db.isOpen()) {
            ContentValues newValues = new ContentValues();
            // Moves the row to TYPE_PUBLISHED and resets createdAt to now, pushing it to the top of
            // newest-first listings.
            newValues.put(VideoModel.COLUMN_TYPE, VideoModel.TYPE_PUBLISHED);
            newValues.put(VideoModel.COLUMN_CREATED_AT, System.currentTimeMillis());

            db.beginTransaction();
            try {
                // Updates every row with exactly this mp4 path and leaves updatedAt unchanged.
                // Matching no row is not an error.
                db.update(tableName, newValues, VideoModel.COLUMN_MP4 + "=?", new String[]{videoPath});
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    @Nullable
    private SQLiteDatabase openForWrite() {
        SQLiteDatabase db = null;

        writeLock.lock();
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.error("Open database error: %s", e.getMessage());
        } finally {
            writeLock.unlock();
        }

        return db;
    }

    private VideoModel[] queryRecords(String condition) {
        VideoModel[] records = new VideoModel[]{};
        SQLiteDatabase db = openForRead();
        if (this.initialized && db != null && db.isOpen()) {
            // With an empty condition the query becomes SELECT * FROM op_video followed by two
            // spaces and ORDER BY createdAt DESC; the extra space is harmless.
            Cursor cur = db.rawQuery(this.selectSql + " " + condition + " " + this.orderSql, null);
            Logger.info("Query Model: %s", selectSql + " " + condition + " " + this.orderSql);
            if (cur != null) {
                // The array is sized from the row count so that each moveToNext fills the next
                // slot. If the connection fails, the empty array from the start is returned.
                records = new VideoModel[cur.getCount()];
                for (int i = 0; cur.moveToNext(); i++) {
                    records[i] = VideoModel.fromCursor(cur);
                }
                cur.close();
            }
            db.close();
        }

        return records;
    }

    @Nullable
    private SQLiteDatabase openForRead() {
        SQLiteDatabase db = null;

        readLock.lock();
        try {
            db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        } catch (SQLException e) {
            e.printStackTrace();
            Logger.error("Open database error: %s", e.getMessage());
        } finally {
            readLock.unlock();
        }

        return db;
    }

    void deleteRecord(String recordKey) {
        SQLiteDatabase db = openForWrite();
        if (this.initialized && db != null && db.isOpen()) {
            db.beginTransaction();
            try {
                Logger.error("Delete an VideoModel: " + recordKey);
                // Deletes by primary key, so at most one row is removed.
                db.delete(tableName, VideoModel.COLUMN_KEY + "=?", new String[]{recordKey});
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            db.close();
        }
    }

    private String buildCreateTableSql() {
        // The column order here is the order the insert binds values in. SQLite does not enforce
        // the VARCHAR lengths.
        return "CREATE TABLE " + tableName + " (" +
                VideoModel.COLUMN_KEY + " VARCHAR(32) PRIMARY KEY, " +
                VideoModel.COLUMN_TYPE + " INTEGER, " +
                VideoModel.COLUMN_UID + " VARCHAR(32), " +
                VideoModel.COLUMN_MP4 + " VARCHAR(128), " +
                VideoModel.COLUMN_DURATION + " INTEGER, " +
                VideoModel.COLUMN_THUMBNAIL + " VARCHAR(128), " +
                VideoModel.COLUMN_CREATED_AT + " INTEGER, " +
                VideoModel.COLUMN_UPDATED_AT + " INTEGER, " +
                VideoModel.COLUMN_PUBLISHED + " INTEGER, " +
                VideoModel.COLUMN_ORIGIN + " VARCHAR(32))";
    }
}
