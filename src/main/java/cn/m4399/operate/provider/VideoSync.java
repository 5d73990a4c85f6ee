package cn.m4399.operate.provider;

/**
 * Whether a recording session runs for the signed-in account: the floating record pill starts it
 * when it shows and stops it when it goes, so the SDK's other parts can tell.
 */
public class VideoSync {
    private boolean running;

    /**
     * Synchronized so a start or stop on one thread is seen by isRunning() on another. Repeated
     * calls only set the flag again.
     */
    public synchronized void start() {
        running = true;
    }

    public synchronized void stop() {
        running = false;
    }

    public synchronized boolean isRunning() {
        return running;
    }
}
