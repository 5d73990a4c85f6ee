package cn.m4399.operate.provider;

import android.view.MotionEvent;

/**
 * Remembers whether the player has touched the SDK's dialogs, and interacted with its pages.
 */
public class TouchTracker {
    /**
     * Volatile because the flags are set from event handlers and read on other threads. They only
     * go from false to true and are never reset.
     */
    private volatile boolean touched;
    private volatile boolean interacted;

    /**
     * Called with each touch event that a dialog gets.
     */
    public void onTouch(MotionEvent event) {
        // The event itself is not read. Any touch counts.
        touched = true;
    }

    /**
     * Called when the player touches or presses a key in one of the SDK's pages.
     */
    public void onInteraction() {
        interacted = true;
    }

    public boolean hasTouch() {
        return touched;
    }

    public boolean hasInteraction() {
        return interacted;
    }
}
