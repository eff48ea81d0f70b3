/*
 * Stand-in for the maker's core router (outside code that cannot be had here): hands a request
 * built for a path to the handler registered for that path, or drops it when there is none.
 */
package cn.thinkingdata.core.router;

import java.util.HashMap;
import java.util.Map;

public class TRouter {
    private static final TRouter INSTANCE = new TRouter();
    private final Map<String, Handler> handlers = new HashMap<>();

    public interface Handler {
        void handle(Request request);
    }

    public static final class Request {
        public final String path;
        public String action;
        public final Map<String, Object> extras = new HashMap<>();

        Request(String path) {
            this.path = path;
        }

        public Request withAction(String action) {
            this.action = action;
            return this;
        }

        public Request withString(String key, String value) {
            extras.put(key, value);
            return this;
        }

        public Request withInt(String key, int value) {
            extras.put(key, value);
            return this;
        }

        public Request withObject(String key, Object value) {
            extras.put(key, value);
            return this;
        }

        public void navigation() {
            Handler handler;
            synchronized (INSTANCE.handlers) {
                handler = INSTANCE.handlers.get(path);
            }
            if (handler != null) handler.handle(this);
        }
    }

    public static TRouter getInstance() {
        return INSTANCE;
    }

    public void register(String path, Handler handler) {
        synchronized (handlers) {
            handlers.put(path, handler);
        }
    }

    public Request build(String path) {
        return new Request(path);
    }
}
