/*
 * Reports a fetch error to the TDTaskImpl held by a TaskFailureListener. Because it is posted to
 * the main handler, the task's failure listeners run on the main thread, and the code and message
 * pass through unchanged.
 */
package cn.thinkingdata.experiment;

public final class ErrorResultRunnable implements Runnable {

    public final TaskFailureListener owner;
    public final int errorCode;
    public final String errorMessage;

    public ErrorResultRunnable(TaskFailureListener owner, int errorCode, String errorMessage) {
        this.owner = owner;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    @Override
    public final void run() {
        owner.task.onResultError(errorCode, errorMessage);
    }
}
