/*
 * Configuration for the experiment SDK alone. The app ID and URL are checked and fixed at
 * construction, while the public fields are read by TDExperiment.init and the init listeners.
 */
package cn.thinkingdata.experiment;

import android.webkit.URLUtil;

import java.util.Map;

import org.json.JSONObject;

public class TDExperimentConfig {
    private final String appId;
    private final String serverUrl;
    public boolean automaticExposureTracking = true;
    public Map<String, String> customBucketId; // 自定义bucketId
    public JSONObject customFetchParams; // 自定义拉取条件
    /**
     * After a successful initial fetch, onFetchSuccess is posted to the main thread. onError is
     * called on whatever thread reports the failure.
     */
    public TDCallback initCallback; // 初始化远程配置回调

    /**
     * Same checks as TDCommonSettings: a null, empty or URLUtil-rejected value throws before
     * assignment.
     */
    public TDExperimentConfig(String appId, String serverUrl) {
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("appId cannot be blank");
        }
        if (serverUrl == null || serverUrl.isEmpty()) {
            throw new IllegalArgumentException("serverUrl cannot be blank");
        }
        if (!URLUtil.isValidUrl(serverUrl)) {
            throw new IllegalArgumentException("serverUrl is not a valid URL");
        }
        this.appId = appId;
        this.serverUrl = serverUrl;
    }

    public String getAppId() {
        return appId;
    }

    public String getServerUrl() {
        return serverUrl;
    }
}
