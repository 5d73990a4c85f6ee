package cn.m4399.operate.support;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as text.
 */
public class DateUtil {

    /**
     * @param millis  a time in milliseconds since the epoch
     * @param pattern a {@link SimpleDateFormat} pattern, e.g. "yyyy-MM-dd HH:mm:ss"
     */
    public static String format(long millis, String pattern) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. The time is
        // shown in the device's default time zone.
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }
}
