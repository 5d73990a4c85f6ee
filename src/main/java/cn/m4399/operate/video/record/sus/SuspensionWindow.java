/*
 * Hosts the floating view as a window-manager overlay and implements ViewHost so DragHandler can
 * read its position and screen size and move it. Touches go to DragHandler after the listener is
 * told to drop the tip. Drags and snap animations arrive as moveBy, which updates the tracked
 * position and pushes changed layout params to the window manager. A tap becomes a close request
 * whose result code and message go to the listener. show attaches the view once and snaps it to an
 * edge, and remove stops scrolling and detaches it.
 */
package cn.m4399.operate.video.record.sus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.WindowManager;

import cn.m4399.operate.ScreenUtil;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ResultCallback;

/**
 * The root of suspension view.
 */
@SuppressLint("ViewConstructor")
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class SuspensionWindow extends SuspensionView implements ViewHost {
    private final WindowManager.LayoutParams layoutParams;
    private final WindowManager windowManager;
    /**
     * Field initializers run after the SuspensionView constructor, so getContext already works
     * inside DragHandler.
     */
    private final DragHandler dragHandler = new DragHandler(this);
    private int lastPosX;
    private int lastPosY;
    private int screenWidth;
    private int screenHeight;
    private boolean attached;
    private int posX;
    private int posY;
    private SuspensionListener listener;

    /**
     * @param starting true to start rotating right away.
     */
    SuspensionWindow(Context context, Model model, boolean starting) {
        super(context, model, starting);

        layoutParams = WindowParams.createLayoutParams();
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Without a window manager the constructor stops here: the screen size stays 0, and
        // neither rotation nor polling starts.
        if (windowManager == null) {
            return;
        }
        Pair<Integer, Integer> pair = ScreenUtil.getScreenSize(context);
        screenWidth = pair.first;
        screenHeight = pair.second;

        if (starting) {
            startRotate();
        } else {
            startPolling();
        }
    }

    @Override
    public int getScreenHeight() {
        return screenHeight;
    }

    @Override
    public int getPosX() {
        return posX;
    }

    @Override
    public int getPosY() {
        return posY;
    }

    @Override
    public int getScreenWidth() {
        return screenWidth;
    }

    void show() {
        // Only the first call attaches; every call snaps to an edge, so calling show again just
        // re-runs the snap.
        if (!attached) {
            attached = true;
            windowManager.addView(this, layoutParams);
        }

        dragHandler.snapToEdge();
    }

    /**
     * Stops the snap animation and clears attached before detaching, so later moveBy calls return
     * early. Removal errors are only printed.
     */
    void remove() {
        if (attached) {
            dragHandler.stopScroll();
            attached = false;

            try {
                windowManager.removeViewImmediate(this);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    boolean isAttached() {
        return attached;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Release the overlay(Tip)
        listener.onRelease();
        return dragHandler.onTouch(event);
    }

    /**
     * To move the view to the specified position.
     */
    private void moveTo(int x, int y) {
        WindowManager.LayoutParams params = layoutParams;
        // The layout params take x and y unchanged, and only posY is clamped to 0..screenHeight -
        // height; e.g. with screenHeight 1920 and height 120, y 1850 gives posY 1800 while
        // params.y stays 1850.
        posX = params.x = x;
        posY = params.y = y;

        if (y < 0) {
            posY = 0;
        } else if (y > screenHeight - getHeight()) {
            posY = screenHeight - getHeight();
        }
    }

    @Override
    public void moveBy(int dx, int dy) {
        if (!attached) {
            return;
        }

        // posX and posY are advanced first, then moveTo may clamp posY, so later deltas start from
        // the clamped value.
        moveTo(posX += dx, posY += dy);
        // Not need to update the layout if not moved.
        if (lastPosX == layoutParams.x && lastPosY == layoutParams.y) {
            return;
        }
        lastPosX = layoutParams.x;
        lastPosY = layoutParams.y;
        try {
            windowManager.updateViewLayout(this, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTap(int x) {
        // x is the tap's offset from the window's left edge as computed by DragHandler; the result
        // code of the close request becomes the event code.
        requestClose(x, new ResultCallback<Void>() {
            @Override
            public void onResult(AlResult<Void> result) {
                // release sets the listener to null, so results that arrive after that are
                // dropped.
                if (listener != null) {
                    listener.onEvent(result.code(), result.message());
                }
            }
        });
    }

    void setListener(SuspensionListener listener) {
        this.listener = listener;
    }


    public interface SuspensionListener {
        void onEvent(int event, String message);

        void onRelease();
    }
}
