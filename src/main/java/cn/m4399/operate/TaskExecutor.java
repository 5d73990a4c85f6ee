package cn.m4399.operate;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A fixed number of threads that run {@link BackgroundTask}s in turn.
 */
public class TaskExecutor {
    private final ExecutorService service;

    public TaskExecutor(int threadCount) {
        service = Executors.newFixedThreadPool(threadCount);
    }

    void execute(Runnable task) {
        service.execute(task);
    }

    /**
     * Takes no more tasks and drops the ones still waiting; a running task ends on its own.
     */
    public void shutdown() {
        service.shutdownNow();
    }
}
