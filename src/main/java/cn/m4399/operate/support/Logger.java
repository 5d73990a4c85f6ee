/*
 * Writes the SDK's log lines under one fixed tag. The debug and info paths ask isEnabled, which
 * reads the debuggable flag through AppContext on each call, so they stay silent until that
 * context is set. Every formatted line goes through format.
 */
package cn.m4399.operate.support;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.util.Locale;

/**
 * The SDK's log. Debug and info lines are written only for a debuggable host app; warnings and
 * errors always are.
 */
public class Logger {
    private static final String TAG = "m4399operate";

    public static boolean isEnabled() {
        Context context = AppContext.getContext();
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean enabled() {
        return isEnabled();
    }

    /**
     * Without arguments the text is used as given, so "100%" is not read as a format. With
     * arguments, Locale.ROOT keeps output alike on all devices, so %.1f of 2.5 is always "2.5".
     */
    private static String format(String format, Object... args) {
        return args == null || args.length == 0 ? format : String.format(Locale.ROOT, format, args);
    }

    public static void debug(Object message) {
        if (isEnabled()) {
            Log.d(TAG, String.valueOf(message));
        }
    }

    public static void debug(String format, Object... args) {
        if (isEnabled()) {
            Log.d(TAG, format(format, args));
        }
    }

    public static void info(String format, Object... args) {
        if (isEnabled()) {
            Log.i(TAG, format(format, args));
        }
    }

    public static void log(String format, Object... args) {
        info(format, args);
    }

    public static void logf(String format, Object... args) {
        info(format, args);
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void warning(String message) {
        warn(message);
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    public static void error(Throwable e) {
        // getMessage may be null; String.valueOf then writes "null" before the stack trace.
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
