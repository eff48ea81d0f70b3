/*
 * Executor step of a successful fetch. It reloads features and only then posts
 * TaskSuccessRunnable, so the task is reported successful after loadFeatures has returned.
 */
package cn.thinkingdata.experiment;

import cn.thinkingdata.experiment.feature.FeatureManager;

public final class SuccessDispatchRunnable implements Runnable {

    public final TaskSuccessListener listener;

    public SuccessDispatchRunnable(TaskSuccessListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        FeatureManager.getInstance().loadFeatures();
        TDExperiment.MAIN_HANDLER.post(new TaskSuccessRunnable(this));
    }
}
