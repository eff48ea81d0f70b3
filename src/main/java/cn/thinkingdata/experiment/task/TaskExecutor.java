/*
 * The shared background executor. One thread runs every queued step in the order queued, so
 * InitRunnable always runs before the loads and exposures queued after it.
 */
package cn.thinkingdata.experiment.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskExecutor {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static volatile TaskExecutor instance;

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }
}
