package cn.m4399.operate.support;

/**
 * Hears a long task's progress and its result; by default it does nothing with either, and
 * subclasses override what they need.
 */
public class ProgressCallback<T> implements ResultCallback<T> {

    /**
     * @param progresses the amount done, then the total
     */
    public void onProgress(long... progresses) {
    }

    /**
     * Empty, so a caller that only wants progress need not handle the result.
     */
    @Override
    public void onResult(AlResult<T> result) {
    }
}
