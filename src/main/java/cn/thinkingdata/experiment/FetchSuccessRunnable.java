/*
 * Wraps one onFetchSuccess call so it can be posted to the main handler; callers check that the
 * listener is non-null.
 */
package cn.thinkingdata.experiment;

public final class FetchSuccessRunnable implements Runnable {

    public final TDCallback listener;

    public FetchSuccessRunnable(TDCallback listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.onFetchSuccess();
    }
}
