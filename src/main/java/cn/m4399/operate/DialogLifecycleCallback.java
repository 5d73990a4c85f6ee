package cn.m4399.operate;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.component.ActivityCallbacks;

/**
 * Binds the storage dialog to its owning Activity. Unregisters itself when the owning activity
 * is destroyed, or when the user comes back with enough free space.
 */
class DialogLifecycleCallback extends ActivityCallbacks {
    final StorageDialog storageDialog;

    DialogLifecycleCallback(StorageDialog storageDialog) {
        this.storageDialog = storageDialog;
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        super.onActivityDestroyed(activity);

        if (storageDialog.activity == activity) {
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        super.onActivityResumed(activity);

        // Callbacks fire for every activity in the app, so only the dialog's own activity is
        // handled.
        if (storageDialog.activity == activity) {
            // Try to check.
            if (storageDialog.checker.hasEnoughSpace(storageDialog.path)) {
                // Has enough space.
                storageDialog.dismiss();
                activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
        }
    }
}
