/*
 * Tests notch handling with a simulated top display cutout 80 high. NotchCompat records the cutout
 * height for any activity that comes to the front, but records the notch height only when the
 * config asks for notch compat. In that case pages push their navigation bar below the status bar.
 * NotchCompat keeps these heights in static fields, so they are zeroed by reflection before and
 * after each test.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;

import java.lang.reflect.Field;

import cn.m4399.operate.component.HtmlFullScreenBackGameFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.HtmlFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotchCompatTest extends SdkTestCase {

    private static void setHeights(int height) throws Exception {
        // Both static fields are zeroed, so heights measured in one test are not seen by the next.
        for (String name : new String[]{"notchHeight", "cutoutHeight"}) {
            Field field = NotchCompat.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setInt(null, height);
        }
    }

    @Before
    public void cutTheDisplay() throws Exception {
        setHeights(0);
        // Top inset of 80, with a bounding rect 200 wide and 80 tall on the top edge.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayCutout(
                new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(400, 0, 600, 80), null, null));
    }

    @After
    public void resetHeights() throws Exception {
        // Removing the cutout leaves a plain display for later tests.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayCutout(null);
        setHeights(0);
    }

    /**
     * The SDK adapts each activity that comes to the front, then opens a page with a navigation bar.
     */
    private ActivityController<OperateActivity> resumeAndOpenPage() {
        // A new activity reaching resume triggers the height measurement; settle lets the posted
        // work run.
        Robolectric.buildActivity(Activity.class).setup();
        settle();
        HtmlFragment.builder().fragment(HtmlFullScreenBackGameFragment.class).url("https://m.gameapi.example/a.html")
                .start(activity, OperateActivity.class);
        return startedPage(activity);
    }

    private static int navBarTop(Activity page) {
        return ((ViewGroup.MarginLayoutParams) page.findViewById(ResUtil.id("m4399_navigation_bar"))
                .getLayoutParams()).topMargin;
    }

    @Test
    public void pagesClearTheNotchWhenTheGameAsks() {
        config.setCompatNotch(true);
        ActivityController<OperateActivity> page = resumeAndOpenPage();
        assertEquals(80, NotchCompat.getNotchHeight());
        assertEquals(80, NotchCompat.getCutoutHeight());
        assertTrue(NotchCompat.getStatusBarHeight(page.get()) > 0);
        // The bar's top margin equals the status bar height.
        assertEquals(NotchCompat.getStatusBarHeight(page.get()), navBarTop(page.get()));

        // After a change to portrait, the page window lays out into the short-edges cutout area.
        Configuration turned = new Configuration(page.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_PORTRAIT;
        page.configurationChange(turned);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                page.get().getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    public void pagesStayAsTheyAreOtherwise() {
        ActivityController<OperateActivity> page = resumeAndOpenPage();
        // Without compatNotch the cutout is still measured, but the notch height stays 0 and the
        // bar gets no margin.
        assertEquals(0, NotchCompat.getNotchHeight());
        assertEquals(80, NotchCompat.getCutoutHeight());
        assertEquals(0, navBarTop(page.get()));
    }
}
