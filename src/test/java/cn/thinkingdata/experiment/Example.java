/*
 * The library's start: an app's part, against the remote-config server stand-in on loopback.
 * mvn -q test -Dtest=Example serves src/test/resources/features.json; -Dfeatures=FILE serves FILE.
 */
package cn.thinkingdata.experiment;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.thinkingdata.analytics.TDAnalytics;
import cn.thinkingdata.experiment.feature.FeatureManager;
import cn.thinkingdata.experiment.task.TaskExecutor;
import cn.thinkingdata.remoteconfig.server.RemoteConfigServer;

import java.io.File;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The Robolectric runner supplies the Android Application, a shadowed main looper and captured
 * logs, so the library runs on a plain JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Runs one full session: init with a callback, print each feature through every typed getter,
     * fetch again, send a manual exposure for each feature, then print the analytics events the
     * stub recorded.
     */
    @Test
    public void run() throws Exception {
        // Sends the SDK's Log output to the console, so the logs switched on by enableLog below
        // are visible.
        ShadowLog.stream = System.out;
        // The served file comes from the "features" system property, defaulting to
        // src/test/resources/features.json.
        RemoteConfigServer server = new RemoteConfigServer(new File(System.getProperty("features", "src/test/resources/features.json")));
        // Carries the outcome from the callback, which runs on the main looper, to this thread;
        // null means no outcome yet.
        final AtomicReference<String> result = new AtomicReference<>();
        TDCommonSettings settings = new TDCommonSettings("example-app", server.url());
        settings.enableLog = true;
        settings.initCallback = new TDCallback() {
            @Override
            public void onFetchSuccess() {
                result.set("init: fetch success");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                result.set("init: error " + errorCode + " " + errorMessage);
            }
        };
        // The callback is posted to the main looper, which only runs while waitFor idles it.
        TDExperiment.initCommonSettings(RuntimeEnvironment.getApplication(), settings);
        System.out.println(waitFor(result));

        // The TreeSet sorts the feature names so the printed order is the same on every run.
        for (Object key : new TreeSet<Object>(FeatureManager.getInstance().features.keySet())) {
            String name = (String) key;
            System.out.println("feature " + name + ": string=\"" + TDExperiment.getValueAsString(name)
                    + "\" double=" + TDExperiment.getValueAsDouble(name)
                    + " boolean=" + TDExperiment.getValueAsBoolean(name)
                    + " json=" + TDExperiment.getValueAsJson(name));
        }

        // Cleared so that waitFor waits for this fetch's outcome and does not return the init
        // result at once.
        result.set(null);
        TDExperiment.fetch()
                .addOnSuccessListener(() -> result.set("fetch: success"))
                .addOnFailureListener((code, message) -> result.set("fetch: error " + code + " " + message));
        System.out.println(waitFor(result));

        for (Object key : FeatureManager.getInstance().features.keySet()) {
            TDExperiment.exposure((String) key);
        }
        // An empty task on the single-thread executor completes only after every task queued
        // before it, so all exposures have run before the events are listed.
        TaskExecutor.getInstance().executor.submit(() -> { }).get();
        for (TDAnalytics.Event event : TDAnalytics.events) {
            System.out.println("analytics event: " + event);
        }
        server.stop();
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about ten seconds, idling the main looper each
     * time so posted callbacks can run. It returns null if nothing arrives, and drains the
     * executor first so work queued by the callback has finished.
     */
    private static String waitFor(AtomicReference<String> result) throws Exception {
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        TaskExecutor.getInstance().executor.submit(() -> { }).get();
        return result.get();
    }
}
