package cn.m4399.operate.video.record.sus;

import android.content.Context;

/**
 * The subset of View methods the floating window needs, so a host other than a View can supply
 * them.
 */
interface ViewHost {

    void setVisibility(int visibility);

    void moveBy(int dx, int dy);

    int getLeft();

    int getTop();

    int getScrollY();

    int getPaddingTop();

    Context getContext();

    int getHeight();

    int getWidth();

    boolean post(Runnable callback);

    boolean postDelayed(Runnable callback, long delay);

    boolean removeCallbacks(Runnable callback);

    /**
     * The window's position on the screen, in pixels.
     */
    int getPosX();

    int getPosY();

    int getScreenWidth();

    int getScreenHeight();

    /**
     * A tap that was not a drag, at x pixels from the view's left edge.
     */
    void onTap(int x);
}
