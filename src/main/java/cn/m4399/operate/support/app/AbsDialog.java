/*
 * Builds the SDK's dialogs from a DialogBuilder that the dialog keeps and reads late. The theme
 * and the cancelable flag are taken in the constructor. Layout, window values, texts and buttons
 * are read only in onCreate, so changes made to the builder before the dialog is created still
 * apply. Binding looks views up by fixed resource names and skips any view the layout lacks, so
 * one builder serves layouts with any mix of title, message and buttons. The back key is routed
 * through onCancelRequest so that subclasses can intercept it.
 */
package cn.m4399.operate.support.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import cn.m4399.operate.support.ResUtil;

/**
 * The SDK's dialogs: the content layout, window and texts come from a {@link DialogBuilder}.
 * Creating the dialog runs {@link #initWindow}, binds the builder's title, message and buttons to
 * the views that the layout has for them, then runs {@link #initData}, {@link #initView} and
 * {@link #afterInit}.
 */
public abstract class AbsDialog extends Dialog {
    protected final DialogBuilder builder;
    private boolean cancelable;

    public AbsDialog(@NonNull Context context, @NonNull DialogBuilder builder) {
        // A theme of 0 means none was given, so the named base style is used. If that name is
        // missing too, Dialog receives 0 and picks the context's default dialog theme.
        super(context, builder.theme != 0 ? builder.theme : ResUtil.style("m4399.Theme.Dialog.Base"));
        this.builder = builder;
        // Goes through the override below so the private flag agrees with Dialog's own; the field
        // has no initializer, so nothing resets this value afterward.
        setCancelable(builder.cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout 0 means no content view; every findViewById in the binding steps then finds
        // nothing and those steps do nothing.
        if (builder.layout != 0) {
            setContentView(builder.layout);
        }
        // The content view must be set before binding, since every bind step finds its view in it;
        // initData runs before initView so a subclass can load what its views show.
        initWindow();
        bindBuilder();
        initData();
        initView();
        afterInit();
    }

    protected void initWindow() {
        setupDefaultWindow();
    }

    /**
     * Applies the builder's width, margin and window animation.
     */
    protected void setupDefaultWindow() {
        Window window = getWindow();
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams params = window.getAttributes();
        // Only 0 counts as unset, so MATCH_PARENT (-1) and WRAP_CONTENT (-2) pass through like a
        // pixel width.
        if (builder.width != 0) {
            params.width = builder.width;
        }
        if (builder.animation != 0) {
            params.windowAnimations = builder.animation;
        }
        // The changed params apply only once they are handed back through setAttributes.
        window.setAttributes(params);
        // The builder default is -1, which leaves the theme's decor padding as it is. A margin of
        // 0 removes that padding, and margin(24) pads the decor view by 24 px on each side.
        if (builder.margin >= 0) {
            window.getDecorView().setPadding(builder.margin, builder.margin, builder.margin, builder.margin);
        }
    }

    private void bindBuilder() {
        // bindText ignores null, so a layout's own title or message text stays when the builder
        // gives none.
        bindText(ResUtil.id("m4399_id_tv_dialog_title"), builder.title);
        bindText(ResUtil.id("m4399_component_tv_message"), builder.message);
        bindButton(ResUtil.id("m4399_id_btn_dialog_positive"), builder.positiveText, builder.positiveListener,
                DialogInterface.BUTTON_POSITIVE);
        bindButton(ResUtil.id("m4399_id_btn_dialog_negative"), builder.negativeText, builder.negativeListener,
                DialogInterface.BUTTON_NEGATIVE);
        // The row is only ever hidden here; with actionEnabled true its layout visibility is left
        // as it is.
        View actions = findViewById(ResUtil.id("m4399_id_ll_dialog_actions"));
        if (actions != null && !builder.actionEnabled) {
            actions.setVisibility(View.GONE);
        }
    }

    private void bindButton(int id, CharSequence text, final DialogInterface.OnClickListener listener, final int which) {
        View button = findViewById(id);
        if (button == null) {
            return;
        }
        // Only null hides the button; an empty string still shows it, with no text.
        if (text == null) {
            button.setVisibility(View.GONE);
            return;
        }
        // Buttons are TextViews, so bindText finds the same view again and sets its label.
        bindText(id, text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a listener, the dialog stays open unless the listener closes it; which is
                // BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2).
                if (listener != null) {
                    listener.onClick(AbsDialog.this, which);
                } else {
                    dismiss();
                }
            }
        });
    }

    protected void initData() {
    }

    protected abstract void initView();

    protected void afterInit() {
    }

    /**
     * Sets the text of a TextView in the layout; a missing view or a null text is skipped.
     */
    public void bindText(int id, CharSequence text) {
        View view = findViewById(id);
        // A view that is not a TextView is passed over without notice.
        if (view instanceof TextView && text != null) {
            ((TextView) view).setText(text);
        }
    }

    public void setText(int id, CharSequence text) {
        bindText(id, text);
    }

    public void setButtonText(int id, CharSequence text) {
        bindText(id, text);
    }

    /**
     * Sets the click listener of a view in the layout; a missing view is skipped.
     */
    public void bindClick(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    public void setClickListener(int id, View.OnClickListener listener) {
        bindClick(id, listener);
    }

    public void setOnClick(int id, View.OnClickListener listener) {
        bindClick(id, listener);
    }

    /**
     * The back key on a cancelable dialog asks this first; by default it closes the dialog.
     */
    protected void onCancelRequest() {
        // cancel, unlike dismiss, also runs any cancel listener before closing.
        cancel();
    }

    @Override
    public void setCancelable(boolean flag) {
        // Dialog keeps its flag private; this copy is what onBackPressed reads.
        super.setCancelable(flag);
        cancelable = flag;
    }

    @Override
    public void onBackPressed() {
        // Replacing Dialog's handling means a non-cancelable dialog ignores the back key entirely,
        // and a cancelable one closes only if onCancelRequest does.
        if (cancelable) {
            onCancelRequest();
        }
    }

    public void close() {
        dismiss();
    }

    /**
     * Texts may be given as strings or as string resource ids; an id is read when it is set.
     */
    public static class DialogBuilder {
        /**
         * Fields are package-private and read directly by the dialogs; for the ints, 0 means not
         * set.
         */
        int layout;
        int width;
        int theme;
        int animation;
        /**
         * -1 means unset; any value of 0 or above becomes the decor padding in pixels.
         */
        int margin = -1;
        boolean cancelable = true;
        boolean actionEnabled = true;
        CharSequence title;
        CharSequence message;
        CharSequence positiveText;
        CharSequence negativeText;
        DialogInterface.OnClickListener positiveListener;
        DialogInterface.OnClickListener negativeListener;

        public DialogBuilder layout(int layout) {
            this.layout = layout;
            return this;
        }

        public DialogBuilder setLayout(int layout) {
            return layout(layout);
        }

        public DialogBuilder setContentLayout(int layout) {
            return layout(layout);
        }

        /**
         * @param width in pixels, or a {@link WindowManager.LayoutParams} size constant
         */
        public DialogBuilder width(int width) {
            this.width = width;
            return this;
        }

        public DialogBuilder setWidth(int width) {
            return width(width);
        }

        public DialogBuilder theme(int theme) {
            this.theme = theme;
            return this;
        }

        public DialogBuilder setTheme(int theme) {
            return theme(theme);
        }

        public DialogBuilder animation(int animationStyle) {
            this.animation = animationStyle;
            return this;
        }

        public DialogBuilder margin(int margin) {
            this.margin = margin;
            return this;
        }

        public DialogBuilder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public DialogBuilder setCancelable(boolean cancelable) {
            return cancelable(cancelable);
        }

        /**
         * Shows or hides the row of dialog buttons.
         */
        public DialogBuilder actionEnabled(boolean enabled) {
            this.actionEnabled = enabled;
            return this;
        }

        public DialogBuilder title(CharSequence title) {
            this.title = title;
            return this;
        }

        /**
         * The string is read at once through ResUtil, so AppContext must already hold a context
         * when the builder is filled.
         */
        public DialogBuilder title(int titleId) {
            return title(ResUtil.getString(titleId));
        }

        public DialogBuilder setTitle(CharSequence title) {
            return title(title);
        }

        public DialogBuilder message(CharSequence message) {
            this.message = message;
            return this;
        }

        public DialogBuilder message(int messageId) {
            return message(ResUtil.getString(messageId));
        }

        public DialogBuilder positive(CharSequence text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        /**
         * Resolves the id right away, like title(int); the listener may be null, in which case a
         * click just dismisses.
         */
        public DialogBuilder positive(int textId, DialogInterface.OnClickListener listener) {
            return positive(ResUtil.getString(textId), listener);
        }

        public DialogBuilder setPositive(CharSequence text, DialogInterface.OnClickListener listener) {
            return positive(text, listener);
        }

        public DialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return positive(text, listener);
        }

        public DialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            return positive(textId, listener);
        }

        public DialogBuilder positiveButton(int textId, DialogInterface.OnClickListener listener) {
            return positive(textId, listener);
        }

        public DialogBuilder negative(CharSequence text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public DialogBuilder negative(int textId, DialogInterface.OnClickListener listener) {
            return negative(ResUtil.getString(textId), listener);
        }

        public DialogBuilder setNegative(CharSequence text, DialogInterface.OnClickListener listener) {
            return negative(text, listener);
        }

        public DialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
            return negative(text, listener);
        }

        public DialogBuilder negativeButton(int textId, DialogInterface.OnClickListener listener) {
            return negative(textId, listener);
        }
    }
}
