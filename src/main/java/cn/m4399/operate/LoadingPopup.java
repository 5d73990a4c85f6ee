package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.PopupWindow;

/**
 * A small window over the game that holds a {@link LoadingView}; the caller drives the view (its
 * progress, direction, dot and highlight) through {@link #view}.
 */
class LoadingPopup extends PopupWindow {
    final LoadingView view;

    LoadingPopup(Context context, LoadingView.LoadingStyle style) {
        this(new LoadingView(context, style));
    }

    private LoadingPopup(LoadingView view) {
        super(view, view.getSize(), view.getSize());
        this.view = view;
    }

    /**
     * Shows the logo with its top-left corner at (x, y) in the activity's window.
     */
    void show(Activity activity, int x, int y) {
        showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.START, x, y);
    }
}
