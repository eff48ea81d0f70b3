/*
 * Runs on the executor after the initial fetch succeeds. It reloads features first, then posts
 * onFetchSuccess to the main thread if an initCallback is set, so the callback sees the reloaded
 * values.
 */
package cn.thinkingdata.experiment;

import cn.thinkingdata.experiment.feature.FeatureManager;

public final class InitCompleteRunnable implements Runnable {

    public final InitSuccessListener listener;

    public InitCompleteRunnable(InitSuccessListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        FeatureManager.getInstance().loadFeatures();
        TDCallback callback = listener.config.initCallback;
        if (callback != null) {
            TDExperiment.MAIN_HANDLER.post(new FetchSuccessRunnable(callback));
        }
    }
}
