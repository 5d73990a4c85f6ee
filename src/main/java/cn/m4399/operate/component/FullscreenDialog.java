/*
 * Base for full-screen, non-cancelable dialogs built from a shared layout that has a content
 * container and a back button. initView hands the container to the subclass's onCreateContent and
 * then wires the button to onBackClick. Subclasses supply only those two methods.
 */
package cn.m4399.operate.component;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * 全屏弹窗：内容区域由子类提供，带返回角标。
 */
public abstract class FullscreenDialog extends AbsDialog {

    public FullscreenDialog(@NonNull Context context) {
        // Not cancelable here; subclasses that want the back key to close the dialog call
        // setCancelable(true).
        super(context, new DialogBuilder()
                .theme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
                .layout(ResUtil.layout("m4399_ope_fullscreen_dialog"))
                .width(WindowManager.LayoutParams.MATCH_PARENT)
                .cancelable(false));
    }

    @Override
    protected void initData() {
    }

    @Override
    protected final void initView() {
        onCreateContent((FrameLayout) findViewById(ResUtil.id("m4399_ope_id_fl_container")));
        // 扩展角标
        ImageButton back = (ImageButton) findViewById(ResUtil.id("m4399_ope_id_ibtn_back"));
        // Raised after the content is added so views the subclass puts into the container cannot
        // cover it.
        back.bringToFront();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackClick();
            }
        });
    }

    /**
     * 设置内容区域。
     */
    protected abstract void onCreateContent(@NonNull FrameLayout container);

    /**
     * 角标点击事件。
     */
    protected abstract void onBackClick();

}
