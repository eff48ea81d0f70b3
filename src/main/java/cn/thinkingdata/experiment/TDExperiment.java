/*
 * Static entry point for the experiment SDK. Initialisation sets up remote config for the
 * "ta_feature" template with listeners that reload features on success. It also queues an
 * InitRunnable that loads the stored features on the shared executor. The typed getters read
 * FeatureManager while holding its monitor. fetch returns a task that is completed on the main
 * thread, and exposure is reported on the executor.
 */
package cn.thinkingdata.experiment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.thinkingdata.analytics.TDAnalytics;
import cn.thinkingdata.analytics.TDConfig;
import cn.thinkingdata.experiment.feature.FeatureManager;
import cn.thinkingdata.experiment.model.FeatureValue;
import cn.thinkingdata.experiment.task.TaskExecutor;
import cn.thinkingdata.experiment.tracker.ExposureRunnable;
import cn.thinkingdata.experiment.tracker.ExposureTracker;
import cn.thinkingdata.experiment.utils.LogSwitch;
import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.task.TDTask;
import cn.thinkingdata.remoteconfig.task.TDTaskImpl;

import java.util.Map;

import org.json.JSONObject;

public class TDExperiment {
    /**
     * Main-looper handler that the listener and runnable classes in this package use to deliver
     * results on the UI thread.
     */
    static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Returns silently on null input. Any exception during setup is swallowed and logged only when
     * LogSwitch.enabled is set, so a failure here reaches neither the caller nor initCallback.
     */
    public static void initCommonSettings(Context context, TDCommonSettings settings) {
        if (context == null || settings == null) {
            return;
        }
        try {
            // Can only switch logging on; false leaves each SDK's log switch as it was.
            if (settings.enableLog) {
                TDAnalytics.enableLog(true);
                TDRemoteConfig.enableLog(true);
                TDExperiment.enableLog(true);
            }

            TDConfig taConfig = TDConfig.getInstance(context, settings.getAppId(), settings.getServerUrl());
            // Example: NORMAL (ordinal 0) becomes TDConfig.TDMode.values()[0]. An index with no
            // matching analytics mode throws and lands in the catch below.
            taConfig.setMode(TDConfig.TDMode.values()[settings.mode.ordinal()]);
            if (settings.defaultTimeZone != null) taConfig.setDefaultTimeZone(settings.defaultTimeZone);
            if (settings.encryptVersion > 0 && settings.encryptKey != null) {
                taConfig.enableEncrypt(settings.encryptVersion, settings.encryptKey);
            }
            if (settings.enableAutoPush) taConfig.enableAutoPush();
            // Assigned directly, so false also turns calibration off, whereas auto push is only
            // ever switched on.
            taConfig.enableAutoCalibrated = settings.enableAutoCalibrated;
            if (settings.sslSocketFactory != null) taConfig.setSSLSocketFactory(settings.sslSocketFactory);
            TDAnalytics.init(taConfig);

            // Only these four settings carry over into the experiment config; the remaining ones
            // stop at taConfig.
            TDExperimentConfig expConfig = new TDExperimentConfig(settings.getAppId(), settings.getServerUrl());
            expConfig.automaticExposureTracking = settings.automaticExposureTracking;
            expConfig.customBucketId = settings.customBucketId;
            expConfig.customFetchParams = settings.customFetchParams;
            expConfig.initCallback = settings.initCallback;
            init(context, expConfig);
        } catch (Exception e) {
            String message = "SDK init exception: " + e.getMessage();
            if (LogSwitch.enabled) {
                Log.i("TDExperiment", message);
            }
        }
    }

    /**
     * The config constructor's IllegalArgumentException for a blank or invalid value propagates to
     * the caller here.
     */
    public static void init(Context context, String appId, String serverUrl) {
        init(context, new TDExperimentConfig(appId, serverUrl));
    }

    /**
     * On success, the fetch task goes through InitSuccessListener, which reloads features on the
     * executor and posts onFetchSuccess to the main thread. On failure, InitFailureListener calls
     * onError directly.
     */
    public static void init(Context context, TDExperimentConfig config) {
        TDRemoteConfigSettings rccSettings = new TDRemoteConfigSettings();
        rccSettings.appId = config.getAppId();
        rccSettings.serverUrl = config.getServerUrl();
        rccSettings.templateCode = "ta_feature";
        rccSettings.setCustomFetchParams(config.customFetchParams);
        rccSettings.setCustomBucketId(config.customBucketId);
        rccSettings.setFetchTask(new TDTaskImpl()
                .addOnSuccessListener(new InitSuccessListener(config))
                .addOnFailureListener(new InitFailureListener(config)));
        TDRemoteConfig.init(context, rccSettings);
        // Queued after TDRemoteConfig.init. It opens the per-app preferences and gives
        // FeatureManager its config before the first feature load.
        TaskExecutor.getInstance().executor.execute(new InitRunnable(context, config));
    }


    /**
     * Forwards to remote config under the same "ta_feature" template that init and fetch use.
     */
    public static void setCustomFetchParams(final JSONObject customFetchParams) {
        TDRemoteConfig.setCustomFetchParams(customFetchParams, "", "ta_feature");
    }


    /**
     * Returns a new task at once. A remote success reloads features on the executor and then marks
     * this task successful on the main thread. A remote failure marks it failed on the main thread
     * without reloading.
     */
    public static TDTask fetch() {
        TDTaskImpl task = new TDTaskImpl();
        TDRemoteConfig.fetch("", "ta_feature")
                .io()
                .addOnSuccessListener(new TaskSuccessListener(task))
                .addOnFailureListener(new TaskFailureListener(task));
        return task;
    }

    public static void setCustomBucketId(Map<String, String> customBucketId) {
        TDRemoteConfig.setCustomBucketId(customBucketId, "", "ta_feature");
    }

    public static String getValueAsString(String key) {
        return getValueAsString(key, "");
    }

    /**
     * Any non-null value is turned into text with toString, so a stored number 3 returns "3". A
     * missing key or a null value returns defaultValue.
     */
    public static String getValueAsString(String key, String defaultValue) {
        FeatureManager manager = FeatureManager.getInstance();
        FeatureValue fValue;
        synchronized (manager) {
            fValue = manager.getFeature(key, true);
        }
        if (fValue != null && fValue.value != null) {
            return fValue.value.toString();
        }
        return defaultValue;
    }

    public static Double getValueAsDouble(String key) {
        return getValueAsDouble(key, 0D);
    }

    /**
     * A Number converts directly. A String is trimmed and parsed, so " 2.5 " gives 2.5. An
     * unparsable string logs a warning and, like a Boolean or JSON value, returns defaultValue.
     */
    public static Double getValueAsDouble(String key, double defaultValue) {
        FeatureManager manager = FeatureManager.getInstance();
        FeatureValue fValue;
        synchronized (manager) {
            fValue = manager.getFeature(key, true);
        }
        if (fValue != null && fValue.value != null) {
            Object value = fValue.value;
            if (value instanceof Number) {
                return ((Number) value).doubleValue();
            }
            if (value instanceof String) {
                try {
                    return Double.parseDouble(((String) value).trim());
                } catch (NumberFormatException e) {
                    String message = "Failed to parse double value for key: " + key + ", value: " + value;
                    if (LogSwitch.enabled) {
                        Log.w("TDExperiment", message);
                    }
                }
            }
        }
        return defaultValue;
    }

    public static Boolean getValueAsBoolean(String key) {
        return getValueAsBoolean(key, false);
    }

    /**
     * Only a real Boolean is returned; the string "true" still yields defaultValue.
     */
    public static Boolean getValueAsBoolean(String key, boolean defaultValue) {
        FeatureManager manager = FeatureManager.getInstance();
        FeatureValue fValue;
        synchronized (manager) {
            fValue = manager.getFeature(key, true);
        }
        if (fValue != null && fValue.value != null) {
            Object value = fValue.value;
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
        }
        return defaultValue;
    }

    /**
     * Each call without a default gets a fresh empty JSONObject.
     */
    public static JSONObject getValueAsJson(String key) {
        return getValueAsJson(key, new JSONObject());
    }

    /**
     * Returns the stored JSONObject itself rather than a copy; any other value type yields
     * defaultValue.
     */
    public static JSONObject getValueAsJson(String key, JSONObject defaultValue) {
        FeatureManager manager = FeatureManager.getInstance();
        FeatureValue fValue;
        synchronized (manager) {
            fValue = manager.getFeature(key, true);
        }
        if (fValue != null && fValue.value != null && fValue.value instanceof JSONObject) {
            return (JSONObject) fValue.value;
        }
        return defaultValue;
    }

    //上报曝光事件
    public static void exposure(String featureId) {
        // Runs on the shared executor and always uses the single ExposureTracker.INSTANCE.
        TaskExecutor.getInstance().executor.execute(new ExposureRunnable(ExposureTracker.INSTANCE, featureId));
    }

    public static void enableLog(boolean enableLog) {
        // One static switch checked before every log call in this SDK; initCommonSettings can also
        // set it.
        LogSwitch.enabled = enableLog;
    }

    public static String getSDKVersion() {
        return BuildConfig.VERSION_NAME;
    }

}
