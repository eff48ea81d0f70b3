/*
 * Success hook for the initial fetch. It moves the work onto the shared executor, and
 * InitCompleteRunnable then reaches the config through this listener.
 */
package cn.thinkingdata.experiment;

import cn.thinkingdata.experiment.task.TaskExecutor;
import cn.thinkingdata.remoteconfig.listener.OnSuccessListener;

public final class InitSuccessListener implements OnSuccessListener {

    public final TDExperimentConfig config;

    public InitSuccessListener(TDExperimentConfig config) {
        this.config = config;
    }

    @Override
    public final void onSuccess() {
        TaskExecutor.getInstance().executor.execute(new InitCompleteRunnable(this));
    }

}
