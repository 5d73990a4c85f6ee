/*
 * Same test as StringUtil.notEmpty: true only for a non-null, non-empty string.
 */
package cn.m4399.operate.support;

public class TextUtil {
    public static boolean notEmpty(String text) {
        return StringUtil.notEmpty(text);
    }
}
