/*
 * Gives the layout a rounded-rectangle outline with a 12 dp radius. Clipping to that outline is
 * off by default and is turned on by setCornerEnabled(true).
 */
package cn.m4399.operate.extension.index;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

import cn.m4399.operate.support.ResUtil;

/**
 * A LinearLayout whose content can be clipped to rounded corners.
 */
public class CornerLinearLayout extends LinearLayout {

    public CornerLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline takes the view's width and height at the moment it is built.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ResUtil.dpToPx(12));
            }
        });
    }

    public void setCornerEnabled(boolean enabled) {
        setClipToOutline(enabled);
    }
}
