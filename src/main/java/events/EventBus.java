package events;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-process bus between the app's modules. Modules register handlers by key; a caller reaches
 * every handler of a key: dispatch calls them now, post on the main thread, collect gathers their
 * results and get returns the first result.
 */
public final class EventBus {
    private static final EventBus INSTANCE = new EventBus();

    public interface Handler {
        Object invoke(Object param);
    }

    private final Map<String, List<Handler>> handlers = new ConcurrentHashMap<>();
    private final android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public void register(String key, Handler handler) {
        handlers.computeIfAbsent(key, ignored -> new CopyOnWriteArrayList<>()).add(handler);
    }

    /**
     * The non-null results of every handler of the key, in registration order.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> collect(String key, Object param) {
        List<T> results = new ArrayList<>();
        List<Handler> list = handlers.get(key);
        if (list == null) return results;
        for (Handler handler : list) {
            Object result = handler.invoke(param);
            if (result != null) results.add((T) result);
        }
        return results;
    }

    public void dispatch(String key, Object param) {
        collect(key, param);
    }

    public void post(String key, Object param) {
        mainHandler.post(() -> dispatch(key, param));
    }

    /**
     * The first handler's non-null result, or null when no handler answers.
     */
    public Object get(String key, Object param) {
        List<Object> results = collect(key, param);
        return results.isEmpty() ? null : results.get(0);
    }

    private EventBus() {
    }
}
