/*
 * Settings for a one-call setup that starts both the analytics SDK and the experiment SDK. The app
 * ID and server URL are checked once and then fixed. Every other field is public and mutable, and
 * is read when the object is passed to TDExperiment.initCommonSettings.
 */
package cn.thinkingdata.experiment;

import android.webkit.URLUtil;

import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class TDCommonSettings {

    private final String appId; // 项目APP ID
    private final String serverUrl; // 分析服务的接收地址
    /**
     * Mapped by ordinal onto TDConfig.TDMode, so the constant order of TDMode below must match the
     * analytics enum.
     */
    public TDMode mode = TDMode.NORMAL;
    public TimeZone defaultTimeZone; // 设置默认时区
    /**
     * Encryption is switched on only when this is positive and encryptKey is non-null, so the
     * default 0 leaves it off.
     */
    public int encryptVersion; // 指定使用的加密秘钥所在的版本
    public String encryptKey; // 加密秘钥信息
    public boolean enableAutoPush = true; // 开启数据上报
    public boolean enableAutoCalibrated = true; // 自动校准 APP 时间
    public SSLSocketFactory sslSocketFactory; // SSL验证
    public boolean enableLog = false; // 开启Log输出
    public boolean automaticExposureTracking = true;
    public Map<String, String> customBucketId; // 自定义bucketId
    public JSONObject customFetchParams; // 自定义拉取条件
    public JSONObject rccFetchParams;
    public TDCallback initCallback; // 初始化远程配置回调

    /**
     * Throws IllegalArgumentException before any field is set if a value is null or empty, or if
     * URLUtil.isValidUrl rejects serverUrl.
     */
    public TDCommonSettings(String appId, String serverUrl) {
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

    /**
     * Only the position of each constant matters downstream: DEBUG (ordinal 1) selects
     * TDConfig.TDMode.values()[1].
     */
    public enum TDMode {
        NORMAL, DEBUG, DEBUG_ONLY
    }
}
