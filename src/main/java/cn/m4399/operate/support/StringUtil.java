/*
 * True only for non-null text with one or more characters; a single space counts.
 */
package cn.m4399.operate.support;

public class StringUtil {
    public static boolean notEmpty(String text) {
        return text != null && text.length() > 0;
    }
}
