/*
 * Passes each scroll change of a horizontal scroll view to one optional listener, unless a
 * one-shot flag is set. setSuppressScrollCallback(true) sets the flag, and the next
 * onScrollChanged clears it and skips the listener, so a scroll the code makes right after setting
 * it is not reported.
 */
package cn.m4399.operate.video.edit.ui;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/** Custom scroll view with channel for scroll changed event. */
public class VideoEditHorizontalScrollView extends HorizontalScrollView {
    private OnScrollChangeListener scrollChangeListener;
    /**
     * One-shot: the first scroll change that finds it true sets it back to false.
     */
    private boolean suppressScrollCallback;

    public VideoEditHorizontalScrollView(Context context) {
        super(context);
    }

    public void setSuppressScrollCallback(boolean suppressScrollCallback) {
        this.suppressScrollCallback = suppressScrollCallback;
    }

    @Nullable
    public OnScrollChangeListener getOnScrollChangeListener() {
        return scrollChangeListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldL, int oldT) {
        super.onScrollChanged(l, t, oldL, oldT);
        // The flag is cleared only here. If a scroll made after setting it does not move the view,
        // onScrollChanged is not called, and the flag stays set and swallows the next real scroll
        // instead.
        if (suppressScrollCallback) {
            suppressScrollCallback = false;
            return;
        }

        OnScrollChangeListener listener = this.scrollChangeListener;
        if (listener != null) {
            listener.onScrolled(this, l, t, oldL, oldT);
        }
    }

    public void setOnScrollChangeListener(@Nullable OnScrollChangeListener scrollChangeListener) {
        this.scrollChangeListener = scrollChangeListener;
    }

    public interface OnScrollChangeListener {
        void onScrolled(View view, int l, int t, int oldL, int oldT);
    }

    public VideoEditHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEditHorizontalScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
