package cn.m4399.operate.support;

/**
 * Tells whether an item is the one looked for.
 */
public interface Matcher<T> {
    /**
     * True when the given item is the one being sought.
     */
    boolean match(T param);
}
