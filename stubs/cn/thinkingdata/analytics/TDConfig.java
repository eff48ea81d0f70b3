/*
 * Stand-in for the analytics SDK's config (outside code that cannot be had here), one per app ID.
 * It only keeps each value in a public field.
 */
package cn.thinkingdata.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.SSLSocketFactory;

public class TDConfig {
    private static final Map<String, TDConfig> INSTANCES = new HashMap<>();

    public enum TDMode {
        NORMAL, DEBUG, DEBUG_ONLY
    }

    public TDMode mode = TDMode.NORMAL;
    public TimeZone defaultTimeZone;
    public int encryptVersion;
    public String encryptKey;
    public boolean autoPush;
    public boolean enableAutoCalibrated;
    public SSLSocketFactory sslSocketFactory;

    /**
     * This stub ignores context and serverUrl, unlike the analytics SDK, whose config keeps the
     * server URL as the address that events are reported to.
     */
    public static TDConfig getInstance(Context context, String appId, String serverUrl) {
        synchronized (INSTANCES) {
            TDConfig config = INSTANCES.get(appId);
            if (config == null) {
                config = new TDConfig();
                INSTANCES.put(appId, config);
            }
            return config;
        }
    }

    public void setMode(TDMode mode) {
        this.mode = mode;
    }

    public void setDefaultTimeZone(TimeZone timeZone) {
        this.defaultTimeZone = timeZone;
    }

    public void enableEncrypt(int version, String key) {
        this.encryptVersion = version;
        this.encryptKey = key;
    }

    public void enableAutoPush() {
        this.autoPush = true;
    }

    public void setSSLSocketFactory(SSLSocketFactory factory) {
        this.sslSocketFactory = factory;
    }
}
