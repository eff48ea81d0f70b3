/*
 * Failure side of TDExperiment.fetch. It receives the remote-config error and posts an
 * ErrorResultRunnable to the main handler, so the caller's task fails on the main thread without
 * reloading features.
 */
package cn.thinkingdata.experiment;

import cn.thinkingdata.remoteconfig.listener.OnFailureListener;
import cn.thinkingdata.remoteconfig.task.TDTaskImpl;

public final class TaskFailureListener implements OnFailureListener {

    public final TDTaskImpl task;
    public TaskFailureListener(TDTaskImpl task) {
        this.task = task;
    }

    @Override
    public final void onFailure(int errorCode, String errorMessage) {
        TDExperiment.MAIN_HANDLER.post(new ErrorResultRunnable(this, errorCode, errorMessage));
    }
}
