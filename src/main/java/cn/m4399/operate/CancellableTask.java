package cn.m4399.operate;

/**
 * Work that runs once started and can be called off before it ends.
 */
public interface CancellableTask {
    void start();

    /**
     * After this the task shows and gives nothing more.
     */
    void cancel();
}
