package cn.m4399.operate.video.record.sus;

import android.app.Activity;
import android.os.Build;
import android.support.annotation.RequiresApi;

/**
 * The notice after the pill stops a clip-mode recording to save it: the banner that, when it
 * goes, starts recording again.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class FailNotice {

    /**
     * Nothing shows at once; ClipSuccessDialog.showAfterDelay decides when.
     */
    static void show(Activity activity) {
        ClipSuccessDialog.showAfterDelay(activity);
    }
}
