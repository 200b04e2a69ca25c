/*
 * Client for the group management REST endpoints. Each public method builds one call on the
 * GroupApi Retrofit interface, through a fresh createService proxy, and routes it through one of
 * two adapters. result hands the listener 200, an empty message and the parsed body, or the
 * failure's code, message and null. done does the same for write calls, drops their JSON reply and
 * accepts a null listener. Request bodies are fastjson JSONObjects built with fluentPut under
 * snake_case keys. syncMembers, and updateOwner through it, also store the fetched members in the
 * IM SDK.
 */
package service;

import com.alibaba.fastjson.JSONObject;
import com.chat.base.base.WKBaseModel;
import com.chat.uikit.group.service.entity.AdminPermissionTemplateEntity;
import com.chat.uikit.group.service.entity.GroupApprovalEntity;
import com.chat.uikit.group.service.entity.GroupAuditEntity;
import com.chat.uikit.group.service.entity.GroupManagementEntity;
import com.chat.uikit.group.service.entity.GroupManagerPermission;
import com.chat.uikit.group.service.entity.GroupNoticeReceiptEntity;
import com.chat.uikit.group.service.entity.GroupPermissionEntity;
import com.chat.uikit.group.service.entity.GroupRobotPolicyEntity;
import com.chat.uikit.group.service.entity.GroupStatisticsEntity;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannelMember;

import java.util.List;

import app.net.ISGRequestCallback;
import io.reactivex.rxjava3.core.Observable;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

/**
 * The group management requests. Each method is one request; its listener gets 200 and the
 * result, or the server's code and message (the refusal of an action the caller may not take).
 */
public class GroupService extends WKBaseModel {
    /**
     * Single shared instance; the class keeps no per-call state, so one instance serves every
     * caller.
     */
    private static final GroupService INSTANCE = new GroupService();

    /**
     * Listener for write calls: code 200 with an empty message on success, otherwise the failure's
     * code and message.
     */
    public interface ICommonListener {
        void onResult(int code, String msg);
    }

    /**
     * Listener for reads: result is the parsed body on success and null on failure, so check code
     * before using it.
     */
    public interface IResultListener<T> {
        void onResult(int code, String msg, T result);
    }

    /**
     * Paths have no leading slash, so Retrofit resolves them against the service's base URL.
     */
    interface GroupApi {
        @GET("groups/{groupNo}/permissions")
        Observable<GroupPermissionEntity> permissions(@Path("groupNo") String groupNo);

        @GET("groups/{groupNo}/managers")
        Observable<List<GroupManagerPermission>> managers(@Path("groupNo") String groupNo);

        @POST("groups/{groupNo}/managers")
        Observable<JSONObject> addManagers(@Path("groupNo") String groupNo, @Body JSONObject body);

        /**
         * Removal is a POST to .../managers/delete with the uid list in the body, not a DELETE
         * request.
         */
        @POST("groups/{groupNo}/managers/delete")
        Observable<JSONObject> removeManagers(@Path("groupNo") String groupNo, @Body JSONObject body);

        /**
         * Sets the permission value of the one manager named by uid in the path.
         */
        @PUT("groups/{groupNo}/managers/{uid}/permissions")
        Observable<JSONObject> managerPermissions(@Path("groupNo") String groupNo, @Path("uid") String uid, @Body JSONObject body);

        @PUT("groups/{groupNo}/owner")
        Observable<JSONObject> transferOwner(@Path("groupNo") String groupNo, @Body JSONObject body);

        @DELETE("groups/{groupNo}")
        Observable<JSONObject> disband(@Path("groupNo") String groupNo);

        @PUT("groups/{groupNo}/privacy")
        Observable<JSONObject> privacy(@Path("groupNo") String groupNo, @Body JSONObject body);

        @GET("groups/{groupNo}/members")
        Observable<List<WKChannelMember>> members(@Path("groupNo") String groupNo);

        @GET("groups/{groupNo}/management")
        Observable<GroupManagementEntity> management(@Path("groupNo") String groupNo);

        @PUT("groups/{groupNo}/mute_mode")
        Observable<JSONObject> muteMode(@Path("groupNo") String groupNo, @Body JSONObject body);

        @POST("groups/{groupNo}/members/batch")
        Observable<JSONObject> batch(@Path("groupNo") String groupNo, @Body JSONObject body);

        @GET("groups/{groupNo}/audit_logs")
        Observable<List<GroupAuditEntity>> auditLogs(@Path("groupNo") String groupNo);

        @GET("groups/{groupNo}/permission_templates")
        Observable<List<AdminPermissionTemplateEntity>> templates(@Path("groupNo") String groupNo);

        @PUT("groups/{groupNo}/moderation")
        Observable<JSONObject> moderation(@Path("groupNo") String groupNo, @Body JSONObject body);

        @GET("groups/{groupNo}/statistics")
        Observable<GroupStatisticsEntity> statistics(@Path("groupNo") String groupNo);

        @GET("groups/{groupNo}/notice/receipts")
        Observable<GroupNoticeReceiptEntity> noticeReceipt(@Path("groupNo") String groupNo);

        @POST("groups/{groupNo}/notice/read")
        Observable<JSONObject> noticeRead(@Path("groupNo") String groupNo);

        @PUT("groups/{groupNo}/qrcode_policy")
        Observable<JSONObject> qrcodePolicy(@Path("groupNo") String groupNo, @Body JSONObject body);

        @GET("groups/{groupNo}/robots")
        Observable<List<GroupRobotPolicyEntity>> robots(@Path("groupNo") String groupNo);

        /**
         * robotUid goes in the path, and through the serialized entity it also goes in the body.
         */
        @POST("groups/{groupNo}/robots/{robotUid}")
        Observable<JSONObject> robot(@Path("groupNo") String groupNo, @Path("robotUid") String robotUid, @Body JSONObject body);

        @GET("groups/{groupNo}/approvals")
        Observable<List<GroupApprovalEntity>> approvals(@Path("groupNo") String groupNo);

        @POST("groups/{groupNo}/approvals/{inviteNo}")
        Observable<JSONObject> review(@Path("groupNo") String groupNo, @Path("inviteNo") String inviteNo, @Body JSONObject body);
    }

    public static GroupService getInstance() {
        return INSTANCE;
    }

    /**
     * Builds a new service proxy on every call; nothing is cached here.
     */
    private static GroupApi api() {
        return createService(GroupApi.class);
    }

    /**
     * Converts request's success and failure callbacks into a single IResultListener call.
     * listener must not be null here; done and syncMembers wrap listeners that may be null.
     */
    private <T> void result(Observable<T> observable, IResultListener<T> listener) {
        request(observable, new ISGRequestCallback<T>() {
            @Override
            public void onSuccess(T result) {
                listener.onResult(200, "", result);
            }

            @Override
            public void onFailure(int code, String msg) {
                listener.onResult(code, msg, null);
            }
        });
    }

    /**
     * The reply object is thrown away, and only code and message reach the listener, which may be
     * null.
     */
    private void done(Observable<JSONObject> observable, ICommonListener listener) {
        result(observable, (code, msg, ignored) -> {
            if (listener != null) listener.onResult(code, msg);
        });
    }

    /**
     * Fetches the permissions endpoint and yields a GroupPermissionEntity.
     */
    public void loadGroupInfo(String groupNo, IResultListener<GroupPermissionEntity> listener) {
        result(api().permissions(groupNo), listener);
    }

    public void loadManagers(String groupNo, IResultListener<List<GroupManagerPermission>> listener) {
        result(api().managers(groupNo), listener);
    }

    public void getManagers(String groupNo, IResultListener<List<GroupManagerPermission>> listener) {
        // Sends the same request as loadManagers.
        loadManagers(groupNo, listener);
    }

    public void addManagers(String groupNo, List<String> uids, ICommonListener listener) {
        // Example: uids ["a","b"] sends {"uids":["a","b"]}; the same body shape is used for
        // removal.
        done(api().addManagers(groupNo, new JSONObject().fluentPut("uids", uids)), listener);
    }

    public void removeManagers(String groupNo, List<String> uids, ICommonListener listener) {
        done(api().removeManagers(groupNo, new JSONObject().fluentPut("uids", uids)), listener);
    }

    public void updatePermissions(String groupNo, String uid, long permissions, ICommonListener listener) {
        done(api().managerPermissions(groupNo, uid, new JSONObject().fluentPut("permissions", permissions)), listener);
    }

    public void setManagerPermissions(String groupNo, String uid, long permissions, ICommonListener listener) {
        // Sends the same request as updatePermissions.
        updatePermissions(groupNo, uid, permissions, listener);
    }

    public void transferOwner(String groupNo, String uid, ICommonListener listener) {
        // Only the server changes here; the local member store keeps the old roles until
        // updateOwner or syncMembers runs.
        done(api().transferOwner(groupNo, new JSONObject().fluentPut("uid", uid)), listener);
    }

    /**
     * The owner is a member's role, so the member store is synced again.
     */
    public void updateOwner(String groupNo, ICommonListener listener) {
        // No owner request is sent here, so the refreshed roles show the new owner only after a
        // successful transferOwner.
        syncMembers(groupNo, listener);
    }

    public void disband(String groupNo, ICommonListener listener) {
        // DELETE on the group path; the reply body is ignored.
        done(api().disband(groupNo), listener);
    }

    public void updatePrivacy(String groupNo, int memberListVisibility, ICommonListener listener) {
        // The int is sent under member_list_visibility as given; this method does not check its
        // range.
        done(api().privacy(groupNo, new JSONObject().fluentPut("member_list_visibility", memberListVisibility)), listener);
    }

    /**
     * Saves the group's members in the IM SDK's member store, where getMembers reads them.
     */
    public void syncMembers(String groupNo, ICommonListener listener) {
        result(api().members(groupNo), (code, msg, members) -> {
            // Members are saved only on success, because result passes null on failure. The
            // listener gets the code either way, and only after the save.
            if (members != null) WKIM.getInstance().getChannelMembersManager().save(members);
            if (listener != null) listener.onResult(code, msg);
        });
    }

    public void getManagement(String groupNo, IResultListener<GroupManagementEntity> listener) {
        result(api().management(groupNo), listener);
    }

    public void setMuteMode(String groupNo, int muteMode, ICommonListener listener) {
        // mute_mode carries the int unchecked.
        done(api().muteMode(groupNo, new JSONObject().fluentPut("mute_mode", muteMode)), listener);
    }

    public void batchOperate(String groupNo, String operation, List<String> uids, int duration, String payload, ICommonListener listener) {
        // Example: batchOperate("g", "op", ["u1","u2"], 600, "", l) posts
        // {"operation":"op","uids":["u1","u2"],"duration":600,"payload":""} to
        // groups/g/members/batch.
        done(api().batch(groupNo, new JSONObject().fluentPut("operation", operation).fluentPut("uids", uids)
                .fluentPut("duration", duration).fluentPut("payload", payload)), listener);
    }

    public void getAuditLogs(String groupNo, IResultListener<List<GroupAuditEntity>> listener) {
        result(api().auditLogs(groupNo), listener);
    }

    public void getPermissionTemplates(String groupNo, IResultListener<List<AdminPermissionTemplateEntity>> listener) {
        result(api().templates(groupNo), listener);
    }

    public void setModerationPolicy(String groupNo, int slowModeSeconds, int repeatBlockSeconds, int blockLinks, int blockMedia,
                                    String blockedKeywords, ICommonListener listener) {
        // blockLinks and blockMedia go into the body as ints, not booleans, next to the two second
        // counts and the keyword string.
        done(api().moderation(groupNo, new JSONObject().fluentPut("slow_mode_seconds", slowModeSeconds)
                .fluentPut("repeat_block_seconds", repeatBlockSeconds).fluentPut("block_links", blockLinks)
                .fluentPut("block_media", blockMedia).fluentPut("blocked_keywords", blockedKeywords)), listener);
    }

    public void getStatistics(String groupNo, IResultListener<GroupStatisticsEntity> listener) {
        result(api().statistics(groupNo), listener);
    }

    public void getNoticeReceipt(String groupNo, IResultListener<GroupNoticeReceiptEntity> listener) {
        result(api().noticeReceipt(groupNo), listener);
    }

    public void confirmNoticeRead(String groupNo, ICommonListener listener) {
        // A POST with no body; only code and message come back.
        done(api().noticeRead(groupNo), listener);
    }

    public void setQrcodePolicy(String groupNo, int expireSeconds, int maxUses, boolean revokeOld, ICommonListener listener) {
        // Example: (g, 3600, 10, true) sends
        // {"qrcode_expire_seconds":3600,"qrcode_max_uses":10,"revoke_old":true}; the keys differ
        // from the parameter names.
        done(api().qrcodePolicy(groupNo, new JSONObject().fluentPut("qrcode_expire_seconds", expireSeconds)
                .fluentPut("qrcode_max_uses", maxUses).fluentPut("revoke_old", revokeOld)), listener);
    }

    public void getRobots(String groupNo, IResultListener<List<GroupRobotPolicyEntity>> listener) {
        result(api().robots(groupNo), listener);
    }

    public void updateRobot(String groupNo, GroupRobotPolicyEntity robot, String operation, ICommonListener listener) {
        // Serializes the whole entity with fastjson and then adds operation to that object. The
        // uid in the path comes from robot.robot_uid, so robot must not be null.
        done(api().robot(groupNo, robot.robot_uid, ((JSONObject) JSONObject.toJSON(robot)).fluentPut("operation", operation)), listener);
    }

    public void getApprovals(String groupNo, IResultListener<List<GroupApprovalEntity>> listener) {
        result(api().approvals(groupNo), listener);
    }

    public void reviewApproval(String groupNo, String inviteNo, String status, ICommonListener listener) {
        // status is sent as given under "status"; the invite is named by inviteNo in the path.
        done(api().review(groupNo, inviteNo, new JSONObject().fluentPut("status", status)), listener);
    }
}
