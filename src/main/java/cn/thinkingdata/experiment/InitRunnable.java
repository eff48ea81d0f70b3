/*
 * Background start-up step queued by TDExperiment.init. It opens the preferences store named after
 * the app ID, attaches the config to FeatureManager, and loads features, logging the result when
 * logging is on.
 */
package cn.thinkingdata.experiment;

import android.content.Context;
import android.util.Log;

import cn.thinkingdata.experiment.feature.FeatureManager;
import cn.thinkingdata.experiment.utils.LogSwitch;
import cn.thinkingdata.experiment.utils.PrefsHolder;

public final class InitRunnable implements Runnable {

    public final Context context;
    public final TDExperimentConfig config;

    public InitRunnable(Context context, TDExperimentConfig config) {
        this.context = context;
        this.config = config;
    }

    @Override
    public final void run() {
        String appId = config.getAppId();
        // The holder is static and filled only once, so a later init with another appId keeps
        // using the first app's preferences file.
        if (PrefsHolder.preferences == null) {
            PrefsHolder.preferences = context.getSharedPreferences("td_experiment_sp_" + appId, Context.MODE_PRIVATE);
        }
        // The config must be set before loadFeatures runs, because this is the only step here that
        // supplies it.
        FeatureManager.getInstance().config = config;
        FeatureManager.getInstance().loadFeatures();
        String message = "TDExperiment SDK initialize Success with appId = " + config.getAppId() +
                " , version = " + TDExperiment.getSDKVersion() +
                " ";
        if (LogSwitch.enabled) {
            Log.i("TDExperiment", message);
        }
    }
}
