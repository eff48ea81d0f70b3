/*
 * Holds this app's feature values, parsed from the remote-config entry "ta_feature" into a map
 * from feature name to raw value plus optional experiment info. loadFeatures rebuilds the map and
 * needs config set first; getFeature reads it and, when automatic exposure is on, queues an
 * exposure job on the task executor. Both methods lock the same instance, so a read never overlaps
 * a reload.
 */
package cn.thinkingdata.experiment.feature;

import android.util.Log;

import cn.thinkingdata.experiment.TDExperimentConfig;
import cn.thinkingdata.experiment.model.ExperimentInfo;
import cn.thinkingdata.experiment.model.FeatureValue;
import cn.thinkingdata.experiment.tracker.ExposureRunnable;
import cn.thinkingdata.experiment.tracker.ExposureTracker;
import cn.thinkingdata.experiment.task.TaskExecutor;
import cn.thinkingdata.experiment.utils.LogSwitch;
import cn.thinkingdata.remoteconfig.TDRemoteConfig;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeatureManager {
    /**
     * Null until a load gets past the config check; after that always a fresh map, possibly empty.
     */
    public HashMap<String, FeatureValue> features;
    public TDExperimentConfig config;

    // 单例实例
    public static volatile FeatureManager instance;

    /**
     * Double-checked lazy creation; the volatile field makes the published instance visible to
     * other threads.
     */
    public static FeatureManager getInstance() {
        if (instance == null) {
            synchronized (FeatureManager.class) {
                if (instance == null) {
                    instance = new FeatureManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns null before any load or for an unknown name. When trackExposure is true, the feature
     * exists and automatic tracking is on, the exposure job runs later on the executor and looks
     * the feature up again with false, so no further job is queued.
     */
    public final synchronized FeatureValue getFeature(String featureName, boolean trackExposure) {
        if (this.features == null) {
            return null;
        }
        FeatureValue result = this.features.get(featureName);
        if (trackExposure && result != null && this.config != null && this.config.automaticExposureTracking) {
            TaskExecutor.getInstance().executor.execute(new ExposureRunnable(ExposureTracker.INSTANCE, featureName));
        }
        return result;
    }

    public final synchronized void loadFeatures() {
        if (config == null) {
            if (LogSwitch.enabled) {
                Log.e("TDExperiment", "FeatureManager: sConfig is null, SDK must be initialized first");
            }
            return;
        }
        // A null object here leaves the new map empty rather than keeping the old one.
        JSONObject data = TDRemoteConfig.getData(config.getAppId(), "ta_feature").get("ta_feature").objectValue();
        HashMap<String, FeatureValue> tempFeatures = new HashMap<>();
        if (data != null) {
            // Feature name to the experiment listing it; if two experiments list the same name,
            // the later one in the array wins.
            HashMap<String, ExperimentInfo> experiments = new HashMap<>();
            JSONArray experimentsArray = data.optJSONArray("experiment_detail");
            if (experimentsArray != null) {
                for (int i = 0; i < experimentsArray.length(); i++) {
                    JSONObject experimentData = experimentsArray.optJSONObject(i);
                    if (experimentData != null) {
                        String experimentId = experimentData.optString("#experiment_id");
                        String groupId = experimentData.optString("#experiment_group_id");
                        boolean isControlGroup = experimentData.optBoolean("#is_control_group");
                        JSONObject bucketId = experimentData.optJSONObject("bucket_id");
                        JSONArray featureList = experimentData.optJSONArray("#feature_list");
                        if (featureList != null) {
                            for (int j = 0; j < featureList.length(); j++) {
                                String featureName = featureList.optString(j);
                                ExperimentInfo experimentInfo = new ExperimentInfo();
                                experimentInfo.experimentId = experimentId;
                                experimentInfo.groupId = groupId;
                                experimentInfo.controlGroup = isControlGroup;
                                experimentInfo.bucketId = bucketId;
                                experiments.put(featureName, experimentInfo);
                            }
                        }
                    }
                }
            }
            // Every other top-level key is a feature. A feature no experiment lists gets a null
            // experiment, and a name listed only in an experiment gets no entry.
            Iterator<String> keys = data.keys();
            while (keys.hasNext()) {
                String featureName = keys.next();
                if ("experiment_detail".equals(featureName)) continue;

                FeatureValue featureValue = new FeatureValue();
                featureValue.value = data.opt(featureName);
                featureValue.experiment = experiments.get(featureName);
                tempFeatures.put(featureName, featureValue);
            }
        }
        // Replaced whole, so a reload drops features that are no longer present.
        this.features = tempFeatures;
    }
}
