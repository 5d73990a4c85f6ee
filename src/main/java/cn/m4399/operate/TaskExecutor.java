package cn.m4399.operate;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A fixed number of threads that run {@link BackgroundTask}s in turn. It keeps each task from its
 * submission to its end, so that shutting down can cancel it.
 */
public class TaskExecutor {
    private final ExecutorService service;
    /**
     * A concurrent set, since tasks are added on the submitting thread and removed on pool
     * threads.
     */
    private final Set<BackgroundTask<?>> tasks =
            Collections.newSetFromMap(new ConcurrentHashMap<BackgroundTask<?>, Boolean>());

    public TaskExecutor(int threadCount) {
        service = Executors.newFixedThreadPool(threadCount);
    }

    void execute(final BackgroundTask<?> task, final Runnable work) {
        // Added before submitting, so a shutdown at any point still finds it.
        tasks.add(task);
        service.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    work.run();
                } finally {
                    // In finally, so a task that throws still leaves the set.
                    tasks.remove(task);
                }
            }
        });
    }

    /**
     * Takes no more tasks, drops the ones still waiting and cancels the running ones.
     */
    public void shutdown() {
        service.shutdownNow();
        for (BackgroundTask<?> task : tasks) {
            task.cancel();
        }
        // Dropped work never reaches its finally, so its tasks are cleared here.
        tasks.clear();
    }
}
