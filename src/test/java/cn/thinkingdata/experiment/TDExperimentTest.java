/*
 * Checks the TDExperiment facade against a loopback RemoteConfigServer that serves a temporary
 * file, with the analytics and remote-config stubs standing in for the SDKs. setUp clears the
 * static singletons so every test starts from a first init. Tests change the server's answer by
 * rewriting that file, or make it answer 404 by deleting it. Callbacks record whether they ran on
 * the main looper together with the outcome, and awaitResult waits for that record. Assertions
 * then read the last request body the server received and the events the analytics stub recorded.
 */
package cn.thinkingdata.experiment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import cn.thinkingdata.analytics.TDAnalytics;
import cn.thinkingdata.analytics.TDConfig;
import cn.thinkingdata.experiment.feature.FeatureManager;
import cn.thinkingdata.experiment.task.TaskExecutor;
import cn.thinkingdata.experiment.utils.LogSwitch;
import cn.thinkingdata.experiment.utils.PrefsHolder;
import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.server.RemoteConfigServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TDExperimentTest {
    /**
     * The "ta_feature" template covers each getter case: a number, a padded numeric string, a
     * word, a boolean and the string "true", an object and an array. Its one experiment (e1/g1)
     * lists only "text" and "flag", so "count" belongs to no experiment.
     */
    private static final String FEATURES = "{\"ta_feature\": {\"text\": \"Buy now\", \"count\": 3, \"ratio\": \" 2.5 \","
            + " \"word\": \"abc\", \"flag\": true, \"flagText\": \"true\", \"json\": {\"a\": 1}, \"list\": [1],"
            + " \"experiment_detail\": [{\"#experiment_id\": \"e1\", \"#experiment_group_id\": \"g1\","
            + " \"#is_control_group\": true, \"bucket_id\": {\"b\": 1}, \"#feature_list\": [\"text\", \"flag\"]}]}}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Callbacks add from the main looper or from the executor thread while the test thread reads
     * and removes, so a concurrent list is used.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private File file;
    private RemoteConfigServer server;

    @Before
    public void setUp() throws Exception {
        // Dropping the FeatureManager instance, the cached preferences and the default app id
        // makes the next init behave as a first start. Without this, state would leak from the
        // test before.
        FeatureManager.instance = null;
        PrefsHolder.preferences = null;
        LogSwitch.enabled = false;
        TDRemoteConfig.defaultAppId = null;
        TDAnalytics.events.clear();
        // The file must exist before the server is built on it. TDAnalytics.init registers the
        // track handler, so exposures land in TDAnalytics.events.
        file = folder.newFile("features.json");
        serve(FEATURES);
        server = new RemoteConfigServer(file);
        TDAnalytics.init(TDConfig.getInstance(context, "app", server.url()));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Overwrites the served file. fetchReloadsFeaturesBeforeSuccessOnMainThread relies on the
     * server reading the file at each request.
     */
    private void serve(String json) throws Exception {
        Files.write(file.toPath(), json.getBytes("UTF-8"));
    }

    private TDCallback callback() {
        return new TDCallback() {
            @Override
            public void onFetchSuccess() {
                // Reading "text" inside the callback proves the features were reloaded before
                // success was reported. A result such as "true success Buy now" means it ran on
                // the main looper and the value was already there.
                results.add((Looper.myLooper() == Looper.getMainLooper()) + " success " + TDExperiment.getValueAsString("text", null));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                results.add((Looper.myLooper() == Looper.getMainLooper()) + " error " + errorCode + " " + errorMessage);
            }
        };
    }

    /** Idles the main looper until a result arrives, then lets the executor finish. */
    private String awaitResult() throws Exception {
        // Polls as Example.waitFor does, for up to about ten seconds. It removes the first result
        // so the next call waits for a new one, and returns null on a timeout.
        for (int i = 0; i < 1000 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        drain();
        return results.isEmpty() ? null : results.remove(0);
    }

    private void drain() throws Exception {
        // An empty task on the single-thread executor finishes only after all earlier tasks, so
        // loads and exposures queued so far are done when this returns.
        TaskExecutor.getInstance().executor.submit(() -> { }).get();
    }

    private void start(boolean automaticExposure) throws Exception {
        TDExperimentConfig config = new TDExperimentConfig("app", server.url());
        config.automaticExposureTracking = automaticExposure;
        config.initCallback = callback();
        TDExperiment.init(context, config);
        // Every test built on start needs the first fetch to succeed before it goes on.
        assertEquals("true success Buy now", awaitResult());
    }

    private JSONObject lastRequest() throws Exception {
        // Parses the most recent request body; it throws if the server has received no request.
        return new JSONObject(server.requests.get(server.requests.size() - 1));
    }

    private void fetch() throws Exception {
        TDExperiment.fetch()
                .addOnSuccessListener(() -> results.add((Looper.myLooper() == Looper.getMainLooper()) + " success " + TDExperiment.getValueAsString("text", null)))
                .addOnFailureListener((code, message) -> results.add((Looper.myLooper() == Looper.getMainLooper()) + " error " + code + " " + message));
    }

    @Test
    public void initWithAppIdAndUrlFetchesAndLoadsFeatures() throws Exception {
        TDExperiment.init(context, "app", server.url());
        // No callback is given here, so the test polls until the value appears.
        for (int i = 0; i < 1000 && TDExperiment.getValueAsString("text", null) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("Buy now", TDExperiment.getValueAsString("text", null));
        assertEquals("app", lastRequest().getString("appId"));
        // The SDK fetches the template named "ta_feature", matching the top-level key of FEATURES.
        assertEquals("ta_feature", lastRequest().getString("templateCode"));
    }

    @Test
    public void initRejectsBlankOrInvalidAppIdAndUrl() {
        // A blank, null or unparsable app id or URL throws at once, before any fetch;
        // TDCommonSettings checks the URL in its constructor too.
        assertThrows(IllegalArgumentException.class, () -> TDExperiment.init(context, "", server.url()));
        assertThrows(IllegalArgumentException.class, () -> TDExperiment.init(context, null, server.url()));
        assertThrows(IllegalArgumentException.class, () -> TDExperiment.init(context, "app", ""));
        assertThrows(IllegalArgumentException.class, () -> TDExperiment.init(context, "app", "not a url"));
        assertThrows(IllegalArgumentException.class, () -> new TDCommonSettings("app", "not a url"));
    }

    @Test
    public void initWithConfigSendsConditionsAndCallsBackOnMainThreadAfterReload() throws Exception {
        TDExperimentConfig config = new TDExperimentConfig("app", server.url());
        config.customFetchParams = new JSONObject("{\"level\": 5}");
        config.customBucketId = Collections.singletonMap("#distinct_id", "u1");
        config.initCallback = callback();
        TDExperiment.init(context, config);
        assertEquals("true success Buy now", awaitResult());
        assertEquals(5, lastRequest().getJSONObject("customFetchParams").getInt("level"));
        assertEquals("u1", lastRequest().getJSONObject("customBucketId").getString("#distinct_id"));
    }

    @Test
    public void failedInitReportsErrorAndStoredFeaturesStayReadable() throws Exception {
        start(true);
        // A restart whose fetch fails: the features of the earlier run come from storage.
        FeatureManager.instance = null;
        // Deleting the file makes the second init's fetch fail with 404. The value read afterwards
        // can only come from what the first run stored.
        assertTrue(file.delete());
        TDExperimentConfig config = new TDExperimentConfig("app", server.url());
        config.initCallback = callback();
        TDExperiment.init(context, config);
        assertEquals("true error 404 fetch failed with HTTP status 404", awaitResult());
        assertEquals("Buy now", TDExperiment.getValueAsString("text", null));
    }

    @Test
    public void initCommonSettingsConfiguresAnalyticsAndStartsExperiments() throws Exception {
        TDCommonSettings settings = new TDCommonSettings("common", server.url());
        settings.mode = TDCommonSettings.TDMode.DEBUG;
        settings.defaultTimeZone = TimeZone.getTimeZone("UTC");
        settings.encryptVersion = 2;
        settings.encryptKey = "key";
        settings.enableAutoCalibrated = false;
        settings.sslSocketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        settings.enableLog = true;
        settings.automaticExposureTracking = false;
        settings.customFetchParams = new JSONObject("{\"level\": 5}");
        settings.customBucketId = Collections.singletonMap("#distinct_id", "u1");
        settings.initCallback = callback();
        TDExperiment.initCommonSettings(context, settings);
        assertEquals("true success Buy now", awaitResult());

        // The same app id returns the TDConfig that initCommonSettings filled in. autoPush is
        // expected to be true although the settings never set it.
        TDConfig config = TDConfig.getInstance(context, "common", server.url());
        assertEquals(TDConfig.TDMode.DEBUG, config.mode);
        assertEquals(TimeZone.getTimeZone("UTC"), config.defaultTimeZone);
        assertEquals(2, config.encryptVersion);
        assertEquals("key", config.encryptKey);
        assertTrue(config.autoPush);
        assertFalse(config.enableAutoCalibrated);
        assertSame(settings.sslSocketFactory, config.sslSocketFactory);
        assertTrue(LogSwitch.enabled && TDAnalytics.logEnabled && TDRemoteConfig.logEnabled);
        assertEquals(5, lastRequest().getJSONObject("customFetchParams").getInt("level"));
        assertEquals("u1", lastRequest().getJSONObject("customBucketId").getString("#distinct_id"));
        // automaticExposureTracking is false, so this read must queue no exposure; draining first
        // makes the empty check meaningful.
        TDExperiment.getValueAsString("text");
        drain();
        assertTrue(TDAnalytics.events.isEmpty());
    }

    @Test
    public void encryptionNeedsPositiveVersionAndKey() throws Exception {
        // Each case uses its own app id, so each gets a separate TDConfig. Encryption stays at
        // version 0 unless both a positive version and a key are given.
        TDCommonSettings settings = new TDCommonSettings("noVersion", server.url());
        settings.encryptKey = "key";
        TDExperiment.initCommonSettings(context, settings);
        settings = new TDCommonSettings("noKey", server.url());
        settings.encryptVersion = 1;
        TDExperiment.initCommonSettings(context, settings);
        assertEquals(0, TDConfig.getInstance(context, "noVersion", server.url()).encryptVersion);
        assertEquals(0, TDConfig.getInstance(context, "noKey", server.url()).encryptVersion);
    }

    @Test
    public void initCommonSettingsIgnoresNullContextOrSettings() throws Exception {
        // A null context or null settings must return quietly: no request reaches the server and
        // logging stays off.
        TDExperiment.initCommonSettings(null, new TDCommonSettings("app", server.url()));
        TDExperiment.initCommonSettings(context, null);
        drain();
        assertTrue(server.requests.isEmpty());
        assertFalse(LogSwitch.enabled);
    }

    @Test
    public void fetchReloadsFeaturesBeforeSuccessOnMainThread() throws Exception {
        start(true);
        // The success listener reads "Order", so the reload happens before the listener runs.
        serve(FEATURES.replace("Buy now", "Order"));
        fetch();
        assertEquals("true success Order", awaitResult());
    }

    @Test
    public void failedFetchReportsCodeOnMainThreadAndKeepsOldValues() throws Exception {
        start(true);
        // Two kinds of failure: a deleted file gives 404 from the server, and a stopped server
        // gives code -1 from the failed connection. Neither clears the value loaded earlier.
        assertTrue(file.delete());
        fetch();
        assertEquals("true error 404 fetch failed with HTTP status 404", awaitResult());
        server.stop();
        fetch();
        assertTrue(awaitResult().startsWith("true error -1 "));
        assertEquals("Buy now", TDExperiment.getValueAsString("text", null));
    }

    @Test
    public void typedGettersConvertOrFallBackToDefaults() throws Exception {
        // Automatic exposure is off so the reads here send no events.
        start(false);
        assertEquals("3", TDExperiment.getValueAsString("count"));
        assertEquals("", TDExperiment.getValueAsString("missing"));
        assertEquals("d", TDExperiment.getValueAsString("missing", "d"));

        assertEquals(3.0, TDExperiment.getValueAsDouble("count"), 0);
        // The string " 2.5 " is parsed to 2.5 despite its padding. "abc" and the boolean true both
        // fall back to the given default, 7.
        assertEquals(2.5, TDExperiment.getValueAsDouble("ratio"), 0);
        assertEquals(7.0, TDExperiment.getValueAsDouble("word", 7), 0);
        assertEquals(7.0, TDExperiment.getValueAsDouble("flag", 7), 0);
        assertEquals(0.0, TDExperiment.getValueAsDouble("missing"), 0);

        assertTrue(TDExperiment.getValueAsBoolean("flag"));
        // Only a real boolean counts as true; the string "true" gives false.
        assertFalse(TDExperiment.getValueAsBoolean("flagText"));
        assertFalse(TDExperiment.getValueAsBoolean("missing"));

        assertEquals(1, TDExperiment.getValueAsJson("json").getInt("a"));
        JSONObject fallback = new JSONObject();
        // An array is not a JSON object, so the caller's fallback instance itself is returned.
        assertSame(fallback, TDExperiment.getValueAsJson("list", fallback));
        assertEquals(0, TDExperiment.getValueAsJson("missing").length());
    }

    @Test
    public void automaticExposureSendsOneEventPerBucketExperimentAndGroup() throws Exception {
        start(true);
        // "text" and "flag" share experiment e1, group g1, and "count" has none, so three reads
        // give exactly one event.
        TDExperiment.getValueAsString("text");
        TDExperiment.getValueAsBoolean("flag");
        TDExperiment.getValueAsDouble("count");
        drain();
        assertEquals(1, TDAnalytics.events.size());
        TDAnalytics.Event event = TDAnalytics.events.get(0);
        assertEquals("te_experiment_exposure", event.name);
        assertEquals("e1", event.properties.getString("#experiment_id"));
        assertEquals("g1", event.properties.getString("#experiment_group_id"));
        assertTrue(event.properties.getBoolean("#is_control_group"));

        // Moving the experiment to group g2 and fetching again makes the next read of "text" send
        // a second event, because the group differs from the one already sent.
        serve(FEATURES.replace("\"g1\"", "\"g2\""));
        fetch();
        awaitResult();
        TDExperiment.getValueAsString("text");
        drain();
        assertEquals(2, TDAnalytics.events.size());
        assertEquals("g2", TDAnalytics.events.get(1).properties.getString("#experiment_group_id"));
    }

    @Test
    public void manualExposureIsSentOnceWithAutomaticTrackingOff() throws Exception {
        start(false);
        TDExperiment.getValueAsString("text");
        drain();
        assertTrue(TDAnalytics.events.isEmpty());
        // Repeating the exposure for "text" sends nothing more, and "count" sends nothing because
        // it belongs to no experiment.
        TDExperiment.exposure("text");
        TDExperiment.exposure("text");
        TDExperiment.exposure("count");
        drain();
        assertEquals(1, TDAnalytics.events.size());
        assertEquals("e1", TDAnalytics.events.get(0).properties.getString("#experiment_id"));
    }

    @Test
    public void customFetchConditionsGoWithTheNextFetch() throws Exception {
        start(true);
        // Conditions set after init are not sent at once; they go in the body of the next fetch.
        TDExperiment.setCustomFetchParams(new JSONObject("{\"level\": 9}"));
        TDExperiment.setCustomBucketId(Collections.singletonMap("#account_id", "a9"));
        fetch();
        awaitResult();
        assertEquals(9, lastRequest().getJSONObject("customFetchParams").getInt("level"));
        assertEquals("a9", lastRequest().getJSONObject("customBucketId").getString("#account_id"));
    }

    @Test
    public void enableLogSwitchesTheSdkLogAndVersionIsReported() throws Exception {
        start(true);
        // Logging is off by default, so the first start writes no TDExperiment log.
        assertTrue(ShadowLog.getLogsForTag("TDExperiment").isEmpty());
        assertEquals("1.0.1", TDExperiment.getSDKVersion());
        TDExperiment.enableLog(true);
        // Clearing the FeatureManager lets start run a fresh init, which now logs the success line
        // as its first TDExperiment message.
        FeatureManager.instance = null;
        start(true);
        assertEquals("TDExperiment SDK initialize Success with appId = app , version = 1.0.1 ",
                ShadowLog.getLogsForTag("TDExperiment").get(0).msg);
    }
}
