/*
 * Builds the WindowManager.LayoutParams used for floating windows such as the tip bubble. The
 * result is a non-focusable, wrap-content application window anchored top-left that lets touches
 * outside it reach what lies beneath. createLayoutParams sets the common flags, then titleFor
 * picks a window title from the device brand. For some brands it also adds extra flags or
 * vendor-specific fields, and the notch adjustment runs last.
 */
package cn.m4399.operate.video.record.sus;

import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;

import cn.m4399.operate.NotchCompat;

import java.lang.reflect.Field;

public class WindowParams {

    /**
     * The switch compares exact strings, which is why one brand appears in two spellings; an
     * unknown or null brand gets an empty title.
     */
    private static String titleFor(WindowManager.LayoutParams params, String brand) {
        if (brand == null) {
            return "";
        }
        switch (brand) {
            case "vivo":
                return "screen_record_menu";
            case "Xiaomi":
            case "xiaomi":
            case "blackshark":
                // Unlike most cases, this one also ORs extra bits into params.flags as a side
                // effect.
                params.flags |= 0x1028;
                return "com.miui.screenrecorder";
            case "OPPO":
                return "com.coloros.screenrecorder.FloatView";
            case "Meizu":
                setMeizuFlags(params, 0x00002000);
                return "SysScreenRecorder";
            case "HUAWEI":
            case "HONOR":
                return "ScreenRecoderTimer";
            default:
                return "";
        }
    }

    private static void setMeizuFlags(
            WindowManager.LayoutParams params, @SuppressWarnings("SameParameterValue") int flags) {
        // Reflection creates an instance of a vendor layout-params class, writes its flags field,
        // and stores it in a public field of params. On devices without these classes the
        // exception is printed and params is not changed.
        try {
            Class<?> meizuLayoutClass = Class.forName("android.view.MeizuLayoutParams");
            Field flagsField = meizuLayoutClass.getDeclaredField("flags");
            flagsField.setAccessible(true);
            Object meizuLayoutParams = meizuLayoutClass.newInstance();
            flagsField.setInt(meizuLayoutParams, flags);
            params.getClass()
                    .getField("meizuParams")
                    .set(params, meizuLayoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // NOT_TOUCH_MODAL passes touches outside the window to the app below, and
        // WATCH_OUTSIDE_TOUCH still reports them to this window as outside events. NOT_FOCUSABLE
        // keeps key input away from the window.
        params.flags =
                (WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
                        | (WindowManager.LayoutParams.FLAG_FULLSCREEN)
                        | (WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                        | (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
                        | (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        String brand = Build.BRAND;
        // Translucent navigation is added only on API 19 and later, matched by brand in one case
        // and by manufacturer in the other.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && ("blackshark".equals(brand)
                || "HUAWEI".equals(Build.MANUFACTURER))) {
            params.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
        }

        params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.START | Gravity.TOP;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // titleFor may OR bits into params.flags, so it must run after the flags are assigned
        // above, or they would overwrite those bits.
        params.setTitle(titleFor(params, brand));

        // Runs last, after the flags and title are settled.
        NotchCompat.adaptLayoutParams(params);

        return params;
    }

}
