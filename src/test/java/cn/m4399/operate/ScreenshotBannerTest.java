/*
 * Fakes the device's screenshot path. ImageStore, registered under the media-store authority,
 * keeps inserted image rows and notifies observers, and the ScreenshotObserver registered in
 * watchImages decides whether to show a banner in the activity's window. screenshot() writes a
 * real PNG and inserts its row. save() runs the main looper so the banner can appear before
 * banner() looks for it through its never-disturb child. The tests cover the banner's three-second
 * life, the dialog a tap opens, and the close counter that, after three banners left to time out,
 * offers never-disturb, which then stops later banners.
 */
package cn.m4399.operate;

import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cn.m4399.operate.component.BannerBuilder;
import cn.m4399.operate.support.ResUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreenshotBannerTest extends SdkTestCase {

    @Before
    public void watchImages() {
        // Holding the media-store authority routes the image inserts and queries here, to
        // ImageStore.
        Robolectric.setupContentProvider(ImageStore.class, MediaStore.AUTHORITY);
        new ScreenshotObserver().registerObservers(activity);
    }

    /**
     * Takes a screenshot as the device does, into a file and the media store, and returns the
     * banner that then shows, or null.
     */
    private View screenshot(String name) throws IOException {
        File file = new File(activity.getExternalFilesDir("Screenshots"), name);
        FileOutputStream out = new FileOutputStream(file);
        // A real image file, so the dialog can show a bitmap created from this path.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return save(file.getPath());
    }

    private View save(String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, new File(path).getName());
        // The media store keeps DATE_ADDED in seconds, hence the division.
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // Runs pending main-thread work, including the observer's reaction to the insert, before
        // looking for the banner.
        shadowOf(Looper.getMainLooper()).idle();
        return banner();
    }

    private View banner() {
        View neverDisturb = activity.getWindow().getDecorView()
                .findViewById(ResUtil.id("m4399_ope_id_tv_never_disturb"));
        // The never-disturb child exists even while invisible, so finding it means a banner is up;
        // its parent is the banner.
        return neverDisturb == null ? null : (View) neverDisturb.getParent();
    }

    private static void pass(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void screenshotShowsABannerForThreeSecondsAndATapOpensIt() throws IOException {
        // A camera photo's path raises no banner.
        assertNull(save("/storage/emulated/0/DCIM/Camera/IMG_20240101.jpg"));

        View banner = screenshot("Screenshot_20240101.png");
        assertNotNull(banner);
        // On the first banners the never-disturb text is hidden.
        assertEquals(View.INVISIBLE, banner.findViewById(ResUtil.id("m4399_ope_id_tv_never_disturb")).getVisibility());
        pass(2500);
        assertNotNull(banner());
        pass(500);
        // The banner is still there at 2500 ms and gone at 3000 ms.
        assertNull(banner());

        for (String name : new String[]{"Screenshot_20240102.png", "Screenshot_20240103.png"}) {
            // The click removes the banner and opens a ScreenshotDialog. The loop checks that the
            // dialog shows the newest file each time.
            screenshot(name).performClick();
            assertNull(banner());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof ScreenshotDialog && dialog.isShowing());
            ImageView image = (ImageView) view(dialog, "m4399_ope_id_iv_screenshot");
            Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
            assertTrue(shadowOf(shown).getCreatedFromPath().endsWith(name));
            dialog.dismiss();
        }
    }

    @Test
    public void bannersLeftToCloseOfferNeverDisturbWhichStopsThem() throws IOException {
        for (int i = 0; i < 3; i++) {
            View banner = screenshot("Screenshot_" + i + ".png");
            assertEquals(View.INVISIBLE, banner.findViewById(ResUtil.id("m4399_ope_id_tv_never_disturb")).getVisibility());
            pass(3000);
        }
        // Each banner left to time out counts one close, so three give 3 in prefs.
        assertEquals(3, Prefs.getInt(BannerBuilder.KEY_CLOSE_COUNTER, 0));

        View neverDisturb = screenshot("Screenshot_3.png").findViewById(ResUtil.id("m4399_ope_id_tv_never_disturb"));
        // The fourth banner, after three closes, shows the never-disturb text.
        assertEquals(View.VISIBLE, neverDisturb.getVisibility());
        neverDisturb.performClick();
        assertNull(banner());
        // After opting out, a new screenshot shows no banner.
        assertNull(screenshot("Screenshot_4.png"));
    }

    /**
     * The device's image table: the rows saved in the test, the newest first.
     */
    public static class ImageStore extends ContentProvider {
        /**
         * Rows are kept in insert order; query walks them backwards so the newest comes first.
         */
        private final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = rows.size() - 1; i >= 0; i--) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    // A column the row never had yields null, since ContentValues.get returns null
                    // for absent keys.
                    row[c] = rows.get(i).get(projection[c]);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Observers of the images URI are told of the new row, as the real store would tell
            // them.
            getContext().getContentResolver().notifyChange(uri, null);
            // Ids start at 1, since they are the row count after adding.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
