package stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the REST server's message search (not part of the app): over the messages the IM
 * stand-in routed to or from the caller, filtered by channel (as its "recv" frame names it),
 * sender and content types where the request gives them, newest first, one page of limit rows
 * (pages start at 1).
 */
final class SearchApi {
    SearchApi(RestServer rest, ImServer im) {
        rest.route("POST", "search/messages", request -> {
            JSONObject req = request.json();
            String channelId = req.getString("channel_id"), fromUid = req.getString("from_uid");
            JSONArray types = req.getJSONArray("content_type");
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject recv : im.routedFor(request.uid)) {
                if (!empty(channelId) && (!channelId.equals(recv.getString("channel_id")) || req.getIntValue("channel_type") != recv.getIntValue("channel_type"))) continue;
                if (!empty(fromUid) && !fromUid.equals(recv.getString("from_uid"))) continue;
                if (types != null && !types.isEmpty() && !types.contains(recv.getIntValue("type"))) continue;
                String id = recv.getString("channel_id");
                StubState.User user = recv.getIntValue("channel_type") == 1 ? rest.state.user(id) : null;
                JSONObject channel = new JSONObject().fluentPut("channel_id", id).fluentPut("channel_type", recv.getIntValue("channel_type"))
                        .fluentPut("channel_name", user == null ? id : user.name);
                found.add(0, new JSONObject().fluentPut("message_seq", recv.getLongValue("message_seq")).fluentPut("from_uid", recv.getString("from_uid"))
                        .fluentPut("channel", channel).fluentPut("content_type", recv.getIntValue("type"))
                        .fluentPut("timestamp", recv.getLongValue("timestamp")).fluentPut("payload", recv.getJSONObject("payload")));
            }
            int limit = Math.max(1, req.getIntValue("limit")), from = Math.max(0, req.getIntValue("page") - 1) * limit;
            return new JSONObject().fluentPut("messages", found.subList(Math.min(from, found.size()), Math.min(from + limit, found.size())));
        });
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }
}
