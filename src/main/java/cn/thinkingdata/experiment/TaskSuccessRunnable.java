/*
 * Last step of a successful fetch, run on the main thread. It reaches the caller's task through
 * the dispatcher and its listener, and marks the task successful after features have been
 * reloaded.
 */
package cn.thinkingdata.experiment;

public final class TaskSuccessRunnable implements Runnable {

    public final SuccessDispatchRunnable dispatcher;
    public TaskSuccessRunnable(SuccessDispatchRunnable dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public final void run() {
        dispatcher.listener.task.onResultSuccess();
    }
}
