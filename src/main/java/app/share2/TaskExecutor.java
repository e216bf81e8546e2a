/*
 * Keeps one shared pool of four worker threads for background jobs; getInstance creates the holder
 * on its first call and returns that same object afterwards, and shutdown stops the pool from
 * taking new tasks.
 */
package app.share2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
    public ExecutorService executor = null;

    public static TaskExecutor instance = null;

    public TaskExecutor() {
        executor = Executors.newFixedThreadPool(4);
    }

    public static TaskExecutor getInstance() {
        if (instance != null) {
            return instance;
        }

        instance = new TaskExecutor();
        return instance;
    }

    public void shutdown() {
        if (executor != null) {
            executor.shutdown();
        }
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
