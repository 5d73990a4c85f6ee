package cn.m4399.operate;

import android.support.annotation.Nullable;

/**
 * Tells the game how an SDK flow ended.
 */
public interface OpeResultListener {
    /**
     * The message may be null. What each code means depends on the flow that ends.
     */
    void onResult(int code, @Nullable String message);
}
