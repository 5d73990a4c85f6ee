package cn.m4399.operate.support;

import android.os.Build;

/**
 * The device the SDK runs on.
 */
public class DeviceInfo {
    /**
     * The Android API level.
     */
    public static final int sdkInt = Build.VERSION.SDK_INT;
}
