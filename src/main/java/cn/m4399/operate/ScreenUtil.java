package cn.m4399.operate;

import android.content.Context;
import android.util.Pair;

import cn.m4399.operate.support.ResUtil;

/**
 * The screen's size, as {@link ResUtil} reads it.
 */
public class ScreenUtil {

    /**
     * @return the width and the height in pixels
     */
    public static Pair<Integer, Integer> getScreenSize(Context context) {
        // The width comes first and the height second.
        return new Pair<>(ResUtil.getScreenWidth(), ResUtil.getScreenHeight());
    }
}
