package cn.m4399.operate.component;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import cn.m4399.operate.MainThread;
import cn.m4399.operate.Prefs;
import cn.m4399.operate.provider.AccountProvider;
import cn.m4399.operate.support.ActivityCheck;

/**
 * A banner at the top of the current activity, over the game, for a while. One banner shows at a
 * time. A banner that closes because its time ran out, unused by the player, counts under
 * {@link #KEY_CLOSE_COUNTER}.
 */
public class BannerBuilder {
    public static final String KEY_CLOSE_COUNTER = "KEY_CLOSE_COUNTER";
    /**
     * The banner on screen, at most one; set in show(), cleared only by that banner's dismiss().
     */
    private static BannerBuilder showing;

    private View view;
    private View.OnClickListener onClick;
    private long duration;
    private boolean autoDismiss;
    private int topMargin;
    /**
     * Only the timer counts a close; a dismiss() called any other way does not.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            Prefs.putInt(KEY_CLOSE_COUNTER, Prefs.getInt(KEY_CLOSE_COUNTER, 0) + 1);
            dismiss();
        }
    };

    public static BannerBuilder obtain() {
        return new BannerBuilder();
    }

    public BannerBuilder setView(View view) {
        this.view = view;
        return this;
    }

    public BannerBuilder setOnClick(View.OnClickListener listener) {
        this.onClick = listener;
        return this;
    }

    /**
     * @param autoDismiss true to close the banner once the duration has passed
     */
    public BannerBuilder setDuration(long millis, boolean autoDismiss) {
        this.duration = millis;
        this.autoDismiss = autoDismiss;
        return this;
    }

    /**
     * Sets the click listener of a view inside the banner's view, which must be set first.
     */
    public BannerBuilder setOnChildClick(int viewId, View.OnClickListener listener) {
        // With no view set, or no child of that id, this throws.
        view.findViewById(viewId).setOnClickListener(listener);
        return this;
    }

    public BannerBuilder setTopMargin(int pixels) {
        this.topMargin = pixels;
        return this;
    }

    /**
     * @param animate true to slide the banner in from the top
     */
    public void show(boolean animate) {
        // A dead or missing activity shows nothing and leaves any current banner in place.
        Activity activity = AccountProvider.getInstance().getActivity();
        if (!ActivityCheck.isAlive(activity)) {
            return;
        }
        if (showing != null) {
            // The previous banner goes first, timer and all, so only one is ever attached.
            showing.dismiss();
        }
        showing = this;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = topMargin;
        view.setOnClickListener(onClick);
        ((ViewGroup) activity.getWindow().getDecorView()).addView(view, params);
        if (animate) {
            // Starts one banner height above its place and slides down to it in 300 ms.
            Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0);
            slide.setDuration(300);
            view.startAnimation(slide);
        }
        if (autoDismiss) {
            // Without autoDismiss no timer runs, and the banner stays until dismiss() is called.
            MainThread.postDelayed(timeout, duration);
        }
    }

    public void dismiss() {
        // The timer goes first, so a banner closed early neither counts nor closes again.
        MainThread.remove(timeout);
        // Does nothing for a view that was never added or is already removed.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // A newer banner may hold the slot; it is cleared only if it is still this one.
        if (showing == this) {
            showing = null;
        }
    }
}
