package cn.m4399.operate.support.app;

import android.app.Activity;
import android.support.annotation.NonNull;

import cn.m4399.operate.support.ResUtil;

/**
 * A message with up to two buttons. Without a layout it uses the SDK's confirm layout; without a
 * positive button it gets one that closes it.
 */
public class ConfirmDialog extends ActionDialog {

    public ConfirmDialog(@NonNull Activity activity, @NonNull DialogBuilder builder) {
        // The defaults are written into the caller's builder itself, so they stay if that builder
        // is reused.
        super(activity, withDefaults(builder));
    }

    public ConfirmDialog(@NonNull Activity activity, @NonNull DialogBuilder builder, int messageId) {
        // The message overwrites any message the builder already held, and it is set before the
        // defaults apply.
        this(activity, builder.message(messageId));
    }

    public ConfirmDialog(@NonNull Activity activity, @NonNull DialogBuilder builder, CharSequence message) {
        this(activity, builder.message(message));
    }

    private static DialogBuilder withDefaults(DialogBuilder builder) {
        if (builder.layout == 0) {
            builder.layout(ResUtil.layout("m4399_ope_support_confirm_dialog"));
        }
        if (builder.positiveText == null) {
            // A null listener makes the button just dismiss the dialog; see AbsDialog.bindButton.
            builder.positive(ResUtil.stringId("m4399_action_confirm"), null);
        }
        return builder;
    }
}
