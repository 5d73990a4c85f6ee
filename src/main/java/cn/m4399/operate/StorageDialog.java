package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.app.ActionDialog;

/**
 * Tells the user that the storage is full; it closes itself once its activity comes back with
 * enough free space (see {@link DialogLifecycleCallback}).
 */
class StorageDialog extends ActionDialog {
    final StorageChecker checker;
    final Activity activity;
    final String path;

    /**
     * context hosts the dialog; owner is the activity the lifecycle callback watches, and the one
     * the dialog belongs to.
     */
    StorageDialog(@NonNull StorageChecker checker, @NonNull Activity context, @NonNull DialogBuilder builder,
                  @NonNull Activity owner, @NonNull String path) {
        super(context, builder);
        this.checker = checker;
        this.activity = owner;
        this.path = path;
        setOwnerActivity(owner);
        // The callback is handed this dialog, which it closes when the owner returns.
        owner.getApplication().registerActivityLifecycleCallbacks(new DialogLifecycleCallback(this));
    }
}
