package stub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import stub.RestServer.ApiError;

/**
 * Stand-in for the REST server's group management endpoints (not part of the app), in memory.
 * Roles: 1 owner, 2 manager, 0 member. A manager may take an action only when the owner granted
 * its permission bit; every management action writes an audit entry. Pinned messages are IM
 * "recv" frames, each with the version at which it was pinned.
 */
public final class GroupApi {
    /** Permission bits, as the app names them. */
    static final long MODIFY_INFO = 1, MANAGE_MEMBERS = 4, ADD_MEMBERS = 8, EDIT_TAGS = 32, VIEW_MEMBERS = 128;
    /** Any manager, whatever its bits. */
    private static final long ANY = -1;
    private static final long[] MUTE_SECONDS = {0, 60, 600, 3600, 86400, 604800, 2592000};
    private static final List<JSONObject> TEMPLATES = List.of(
            template("moderator", "群聊协管", 1 | 2 | 4 | 16), template("recruiter", "招新专员", 8 | 128),
            template("accountant", "账房管理员", 256));
    /** The robots that a group may add: uid to name. */
    private static final Map<String, String> ROBOTS = Map.of("groupassistant", "群助手");

    interface Action {
        Object run(Group group, JSONObject me, RestServer.Request request) throws ApiError;
    }

    static final class Group {
        final String groupNo;
        /** uid to the member as the app's member store reads it, plus permissions and last_active. */
        final Map<String, JSONObject> members = new LinkedHashMap<>();
        final JSONObject settings = new JSONObject().fluentPut("mute_mode", 0).fluentPut("slow_mode_seconds", 0)
                .fluentPut("repeat_block_seconds", 0).fluentPut("block_links", 0).fluentPut("block_media", 0)
                .fluentPut("blocked_keywords", "").fluentPut("qrcode_expire_seconds", 604800).fluentPut("qrcode_max_uses", 0)
                .fluentPut("qrcode_version", 1).fluentPut("member_list_visibility", 1).fluentPut("notice_version", 1);
        final List<JSONObject> audit = new ArrayList<>();
        final Map<String, JSONObject> robots = new LinkedHashMap<>();
        final Map<String, JSONObject> approvals = new LinkedHashMap<>();
        final Set<String> noticeReads = new HashSet<>();
        final List<JSONObject> pinned = new ArrayList<>();

        Group(String groupNo) {
            this.groupNo = groupNo;
        }

        JSONObject member(String uid) {
            JSONObject member = members.get(uid);
            return member == null || member.getIntValue("is_deleted") == 1 ? null : member;
        }

        List<JSONObject> active() {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject member : members.values()) if (member.getIntValue("is_deleted") == 0) list.add(member);
            return list;
        }
    }

    private final StubState state;
    private final Map<String, Group> groups = new ConcurrentHashMap<>();

    GroupApi(RestServer rest) {
        state = rest.state;
        on(rest, "GET", "/permissions", (g, me, r) -> new JSONObject().fluentPut("role", me.get("role"))
                .fluentPut("permissions", me.get("permissions")).fluentPut("forbidden_add_friend", 1)
                .fluentPut("member_list_visibility", g.settings.get("member_list_visibility")));
        on(rest, "GET", "/managers", (g, me, r) -> {
            JSONArray list = new JSONArray();
            for (JSONObject m : g.active()) {
                if (m.getIntValue("role") == 0) continue;
                list.add(new JSONObject().fluentPut("uid", m.get("member_uid")).fluentPut("name", m.get("member_name"))
                        .fluentPut("remark", m.get("member_remark")).fluentPut("role", m.get("role")).fluentPut("permissions", m.get("permissions")));
            }
            return list;
        });
        on(rest, "POST", "/managers", (g, me, r) -> {
            allow(me, 0);
            for (JSONObject m : targets(g, me, r.json().getJSONArray("uids"))) {
                if (m.getIntValue("role") != 0 || m.getIntValue("robot") == 1) throw new ApiError(400, "只能把普通成员设为管理员");
                m.fluentPut("role", 2).put("permissions", 0L);
            }
            return audit(g, me, "add_manager", r.json().getJSONArray("uids"), "");
        });
        on(rest, "POST", "/managers/delete", (g, me, r) -> {
            allow(me, 0);
            for (JSONObject m : targets(g, me, r.json().getJSONArray("uids"))) m.fluentPut("role", 0).put("permissions", 0L);
            return audit(g, me, "remove_manager", r.json().getJSONArray("uids"), "");
        });
        on(rest, "PUT", "/managers/{uid}/permissions", (g, me, r) -> {
            allow(me, 0);
            JSONObject m = g.member(r.params.get("uid"));
            if (m == null || m.getIntValue("role") != 2) throw new ApiError(400, "该成员不是管理员");
            m.put("permissions", r.json().getLongValue("permissions"));
            return audit(g, me, "manager_permissions", List.of(r.params.get("uid")), "permissions=" + m.get("permissions"));
        });
        on(rest, "PUT", "/owner", (g, me, r) -> {
            allow(me, 0);
            JSONObject next = g.member(r.json().getString("uid"));
            if (next == null || next == me || next.getIntValue("robot") == 1) throw new ApiError(400, "该成员不能接任群主");
            me.fluentPut("role", 0).put("permissions", 0L);
            next.fluentPut("role", 1).put("permissions", 0L);
            return audit(g, me, "transfer_owner", List.of(next.getString("member_uid")), "");
        });
        on(rest, "DELETE", "", (g, me, r) -> {
            allow(me, 0);
            groups.remove(g.groupNo);
            state.groups.remove(g.groupNo);
            return null;
        });
        on(rest, "PUT", "/privacy", (g, me, r) -> {
            allow(me, 0);
            g.settings.put("member_list_visibility", r.json().getIntValue("member_list_visibility"));
            return audit(g, me, "privacy", List.of(), "member_list_visibility=" + g.settings.get("member_list_visibility"));
        });
        // A member who may not view the full list gets the owner, the managers and itself.
        on(rest, "GET", "/members", (g, me, r) -> {
            boolean full = g.settings.getIntValue("member_list_visibility") == 1 || me.getIntValue("role") == 1
                    || me.getIntValue("role") == 2 && (me.getLongValue("permissions") & VIEW_MEMBERS) != 0;
            JSONArray list = new JSONArray();
            for (JSONObject m : g.members.values()) if (full || m == me || m.getIntValue("role") != 0) list.add(m);
            return list;
        });
        on(rest, "GET", "/management", (g, me, r) -> {
            allow(me, ANY);
            return counts(g).fluentPutAll(g.settings).fluentPut("role", me.get("role")).fluentPut("permissions", me.get("permissions"));
        });
        on(rest, "PUT", "/mute_mode", (g, me, r) -> {
            allow(me, MANAGE_MEMBERS);
            int mode = r.json().getIntValue("mute_mode");
            if (mode < 0 || mode > 2) throw new ApiError(400, "未知的发言模式");
            g.settings.put("mute_mode", mode);
            return audit(g, me, "mute_mode", List.of(), "mode=" + mode);
        });
        on(rest, "POST", "/members/batch", (g, me, r) -> {
            JSONObject body = r.json();
            String operation = body.getString("operation");
            allow(me, "tag".equals(operation) ? EDIT_TAGS : MANAGE_MEMBERS);
            List<JSONObject> targets = targets(g, me, body.getJSONArray("uids"));
            if (targets.isEmpty() || targets.size() > 200) throw new ApiError(400, "一次可操作1到200人");
            int duration = body.getIntValue("duration");
            String payload = body.getString("payload");
            if ("mute".equals(operation) && (duration < 1 || duration >= MUTE_SECONDS.length)) throw new ApiError(400, "未知的禁言时长");
            if ("tag".equals(operation) && payload.length() > 20) throw new ApiError(400, "标签最多20字");
            for (JSONObject m : targets) {
                switch (operation) {
                    case "mute": m.put("forbidden_expiration_time", now() + MUTE_SECONDS[duration]); break;
                    case "unmute": m.put("forbidden_expiration_time", 0); break;
                    case "kick":
                        m.fluentPut("is_deleted", 1).fluentPut("role", 0).put("permissions", 0L);
                        state.groups.get(g.groupNo).remove(m.getString("member_uid"));
                        break;
                    case "blacklist": m.put("status", 2); break;
                    case "unblacklist": m.put("status", 0); break;
                    case "tag": m.put("member_remark", payload); break;
                    default: throw new ApiError(400, "未知操作");
                }
            }
            return audit(g, me, "batch_" + operation, body.getJSONArray("uids"), "mute".equals(operation) ? "duration=" + duration : payload);
        });
        on(rest, "GET", "/audit_logs", (g, me, r) -> {
            allow(me, ANY);
            List<JSONObject> list = new ArrayList<>(g.audit.subList(Math.max(0, g.audit.size() - 200), g.audit.size()));
            Collections.reverse(list);
            return list;
        });
        on(rest, "GET", "/permission_templates", (g, me, r) -> {
            allow(me, ANY);
            return TEMPLATES;
        });
        on(rest, "PUT", "/moderation", (g, me, r) -> {
            allow(me, MODIFY_INFO);
            JSONObject body = r.json();
            if (body.getIntValue("slow_mode_seconds") < 0 || body.getIntValue("repeat_block_seconds") < 0) throw new ApiError(400, "秒数不能为负");
            for (String key : List.of("slow_mode_seconds", "repeat_block_seconds", "block_links", "block_media", "blocked_keywords")) {
                g.settings.put(key, body.get(key));
            }
            return audit(g, me, "moderation_policy", List.of(), body.toJSONString());
        });
        on(rest, "GET", "/statistics", (g, me, r) -> {
            allow(me, ANY);
            return counts(g);
        });
        on(rest, "GET", "/notice/receipts", (g, me, r) -> {
            allow(me, ANY);
            int humans = 0, read = 0;
            for (JSONObject m : g.active()) {
                if (m.getIntValue("robot") == 1) continue;
                humans++;
                if (g.noticeReads.contains(m.getString("member_uid"))) read++;
            }
            return new JSONObject().fluentPut("notice_version", g.settings.get("notice_version")).fluentPut("read_count", read)
                    .fluentPut("unread_count", humans - read).fluentPut("member_count", humans);
        });
        on(rest, "POST", "/notice/read", (g, me, r) -> {
            g.noticeReads.add(me.getString("member_uid"));
            return null;
        });
        on(rest, "PUT", "/qrcode_policy", (g, me, r) -> {
            allow(me, ADD_MEMBERS);
            JSONObject body = r.json();
            int seconds = body.getIntValue("qrcode_expire_seconds");
            if (seconds < 86400 || seconds > 30 * 86400 || body.getIntValue("qrcode_max_uses") < 0) throw new ApiError(400, "有效期须为1到30天，次数不能为负");
            g.settings.fluentPut("qrcode_expire_seconds", seconds).put("qrcode_max_uses", body.getIntValue("qrcode_max_uses"));
            if (body.getBooleanValue("revoke_old")) g.settings.put("qrcode_version", g.settings.getIntValue("qrcode_version") + 1);
            return audit(g, me, "qrcode_policy", List.of(), body.toJSONString());
        });
        on(rest, "GET", "/robots", (g, me, r) -> {
            allow(me, ANY);
            List<JSONObject> list = new ArrayList<>();
            for (String uid : ROBOTS.keySet()) list.add(robot(g, uid));
            return list;
        });
        on(rest, "POST", "/robots/{robotUid}", (g, me, r) -> {
            allow(me, MODIFY_INFO);
            String uid = r.params.get("robotUid");
            if (!ROBOTS.containsKey(uid)) throw new ApiError(404, "机器人不存在");
            JSONObject body = r.json();
            JSONObject robot = robot(g, uid);
            String operation = body.getString("operation");
            if ("add".equals(operation)) {
                for (String key : List.of("can_read", "can_send", "can_modify_balance", "speak_when_muted")) robot.put(key, body.getIntValue(key));
                robot.fluentPut("in_group", 1).put("enabled", 1);
                g.members.put(uid, member(g.groupNo, uid, ROBOTS.get(uid), 0).fluentPut("robot", 1));
            } else if (robot.getIntValue("in_group") == 0) {
                throw new ApiError(400, "机器人不在群内");
            } else if ("pause".equals(operation)) {
                robot.put("enabled", 0);
            } else if ("remove".equals(operation)) {
                robot.fluentPut("in_group", 0).put("enabled", 0);
                g.members.get(uid).put("is_deleted", 1);
            } else {
                throw new ApiError(400, "未知操作");
            }
            return audit(g, me, "robot_" + operation, List.of(uid), "");
        });
        on(rest, "GET", "/approvals", (g, me, r) -> {
            allow(me, ADD_MEMBERS);
            return new ArrayList<>(g.approvals.values());
        });
        on(rest, "POST", "/approvals/{inviteNo}", (g, me, r) -> {
            allow(me, ADD_MEMBERS);
            JSONObject approval = g.approvals.get(r.params.get("inviteNo"));
            String status = r.json().getString("status");
            if (approval == null) throw new ApiError(404, "申请不存在或已处理");
            if (!"approve".equals(status) && !"reject".equals(status)) throw new ApiError(400, "未知审批结果");
            List<String> uids = List.of(approval.getString("uids").split(","));
            if ("approve".equals(status)) {
                for (String uid : uids) {
                    if (g.member(uid) != null) throw new ApiError(400, name(uid) + " 已在群内");
                }
                for (String uid : uids) add(g, uid, 0);
            }
            g.approvals.remove(approval.getString("invite_no"));
            return audit(g, me, "approval_" + status, uids, approval.getString("invite_no"));
        });
        rest.route("GET", "messages/pinned", r -> {
            synchronized (this) {
                Group g = groups.get(String.valueOf(r.params.get("channel_id")));
                if (!"2".equals(r.params.get("channel_type")) || g == null || g.member(r.uid) == null) throw new ApiError(403, "你不在该群内");
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject frame : g.pinned) if (frame.getLongValue("version") > Long.parseLong(r.params.get("version"))) list.add(frame);
                return list;
            }
        });
    }

    /** A group with its owner and members, who can also message each other on the IM server. */
    public synchronized void createGroup(String groupNo, String ownerUid, String... memberUids) {
        Group group = new Group(groupNo);
        groups.put(groupNo, group);
        state.groups.put(groupNo, ConcurrentHashMap.newKeySet());
        add(group, ownerUid, 1);
        for (String uid : memberUids) add(group, uid, 0);
    }

    /** A member's invitation of others that waits for a manager's approval. */
    public synchronized void invite(String groupNo, String inviteNo, String inviterUid, String reason, String... uids) {
        List<String> names = new ArrayList<>();
        for (String uid : uids) names.add(name(uid));
        groups.get(groupNo).approvals.put(inviteNo, new JSONObject().fluentPut("invite_no", inviteNo).fluentPut("inviter_uid", inviterUid)
                .fluentPut("inviter_name", name(inviterUid)).fluentPut("uids", String.join(",", uids))
                .fluentPut("names", String.join("、", names)).fluentPut("count", uids.length).fluentPut("reason", reason)
                .fluentPut("created_at", format(new Date())));
    }

    /** Pins a text message that a member sent with this sequence in the group. */
    public synchronized void pin(String groupNo, long messageSeq, String fromUid, String text) {
        Group group = groups.get(groupNo);
        group.pinned.add(new JSONObject().fluentPut("message_seq", messageSeq).fluentPut("channel_id", groupNo)
                .fluentPut("channel_type", 2).fluentPut("from_uid", fromUid).fluentPut("type", 1)
                .fluentPut("payload", new JSONObject().fluentPut("content", text)).fluentPut("version", group.pinned.size() + 1));
    }

    /** A route under groups/{no} for a member of the group; the handler runs under this lock. */
    private void on(RestServer rest, String method, String path, Action action) {
        rest.route(method, "groups/{no}" + path, request -> {
            synchronized (this) {
                Group group = groups.get(request.params.get("no"));
                JSONObject me = group == null ? null : group.member(request.uid);
                if (me == null) throw new ApiError(404, "群聊不存在或你已不在群内");
                me.put("last_active", now());
                return action.run(group, me, request);
            }
        });
    }

    /** The owner may do anything; a manager what its bits allow (any manager for ANY; none for 0). */
    private static void allow(JSONObject me, long bit) throws ApiError {
        int role = me.getIntValue("role");
        if (role == 1 || role == 2 && (bit == ANY || (me.getLongValue("permissions") & bit) != 0)) return;
        throw new ApiError(403, bit == 0 ? "仅群主可以执行此操作" : role == 2 ? "你没有此项管理权限" : "仅群主和管理员可以执行此操作");
    }

    /** The members an action names: never the owner or oneself, and for a manager only plain members. */
    private static List<JSONObject> targets(Group group, JSONObject me, JSONArray uids) throws ApiError {
        List<JSONObject> list = new ArrayList<>();
        for (Object uid : uids == null ? List.of() : uids) {
            JSONObject member = group.member(String.valueOf(uid));
            if (member == null || member == me || member.getIntValue("role") == 1) throw new ApiError(400, "成员不存在或不能被操作：" + uid);
            if (me.getIntValue("role") == 2 && member.getIntValue("role") != 0) throw new ApiError(403, "管理员只能管理普通成员");
            list.add(member);
        }
        return list;
    }

    private JSONObject audit(Group group, JSONObject me, String action, List<?> targets, String detail) {
        group.audit.add(new JSONObject().fluentPut("id", group.audit.size() + 1).fluentPut("operator_uid", me.get("member_uid"))
                .fluentPut("operator_name", me.get("member_name")).fluentPut("action", action)
                .fluentPut("target_uids", targets.isEmpty() ? "" : String.join(",", targets.stream().map(String::valueOf).toArray(String[]::new)))
                .fluentPut("detail", detail).fluentPut("created_at", format(new Date())));
        return null;
    }

    /** The group's statistics, computed from its members; online means active in the last 5 minutes. */
    private static JSONObject counts(Group group) {
        int online = 0, active = 0, managers = 0, robots = 0, muted = 0, blacklisted = 0;
        List<JSONObject> members = group.active();
        for (JSONObject m : members) {
            long idle = now() - m.getLongValue("last_active");
            if (idle < 300) online++;
            if (idle < 7 * 86400) active++;
            if (m.getIntValue("role") == 2) managers++;
            if (m.getIntValue("robot") == 1) robots++;
            if (m.getLongValue("forbidden_expiration_time") > now()) muted++;
            if (m.getIntValue("status") == 2) blacklisted++;
        }
        return new JSONObject().fluentPut("member_count", members.size()).fluentPut("online_count", online)
                .fluentPut("active_7d_count", active).fluentPut("manager_count", managers).fluentPut("robot_count", robots)
                .fluentPut("muted_count", muted).fluentPut("blacklist_count", blacklisted);
    }

    private JSONObject robot(Group group, String uid) {
        return group.robots.computeIfAbsent(uid, key -> new JSONObject().fluentPut("robot_uid", uid).fluentPut("name", ROBOTS.get(uid))
                .fluentPut("can_read", 0).fluentPut("can_send", 0).fluentPut("can_modify_balance", 0).fluentPut("speak_when_muted", 0)
                .fluentPut("in_group", 0).fluentPut("enabled", 0));
    }

    private void add(Group group, String uid, int role) {
        group.members.put(uid, member(group.groupNo, uid, name(uid), role));
        state.groups.get(group.groupNo).add(uid);
    }

    private static JSONObject member(String groupNo, String uid, String name, int role) {
        return new JSONObject().fluentPut("channel_id", groupNo).fluentPut("channel_type", 2).fluentPut("member_uid", uid)
                .fluentPut("member_name", name).fluentPut("member_remark", "").fluentPut("role", role).fluentPut("permissions", 0L)
                .fluentPut("status", 0).fluentPut("robot", 0).fluentPut("is_deleted", 0).fluentPut("forbidden_expiration_time", 0L);
    }

    private String name(String uid) {
        StubState.User user = state.user(uid);
        return user == null ? uid : user.name;
    }

    private static JSONObject template(String key, String name, long permissions) {
        return new JSONObject().fluentPut("key", key).fluentPut("name", name).fluentPut("permissions", permissions);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    private static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
