package stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the REST server's voice call endpoints (not part of the app): a user invites
 * another, the callee accepts while the call is inviting, and either ends it. Invite and accept
 * hand out the ice servers. The signalling travels between the apps over the IM stand-in.
 */
final class CallApi {
    /** Call ID to {caller, callee, state}. */
    private final Map<String, String[]> calls = new ConcurrentHashMap<>();

    CallApi(RestServer rest) {
        rest.route("POST", "calls", request -> {
            String peer = request.json().getString("peer_uid");
            if (rest.state.user(peer) == null || peer.equals(request.uid)) throw new RestServer.ApiError(404, "对方不存在");
            String id = UUID.randomUUID().toString().replace("-", "");
            calls.put(id, new String[]{request.uid, peer, "inviting"});
            return config(id);
        });
        rest.route("POST", "calls/{id}/accept", request -> {
            String[] call = call(request);
            if (!call[1].equals(request.uid) || !call[2].equals("inviting")) throw new RestServer.ApiError(400, "通话已结束");
            call[2] = "accepted";
            return config(request.params.get("id"));
        });
        rest.route("POST", "calls/{id}/end", request -> {
            call(request)[2] = "ended";
            return null;
        });
    }

    private String[] call(RestServer.Request request) throws RestServer.ApiError {
        String[] call = calls.get(request.params.get("id"));
        if (call == null || !call[0].equals(request.uid) && !call[1].equals(request.uid)) throw new RestServer.ApiError(404, "通话不存在");
        return call;
    }

    private static JSONObject config(String id) {
        JSONObject stun = new JSONObject().fluentPut("urls", new JSONArray().fluentAdd("stun:localhost:3478"));
        return new JSONObject().fluentPut("call_id", id).fluentPut("ice_servers", new JSONArray().fluentAdd(stun));
    }
}
