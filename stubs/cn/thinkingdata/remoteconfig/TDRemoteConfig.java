/*
 * Stand-in for the remote-config SDK (outside code that cannot be had here), a small working
 * replacement. Each app's template data is POSTed for as JSON, kept in SharedPreferences so that
 * it survives a restart, and read back with getData. Appid "" means the first app initialised.
 * Tasks complete on the main thread, or, after io(), on the thread that ran the fetch.
 */
package cn.thinkingdata.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.thinkingdata.remoteconfig.task.TDTask;
import cn.thinkingdata.remoteconfig.task.TDTaskImpl;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class TDRemoteConfig {
    private static final String TAG = "TDRemoteConfig";
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final ExecutorService FETCHER = Executors.newSingleThreadExecutor();
    /** Per app and template: its settings, preferences and data. */
    private static final Map<String, App> apps = new HashMap<>();
    public static volatile String defaultAppId;
    public static volatile boolean logEnabled;

    private static final class App {
        final TDRemoteConfigSettings settings;
        final SharedPreferences preferences;
        volatile JSONObject data;

        App(TDRemoteConfigSettings settings, SharedPreferences preferences) {
            this.settings = settings;
            this.preferences = preferences;
        }
    }

    /** The template's data; get never returns null. */
    public static final class Data {
        private final JSONObject data;

        Data(JSONObject data) {
            this.data = data;
        }

        public Value get(String key) {
            return new Value(data == null ? null : data.opt(key));
        }
    }

    public static final class Value {
        private final Object value;

        Value(Object value) {
            this.value = value;
        }

        public JSONObject objectValue() {
            return value instanceof JSONObject ? (JSONObject) value : null;
        }
    }

    public static void enableLog(boolean enable) {
        logEnabled = enable;
    }

    public static void init(Context context, TDRemoteConfigSettings settings) {
        if (defaultAppId == null) {
            defaultAppId = settings.appId;
        }
        SharedPreferences preferences = context.getSharedPreferences("td_remote_config_" + settings.appId, Context.MODE_PRIVATE);
        App app = new App(settings, preferences);
        try {
            String stored = preferences.getString(settings.templateCode, null);
            app.data = stored == null ? null : new JSONObject(stored);
        } catch (Exception e) {
            log("stored data unreadable: " + e);
        }
        synchronized (apps) {
            apps.put(settings.appId + "/" + settings.templateCode, app);
        }
        TDTask task = settings.fetchTask != null ? settings.fetchTask : new TDTaskImpl();
        FETCHER.execute(() -> fetch(app, task));
    }

    public static TDTask fetch(String appId, String templateCode) {
        TDTaskImpl task = new TDTaskImpl();
        App app = app(appId, templateCode);
        if (app == null) {
            complete(task, -1, "remote config is not initialized for appId " + appId);
        } else {
            FETCHER.execute(() -> fetch(app, task));
        }
        return task;
    }

    public static void setCustomFetchParams(JSONObject customFetchParams, String appId, String templateCode) {
        App app = app(appId, templateCode);
        if (app != null) app.settings.setCustomFetchParams(customFetchParams);
    }

    public static void setCustomBucketId(Map<String, String> customBucketId, String appId, String templateCode) {
        App app = app(appId, templateCode);
        if (app != null) app.settings.setCustomBucketId(customBucketId);
    }

    public static Data getData(String appId, String templateCode) {
        App app = app(appId, templateCode);
        return new Data(app == null ? null : app.data);
    }

    private static App app(String appId, String templateCode) {
        String id = appId == null || appId.isEmpty() ? defaultAppId : appId;
        synchronized (apps) {
            return apps.get(id + "/" + templateCode);
        }
    }

    private static void fetch(App app, TDTask task) {
        TDRemoteConfigSettings settings = app.settings;
        try {
            JSONObject body = new JSONObject();
            body.put("appId", settings.appId);
            body.put("templateCode", settings.templateCode);
            body.put("customFetchParams", settings.customFetchParams);
            Map<String, String> bucketId = settings.customBucketId;
            body.put("customBucketId", bucketId == null ? null : new JSONObject(bucketId));
            log("fetch " + settings.serverUrl + " " + body);
            HttpURLConnection connection = (HttpURLConnection) new URL(settings.serverUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                complete(task, status, "fetch failed with HTTP status " + status);
                return;
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) answer.write(buffer, 0, n);
            }
            String text = answer.toString("UTF-8");
            JSONObject data = new JSONObject(text);
            app.preferences.edit().putString(settings.templateCode, text).commit();
            app.data = data;
            log("fetch success " + data);
            complete(task, 0, null);
        } catch (Exception e) {
            complete(task, -1, "fetch failed: " + e);
        }
    }

    private static void complete(TDTask task, int errorCode, String errorMsg) {
        Runnable result = () -> {
            if (errorMsg == null) {
                task.onResultSuccess();
            } else {
                log(errorMsg);
                task.onResultError(errorCode, errorMsg);
            }
        };
        if (task instanceof TDTaskImpl && ((TDTaskImpl) task).io) {
            result.run();
        } else {
            MAIN_HANDLER.post(result);
        }
    }

    private static void log(String message) {
        if (logEnabled) Log.i(TAG, message);
    }
}
