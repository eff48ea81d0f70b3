/*
 * Passes a failed initial remote-config fetch to the config's initCallback, if there is one. The
 * call runs on the thread delivering the failure, not posted to the main thread as success is.
 */
package cn.thinkingdata.experiment;

import cn.thinkingdata.remoteconfig.listener.OnFailureListener;

public final class InitFailureListener implements OnFailureListener {

    public final TDExperimentConfig config;

    public InitFailureListener(TDExperimentConfig config) {
        this.config = config;
    }

    @Override
    public final void onFailure(int errorCode, String errorMsg) {
        TDCallback callback = config.initCallback;
        if (callback != null) {
            callback.onError(errorCode, errorMsg);
        }
    }
}
