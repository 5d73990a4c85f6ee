package cn.m4399.operate;

import android.content.Context;

/**
 * The SDK's single entry: holds what the game handed over at start-up.
 */
public class OperateCenter {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final OperateCenter instance = new OperateCenter();

    private OperateConfig config;
    private Context context;

    public static OperateCenter getInstance() {
        return instance;
    }

    public OperateConfig getConfig() {
        return config;
    }

    /**
     * The application context, set once by {@link SdkBootstrap}.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Until this runs, getConfig and getContext return null.
     */
    void setup(Context context, OperateConfig config) {
        this.context = context;
        this.config = config;
    }
}
