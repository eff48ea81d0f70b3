/*
 * Forwards exposure properties as a te_experiment_exposure track action to the analytics module
 * through the core router.
 */
package cn.thinkingdata.experiment.utils;

import cn.thinkingdata.core.router.TRouter;

import org.json.JSONObject;

public abstract class EventTracker {
    public static void track(JSONObject properties) {
        TRouter.getInstance().build("/thinkingdata/analytic").withAction("track").withString("eventName", "te_experiment_exposure").withString("appId", "").withInt("from", 5).withObject("properties", properties).withInt("trackDebugType", 0).navigation();
    }
}
