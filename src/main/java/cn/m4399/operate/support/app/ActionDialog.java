package cn.m4399.operate.support.app;

import android.app.Activity;
import android.support.annotation.NonNull;

/**
 * A dialog with a title, a content layout and action buttons, all given by its builder.
 * Subclasses set up their own views in {@link #initView}, {@link #initViews} or {@link #onInitView}.
 */
public class ActionDialog extends AbsDialog {

    public ActionDialog(@NonNull Activity activity, @NonNull DialogBuilder builder) {
        super(activity, builder);
    }

    @Override
    protected void initView() {
        // initViews runs before onInitView, so a deeper subclass can build on what its parent set
        // up.
        initViews();
        onInitView();
    }

    protected void initViews() {
    }

    protected void onInitView() {
    }
}
