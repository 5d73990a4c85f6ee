/*
 * Looks up the SDK's resources by type and name at run time and reads their values. Every lookup
 * goes through identifier, which resolves names against the package of the context that AppContext
 * holds at the time of the call. It logs a warning when the name is unknown. The many same-result
 * methods all funnel into one method per resource type.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/**
 * Resources found by name in the package of the context the SDK runs in, so that the SDK's
 * resources need no generated R class.
 */
public class ResUtil {

    private static Context context() {
        return AppContext.getContext();
    }

    private static Resources resources() {
        return context().getResources();
    }

    /**
     * @return the id of the resource of that type and name, or 0 if there is none
     */
    private static int identifier(String name, String type) {
        // getIdentifier yields 0 for an unknown name; that 0 is returned as is, so callers and
        // whatever receives the id see 0.
        int id = resources().getIdentifier(name, type, context().getPackageName());
        if (id == 0) {
            Logger.warn("Resource not found: %s/%s", type, name);
        }
        return id;
    }

    // Views

    public static int id(String name) {
        return identifier(name, "id");
    }

    public static int getId(String name) {
        return id(name);
    }

    public static int viewId(String name) {
        return id(name);
    }

    // Layouts

    public static int layout(String name) {
        return identifier(name, "layout");
    }

    public static int layoutId(String name) {
        return layout(name);
    }

    public static int getLayout(String name) {
        return layout(name);
    }

    public static int getLayoutId(String name) {
        return layout(name);
    }

    // Strings

    public static int stringId(String name) {
        return identifier(name, "string");
    }

    /**
     * The string overloads differ in result: string(String) gives the id, while string(int) gives
     * the text.
     */
    public static int string(String name) {
        return stringId(name);
    }

    public static String getString(int id) {
        return resources().getString(id);
    }

    public static String string(int id) {
        return getString(id);
    }

    public static String getString(String name) {
        return getString(stringId(name));
    }

    /**
     * The resource string is the format and the arguments fill it, formatted for the resources'
     * current locale.
     */
    public static String getString(int id, Object... args) {
        return resources().getString(id, args);
    }

    public static String format(int id, Object... args) {
        return getString(id, args);
    }

    public static String formatString(int id, Object... args) {
        return getString(id, args);
    }

    // Dimensions, in pixels

    public static int dimen(String name) {
        // getDimensionPixelSize rounds and keeps a nonzero size at least one pixel, while
        // getDimensionPixelOffset below truncates: 1.6 px gives 2 here and 1 there.
        return resources().getDimensionPixelSize(identifier(name, "dimen"));
    }

    public static int getDimen(String name) {
        return dimen(name);
    }

    public static int dimenId(String name) {
        return dimen(name);
    }

    public static int getDimensionPixelOffset(String name) {
        return resources().getDimensionPixelOffset(identifier(name, "dimen"));
    }

    // Colours: the name gives the resource id, the id gives the colour

    public static int colorId(String name) {
        return identifier(name, "color");
    }

    public static int getColor(String name) {
        return colorId(name);
    }

    public static int color(int id) {
        // Returns the packed ARGB colour for the id, read with no theme applied.
        return resources().getColor(id);
    }

    // Drawables

    public static int drawableId(String name) {
        return identifier(name, "drawable");
    }

    public static int drawable(String name) {
        return drawableId(name);
    }

    public static int getDrawableId(String name) {
        return drawableId(name);
    }

    public static Drawable getDrawable(int id) {
        return resources().getDrawable(id);
    }

    // Styles and animations

    public static int style(String name) {
        return identifier(name, "style");
    }

    public static int styleId(String name) {
        return style(name);
    }

    public static int getStyle(String name) {
        return style(name);
    }

    public static int getStyleId(String name) {
        return style(name);
    }

    public static int anim(String name) {
        return identifier(name, "anim");
    }

    // Screen

    public static int dpToPx(float dp) {
        // Scales by the display density and rounds to the nearest pixel: 10 dp at density 1.5
        // gives 15, and 3 dp at 2.75 gives 8.25, rounded to 8.
        return Math.round(dp * resources().getDisplayMetrics().density);
    }

    public static int dp2px(float dp) {
        return dpToPx(dp);
    }

    public static int dip2px(float dp) {
        return dpToPx(dp);
    }

    public static int dip(float dp) {
        return dpToPx(dp);
    }

    /**
     * Pixels of the current display metrics, which follow the present orientation, so width and
     * height trade places when the screen turns.
     */
    public static int getScreenWidth() {
        DisplayMetrics metrics = resources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight() {
        DisplayMetrics metrics = resources().getDisplayMetrics();
        return metrics.heightPixels;
    }
}
