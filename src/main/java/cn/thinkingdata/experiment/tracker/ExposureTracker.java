/*
 * Sends at most one exposure event per bucket set, experiment and group, remembering sent ones in
 * shared preferences. trackExposure reads the feature without triggering another exposure, builds
 * a key from the bucket object, experiment id and group id, and skips the event if that key is
 * already flagged. It runs on the task executor, queued by FeatureManager.getFeature.
 */
package cn.thinkingdata.experiment.tracker;

import android.content.SharedPreferences;
import android.util.Log;

import cn.thinkingdata.experiment.feature.FeatureManager;
import cn.thinkingdata.experiment.model.ExperimentInfo;
import cn.thinkingdata.experiment.model.FeatureValue;
import cn.thinkingdata.experiment.utils.EventTracker;
import cn.thinkingdata.experiment.utils.LogSwitch;
import cn.thinkingdata.experiment.utils.PrefsHolder;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExposureTracker {
    public static final ExposureTracker INSTANCE = new ExposureTracker();

    public static void trackExposure(String featureName) {
        // Passing false keeps this lookup from queuing yet another exposure job.
        FeatureValue featureValue = FeatureManager.getInstance().getFeature(featureName, false);
        if (featureValue == null) {
            return;
        }
        ExperimentInfo experiment = featureValue.experiment;
        if (experiment == null) {
            if (LogSwitch.enabled) {
                Log.i("TDExperiment", featureName + " : No relevant experiment detected, skip exposure event.");
            }
        } else {
            String bucketsStr = experiment.bucketId != null ? experiment.bucketId.toString() : "";
            // E.g. buckets {"b":1}, experiment "e1" and group "g2" give {"b":1}_e1_g2 before
            // hashing; with no bucket object the key starts with "_".
            String idStr = bucketsStr + "_" + experiment.experimentId + "_" + experiment.groupId;
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] hash = md.digest(idStr.getBytes(StandardCharsets.UTF_8));
                StringBuilder hexString = new StringBuilder();
                for (byte thisByte : hash) {
                    hexString.append(String.format("%02x", thisByte));
                }
                // The 32-character hex digest becomes the preference key; if MD5 is unavailable
                // the joined string is used unhashed.
                idStr = hexString.toString();
            } catch (NoSuchAlgorithmException ignored) {
            }
            SharedPreferences sharedPreferences = PrefsHolder.preferences;
            // Without preferences nothing is remembered, so every call sends the event.
            boolean isExposed = sharedPreferences != null && sharedPreferences.getBoolean(idStr, false);
            if (isExposed) {
                if (LogSwitch.enabled) {
                    Log.i("TDExperiment", featureName + " : Already exposed, skip this exposure incident.");
                }
                return;
            }
            // The flag is stored before the event is built, so an exception while building it
            // still marks the group as exposed.
            if (sharedPreferences != null) {
                sharedPreferences.edit().putBoolean(idStr, true).apply();
            }
            JSONObject properties = new JSONObject();
            try {
                properties.put("#experiment_id", experiment.experimentId);
                properties.put("#experiment_group_id", experiment.groupId);
                properties.put("#is_control_group", experiment.controlGroup);
                EventTracker.track(properties);
            } catch (JSONException ignored) {
            }
        }
    }
}
