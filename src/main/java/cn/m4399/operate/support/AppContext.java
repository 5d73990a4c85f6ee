/*
 * Static shortcuts to the context and config that OperateCenter holds, plus layout inflation with
 * that context.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateConfig;

/**
 * The application context and config the SDK was started with.
 */
public class AppContext {
    public static Context getContext() {
        return OperateCenter.getInstance().getContext();
    }

    public static OperateConfig getConfig() {
        return OperateCenter.getInstance().getConfig();
    }

    public static View inflate(int layoutId) {
        // With a null parent, the root's XML layout params are not applied until the view is added
        // to a parent.
        return LayoutInflater.from(getContext()).inflate(layoutId, null);
    }
}
