/*
 * Success side of TDExperiment.fetch, holding the caller's task. It moves the work onto the shared
 * executor, where SuccessDispatchRunnable reloads features and then completes the task on the main
 * thread.
 */
package cn.thinkingdata.experiment;

import cn.thinkingdata.experiment.task.TaskExecutor;
import cn.thinkingdata.remoteconfig.listener.OnSuccessListener;
import cn.thinkingdata.remoteconfig.task.TDTaskImpl;

public final class TaskSuccessListener implements OnSuccessListener {

    public final TDTaskImpl task;
    public TaskSuccessListener(TDTaskImpl task) {
        this.task = task;
    }

    @Override
    public final void onSuccess() {
        TaskExecutor.getInstance().executor.execute(new SuccessDispatchRunnable(this));
    }
}
