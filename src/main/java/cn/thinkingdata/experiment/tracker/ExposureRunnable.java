/*
 * Task that reports an exposure for one feature name off the caller's thread by calling
 * ExposureTracker.trackExposure.
 */
package cn.thinkingdata.experiment.tracker;

public final class ExposureRunnable implements Runnable {
    public final String featureName;

    public ExposureRunnable(ExposureTracker exposureTracker, String featureName) {
        this.featureName = featureName;
    }

    @Override
    public final void run() {
        ExposureTracker.trackExposure(this.featureName);
    }
}
