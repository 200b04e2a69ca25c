package stub;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the REST server's connection diagnostics endpoint (not part of the app): each
 * signed-in user's reports are kept in memory and acknowledged with {"ok": true}.
 */
final class DiagnosticsApi {
    private final Map<String, List<JSONObject>> reports = new ConcurrentHashMap<>();

    DiagnosticsApi(RestServer rest) {
        rest.route("POST", "user/connection-diagnostics", request -> {
            reports.computeIfAbsent(request.uid, uid -> new CopyOnWriteArrayList<>()).add(request.json());
            return new JSONObject().fluentPut("ok", true);
        });
    }
}
