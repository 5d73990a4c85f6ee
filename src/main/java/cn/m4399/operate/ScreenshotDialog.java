/*
 * Builds a fixed-width dialog with a title and a close button from the SDK's resources, and fills
 * its image view from the screenshot file at the given path.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import cn.m4399.operate.support.ResUtil;
import cn.m4399.operate.support.app.AbsDialog;

/**
 * Shows the screenshot that the player just took, with a button to close it.
 */
class ScreenshotDialog extends AbsDialog {
    private final String path;

    ScreenshotDialog(Activity activity, String path) {
        super(activity, new DialogBuilder()
                .layout(ResUtil.layout("m4399_ope_screenshot_dialog"))
                .width(ResUtil.dimen("m4399_dialog_width_304"))
                .title(ResUtil.string("m4399_ope_screenshot_title"))
                .positive(ResUtil.string("m4399_action_close"), null));
        this.path = path;
    }

    @Override
    protected void initView() {
        ImageView image = (ImageView) findViewById(ResUtil.id("m4399_ope_id_iv_screenshot"));
        // decodeFile returns null for a missing or unreadable file, which leaves the image view
        // empty.
        image.setImageBitmap(BitmapFactory.decodeFile(path));
    }
}
