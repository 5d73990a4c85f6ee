package cn.m4399.operate;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class LoadingViewTest extends SdkTestCase {

    @Test
    public void popupDrawsTheLogoItsDotAndProgress() {
        LoadingPopup popup = LoadingView.builder(activity).setLogoStyle(1).setDotColor(Color.BLUE).build();
        popup.show(activity, 0, 0);
        settle();
        assertTrue(popup.isShowing());
        LoadingView view = popup.view;
        int size = view.getSize();
        assertEquals(size, popup.getWidth());

        MotionCanvas still = new MotionCanvas(view);
        assertEquals(1, still.shadow().getOvalPaintHistoryCount());
        assertEquals(0, still.shadow().getCirclePaintHistoryCount());
        assertEquals(0, still.dx, 0);
        int normal = still.shadow().getDrawnOval(0).paint.getColor();

        view.setHighlighted(true);
        view.setShowDot(true);
        view.setIconAlpha(128);
        view.direction = LoadingView.MODE_LEFT;
        view.updateProgress(30, 0.5f);
        MotionCanvas moved = new MotionCanvas(view);
        int highlighted = moved.shadow().getDrawnOval(0).paint.getColor();
        assertNotEquals(normal & 0xffffff, highlighted & 0xffffff);
        assertEquals(128, view.style.drawables.drawables[1].getAlpha());
        assertEquals(Color.RED, moved.shadow().getDrawnCircle(0).paint.getColor());
        assertEquals(-size / 4f, moved.dx, 0.01);
        assertEquals(30, moved.degrees, 0.01);
    }

    /**
     * Draws the view and notes how far it moves and turns its drawing.
     */
    private static class MotionCanvas extends Canvas {
        float dx;
        float degrees;

        MotionCanvas(LoadingView view) {
            super(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
            view.draw(this);
        }

        @Override
        public void translate(float dx, float dy) {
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
