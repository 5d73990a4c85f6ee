package cn.m4399.operate.video.record.sus;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Scroller;

import cn.m4399.operate.NotchCompat;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.support.ResUtil;

// The gate where we can get all the motion event.
class DragHandler {
    private final EdgeScroller scroller;
    private final ViewHost view;

    private int downX;
    private int downY;
    private int lastX;
    private int lastY;
    private boolean consumed;
    private boolean dragged;
    private long downTime;
    // Set if the holding time after pressing is > 500ms.
    private boolean longPress;

    // Collect for touch slop decision on onTouch event.
    private static int touchSlop;

    // In milliseconds.
    private static final int MIN_DURATION = 100;

    DragHandler(ViewHost view) {
        this.view = view;
        scroller = new EdgeScroller(view);
        // touchSlop is static, so the handler created last decides it for all instances.
        touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    /**
     * Always returns true, so the view receives the whole gesture. After a tap, consumed swallows
     * events until the next ACTION_DOWN.
     */
    boolean onTouch(MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            scroller.stop();
            downX = lastX = (int) event.getRawX();
            downY = lastY = (int) event.getRawY();
            consumed = false;
            downTime = System.currentTimeMillis();
            longPress = false;
            dragged = false;
        }
        if (consumed) {
            return true;
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Check if current touch event is a click or drag.
            if (System.currentTimeMillis() - downTime > 500) {
                longPress = true;
            }

            int currentX = (int) event.getRawX();
            int currentY = (int) event.getRawY();

            int dx = currentX - lastX;
            int dy = currentY - lastY;
            lastX = currentX;
            lastY = currentY;

            // Drag is judged by total travel from the down point, but dx/dy are per event, and
            // lastX/Y advance anyway. With slop 8 and two 5 px moves, only the second 5 px is
            // applied.
            boolean isDrag = Math.max(Math.abs(currentX - downX),
                    Math.abs(currentY - downY)) > touchSlop;
            // A move is applied only while the current position lies inside the screen bounds.
            if (isDrag && !isOutOfBounds()) {
                view.moveBy(dx, dy);
                dragged = true;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            if (longPress || dragged) {
                snapToEdge();
            } else {
                // Converts the raw tap x into view-relative x. In landscape without notch compat,
                // the cutout height is also subtracted. In portrait the offset is 0.
                int offset = OperateCenter.getInstance().getConfig().isPortrait() ? 0 :
                        (OperateCenter.getInstance().getConfig().compatNotch() ? 0
                                : NotchCompat.getCutoutHeight());
                view.onTap(downX - view.getPosX() - offset);
                consumed = true;
            }
        }

        return true;
    }

    void snapToEdge() {
        scroller.startSnap();
    }

    void stopScroll() {
        scroller.reset();
    }

    /**
     * In bounds means x in [0, screenWidth - width] and y in [0, screenHeight - height].
     */
    private boolean isOutOfBounds() {
        int offsetX = view.getPosX();
        int offsetY = view.getPosY();
        return offsetX < 0 || offsetX > view.getScreenWidth() - view.getWidth() ||
                offsetY < 0 || offsetY > view.getScreenHeight() - view.getHeight();
    }

    /**
     * To access very coarse-grained animation to show the window shifting to the nearest edge.
     */
    private static class EdgeScroller implements Runnable {
        private final ViewHost view;
        private final Scroller scroller;
        private int lastScrollX;
        private int lastScrollY;
        private boolean scrolling;
        /**
         * Set by the first snap, which places the pill that shows at the corner.
         */
        private boolean placed;

        EdgeScroller(ViewHost view) {
            scroller = new Scroller(view.getContext(), new AccelerateDecelerateInterpolator());
            this.view = view;
        }

        /**
         * Animates toward the nearer horizontal edge. The duration is the distance * 250 / 800 ms,
         * at least 100: 400 px gives 125 ms, and 200 px gives 62, so 100.
         */
        void startSnap() {
            int startX = view.getPosX();
            if (!scrolling) {
                scrolling = true;
            }

            stop();

            int xOffset = ResUtil.dp2px(OperateCenter.getInstance().getConfig().isPortrait() ? 12 : 46);
            int yOffset = ResUtil.dp2px(OperateCenter.getInstance().getConfig().isPortrait() ? 41 : 21);

            // Left of centre snaps to x = 0, otherwise to screenWidth - width; the first snap
            // also moves the pill by the start point (xOffset, yOffset), off the corner.
            if (startX < view.getScreenWidth() / 2) { /*左边-> 0*/
                scroller.startScroll(xOffset, yOffset, -startX, 0,
                        Math.max((int) (Math.abs(startX) * 1.0f / 800 * 250),
                                MIN_DURATION));
            } else {  /*右边-> screenWidth - width*/
                int dx = view.getScreenWidth() - view.getWidth() - startX;
                scroller.startScroll(0, yOffset, dx, 0,
                        Math.max((int) (Math.abs(dx) * 1.0f / 800 * 250),
                                MIN_DURATION));
            }
            view.post(this);

            // Later snaps count from the start point, so they move the pill sideways only.
            lastScrollX = placed ? scroller.getStartX() : 0;
            lastScrollY = placed ? scroller.getStartY() : 0;
            placed = true;
        }

        /**
         * Cancels the animation and any pending frame.
         */
        void stop() {
            scroller.forceFinished(true);
            view.removeCallbacks(this);
        }

        void reset() {
            // Resets for next scrolling.
            stop();
            scrolling = false;
        }

        /**
         * Applies the movement since the last frame and reposts itself until the Scroller
         * finishes.
         */
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                int x = scroller.getCurrX();
                int y = scroller.getCurrY();
                int dx = x - lastScrollX;
                int dy = y - lastScrollY;

                view.moveBy(dx, dy);
                view.post(this);

                lastScrollX = x;
                lastScrollY = y;
            } else {
                view.removeCallbacks(this);
            }
        }
    }
}
