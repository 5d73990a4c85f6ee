package cn.m4399.operate;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import java.util.Locale;

import cn.m4399.operate.support.AppContext;
import cn.m4399.operate.support.Logger;

/**
 * Watches one media store table and tells the handler of each new screenshot: message 2002 with
 * the image's path under "CAPTURE_SCREEN_PATH_KEY". The newest image counts when its path or name
 * marks it as a screenshot and it was added in the last few seconds.
 */
class MediaContentObserver extends ContentObserver {
    private static final String[] COLUMNS = {MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED};
    private static final String[] KEYWORDS = {"screenshot", "screen_shot", "screencap", "截屏", "截图"};
    /**
     * Compared against DATE_ADDED, which the media store records in seconds.
     */
    private static final long MAX_AGE_SECONDS = 10;

    private final Uri contentUri;
    private final Handler handler;
    /**
     * The store reports one image several times; each path is sent once.
     */
    private String lastPath;

    MediaContentObserver(Uri contentUri, Handler handler) {
        super(handler);
        this.contentUri = contentUri;
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        String path = newestScreenshot();
        // lastPath changes only when a message is sent, so repeated reports of one image send it
        // once.
        if (path != null && !path.equals(lastPath)) {
            lastPath = path;
            Bundle data = new Bundle();
            data.putString("CAPTURE_SCREEN_PATH_KEY", path);
            Message message = handler.obtainMessage(2002);
            message.setData(data);
            handler.sendMessage(message);
        }
    }

    private String newestScreenshot() {
        Cursor cursor = null;
        try {
            cursor = AppContext.getContext().getContentResolver().query(contentUri, COLUMNS, null, null,
                    MediaStore.Images.Media.DATE_ADDED + " DESC");
            // A null cursor or an empty table means there is no screenshot.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            String path = cursor.getString(0);
            // Both sides are in seconds. An image added 8 s ago passes; one added 11 s ago does
            // not.
            boolean recent = System.currentTimeMillis() / 1000 - cursor.getLong(2) <= MAX_AGE_SECONDS;
            // The keyword may be in either the full path or the display name.
            return recent && (isScreenshot(path) || isScreenshot(cursor.getString(1))) ? path : null;
        } catch (SecurityException e) {
            // The host lacks the permission to read images.
            Logger.error(e);
            return null;
        } finally {
            // Closed on every path, including the permission failure.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static boolean isScreenshot(String text) {
        if (text == null) {
            return false;
        }
        // With Locale.ROOT the lowercasing does not depend on the device's language.
        String lower = text.toLowerCase(Locale.ROOT);
        for (String keyword : KEYWORDS) {
            if (lower.contains(keyword)) {
                return true;
            }
        }
        return false;
    }
}
