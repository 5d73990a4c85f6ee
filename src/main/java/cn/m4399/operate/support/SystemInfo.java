package cn.m4399.operate.support;

/**
 * The system the SDK runs on; the same as {@link DeviceInfo}.
 */
public class SystemInfo {
    /**
     * Holds the same value as DeviceInfo.sdkInt and cannot be changed afterwards.
     */
    public static final int sdkVersion = DeviceInfo.sdkInt;
}
