/*
 * Stand-in for the analytics SDK (outside code that cannot be had here). init registers a handler
 * for the router's analytics path whose "track" action records the event in a list and logs it;
 * nothing is sent anywhere.
 */
package cn.thinkingdata.analytics;

import android.util.Log;

import cn.thinkingdata.core.router.TRouter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class TDAnalytics {
    public static final List<Event> events = Collections.synchronizedList(new ArrayList<>());
    public static volatile boolean logEnabled;

    public static final class Event {
        public final String name;
        public final JSONObject properties;

        Event(String name, JSONObject properties) {
            this.name = name;
            this.properties = properties;
        }

        @Override
        public String toString() {
            return name + " " + properties;
        }
    }

    public static void enableLog(boolean enable) {
        logEnabled = enable;
    }

    public static void init(TDConfig config) {
        TRouter.getInstance().register("/thinkingdata/analytic", request -> {
            if ("track".equals(request.action)) {
                Event event = new Event((String) request.extras.get("eventName"), (JSONObject) request.extras.get("properties"));
                events.add(event);
                if (logEnabled) Log.i("TDAnalytics", "track " + event);
            }
        });
    }
}
