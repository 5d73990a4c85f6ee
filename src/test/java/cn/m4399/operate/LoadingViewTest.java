/*
 * Tests how the loading popup's view draws itself: which logo drawable it uses when normal and
 * highlighted, the dot colour, and the shift and turn for progress. MotionCanvas draws the view
 * once in its constructor and adds up the translate and rotate calls. Robolectric's canvas shadow
 * meanwhile records the drawables and circles drawn.
 */
package cn.m4399.operate;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoadingViewTest extends SdkTestCase {

    @Test
    public void popupDrawsTheLogoItsDotAndProgress() {
        // Logo style 1 gives the "two" drawables; the default builder gives the "one" drawables.
        // The popup is as wide as the view's size.
        LoadingPopup popup = LoadingView.builder(activity).setLogoStyle(1).setDotColor(Color.BLUE).build();
        popup.show(activity, 0, 0);
        settle();
        assertTrue(popup.isShowing());
        LoadingView view = popup.view;
        int size = view.getSize();
        assertEquals(size, popup.getWidth());

        MotionCanvas still = new MotionCanvas(view);
        assertTrue(still.shadow().getDescription().contains("drawable/m4399_ope_pop_logo_two_normal"));
        // With no highlight or dot, no circle is drawn and the view is not moved.
        assertEquals(0, still.shadow().getCirclePaintHistoryCount());
        assertEquals(0, still.dx, 0);

        view.setHighlighted(true);
        view.setShowDot(true);
        view.setIconAlpha(128);
        view.direction = LoadingView.MODE_LEFT;
        // With direction MODE_LEFT and progress (30, 0.5f), the view moves left by a quarter of
        // its size and turns 30 degrees. For example, size 100 gives dx -25.
        view.updateProgress(30, 0.5f);
        MotionCanvas moved = new MotionCanvas(view);
        assertTrue(moved.shadow().getDescription().contains("drawable/m4399_ope_pop_logo_two_hide"));
        // setIconAlpha reaches the second drawable of the style.
        assertEquals(128, view.style.drawables.drawables[1].getAlpha());
        assertEquals(Color.BLUE, moved.shadow().getDrawnCircle(0).paint.getColor());
        assertEquals(-size / 4f, moved.dx, 0.01);
        assertEquals(30, moved.degrees, 0.01);

        // The default logo has its own highlight, and a red dot.
        view = LoadingView.builder(activity).build().view;
        view.setHighlighted(true);
        view.setShowDot(true);
        MotionCanvas highlighted = new MotionCanvas(view);
        assertTrue(highlighted.shadow().getDescription().contains("drawable/m4399_ope_pop_logo_one_hide"));
        assertEquals(Color.RED, highlighted.shadow().getDrawnCircle(0).paint.getColor());
    }

    /**
     * Draws the view and notes how far it moves and turns its drawing.
     */
    private static class MotionCanvas extends Canvas {
        float dx;
        float degrees;

        MotionCanvas(LoadingView view) {
            // The 1x1 bitmap only gives the canvas a target; the test checks recorded draw calls,
            // not pixels.
            super(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
            view.draw(this);
        }

        @Override
        public void translate(float dx, float dy) {
            // Only the sum is kept: the canvas is not moved, dy is dropped, and the shadow does
            // not see this call.
            this.dx += dx;
        }

        @Override
        public void rotate(float degrees) {
            this.degrees += degrees;
        }

        ShadowLegacyCanvas shadow() {
            return Shadow.extract(this);
        }
    }
}
