/*
 * Builds a runtime menu of group administration entries and sends each tap through a chain of
 * AlertDialogs that ends in a GroupService call. The group number comes from the "groupNo" intent
 * extra. The server snapshot kept in `management` decides the menu text and the prefilled dialog
 * values. Because buildContent only runs after a successful load, `management` is set whenever a
 * row can be tapped. Successful writes that change the snapshot call reloadManagement, which
 * clears and rebuilds the menu, and failures toast the returned message. Member pickers read the
 * local channel member cache, and a member sync is requested on open and after batch operations
 * and bulk approvals.
 */
package com.chat.uikit.group;

import android.content.DialogInterface;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.view.binding.GroupPermissionsBinding;

import com.chat.base.base.WKBaseActivity;
import com.chat.uikit.group.service.entity.AdminPermissionTemplateEntity;
import com.chat.uikit.group.service.entity.GroupApprovalEntity;
import com.chat.uikit.group.service.entity.GroupAuditEntity;
import com.chat.uikit.group.service.entity.GroupManagementEntity;
import com.chat.uikit.group.service.entity.GroupManagerPermission;
import com.chat.uikit.group.service.entity.GroupNoticeReceiptEntity;
import com.chat.uikit.group.service.entity.GroupRobotPolicyEntity;
import com.chat.uikit.group.service.entity.GroupStatisticsEntity;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannelMember;
import com.lorvevan.wukongim.entity.WKChannelType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import notifications.DensityUtils;

public class GroupAdvancedManagementActivity extends WKBaseActivity<GroupPermissionsBinding> {
    /**
     * Group number passed to every GroupService call in this screen; null when the intent has no
     * "groupNo" extra.
     */
    private String groupNo;
    /**
     * Server snapshot of the group's settings and the caller's role; null until the first
     * successful load, then replaced on each reload.
     */
    private GroupManagementEntity management;

    @Override
    protected GroupPermissionsBinding getViewBinding() {
        return GroupPermissionsBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void initPresenter() {
        groupNo = getIntent().getStringExtra("groupNo");
    }

    @Override
    protected void setTitle(TextView titleTv) {
        titleTv.setText("群管理中心");
    }

    @Override
    protected void initData() {
        // Sync request is fire-and-forget (null callback), so the management load below does not
        // wait for it.
        service.GroupService.getInstance().syncMembers(groupNo, null);
        reloadManagement();
    }

    private void reloadManagement() {
        // Used for the first load and after each successful settings change, so menu labels such
        // as the speak mode always come from a fresh server snapshot.
        service.GroupService.getInstance().getManagement(groupNo, (code, msg, result) -> onManagementLoaded(code, msg, result));
    }

    private void onManagementLoaded(int code, String msg, GroupManagementEntity result) {
        // Any failed load, including a reload after a successful save, closes the whole screen
        // rather than leaving stale rows; an empty message falls back to a generic one.
        if (code != 200 || result == null) {
            showToast(TextUtils.isEmpty(msg) ? "群管理信息加载失败" : msg);
            finish();
            return;
        }
        management = result;
        buildContent();
    }

    private void buildContent() {
        // Clearing first keeps a reload from stacking a second copy of every row; the add calls
        // below run in on-screen order.
        wkVBinding.contentLayout.removeAllViews();
        addSectionHeader("第一优先级 · 成员与权限");
        // The mode label is computed once per build, so it only changes when reloadManagement
        // rebuilds the content.
        addEntryRow("发言模式 · " + muteModeText(management.mute_mode)).setOnClickListener(v -> onModeClick(v));
        addEntryRow("批量成员管理  ›").setOnClickListener(v -> onMembersClick(v));
        addEntryRow("管理操作日志  ›").setOnClickListener(v -> onAuditClick(v));
        addEntryRow("管理员权限模板  ›").setOnClickListener(v -> onManagersClick(v));
        addHintText("群主、管理员、机器人、禁言和黑名单均由服务端识别。无权限操作会明确拒绝。单个成员操作也可从成员资料页进入。");

        addSectionHeader("第二优先级 · 大群管理");
        addEntryRow("入群审批中心  ›").setOnClickListener(v -> onApprovalClick(v));
        addEntryRow("群机器人  ›").setOnClickListener(v -> onRobotClick(v));
        addEntryRow("群二维码有效期与次数  ›").setOnClickListener(v -> onQrcodeClick(v));
        addHintText("机器人只获得明确勾选的读取、发送、余额和禁言期间报账权限，不会自动成为管理员。");

        addSectionHeader("第三优先级 · 群体验与风控");
        addEntryRow("慢速、防刷与内容限制  ›").setOnClickListener(v -> onThrottleClick(v));
        addEntryRow("群数据统计  ›").setOnClickListener(v -> onStatsClick(v));
        addEntryRow("群公告已读统计  ›").setOnClickListener(v -> onNoticeReceiptClick(v));
        addEntryRow("确认已读当前群公告").setOnClickListener(v -> onConfirmNoticeClick(v));
        addHintText("置顶消息列表支持多条查看和跳回原消息；消息慢速、重复、链接、关键词与媒体限制同时在客户端提示、服务端复核。");
    }

    private void onModeClick(View view) { showSpeakModeDialog(); }
    private void showSpeakModeDialog() {
        String[] items = new String[]{"正常发言", "仅群主和管理员发言", "仅群主发言"};
        // The item index doubles as the mode value (0 normal, 1 owner and admins, 2 owner only,
        // matching muteModeText), so the current mode is preselected by passing it as the checked
        // index.
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("群发言模式").setSingleChoiceItems(items, management.mute_mode,
                (dialog, which) -> onModeSelected(dialog, which)).setNegativeButton("取消", null).show();
    }
    private void onModeSelected(android.content.DialogInterface dialog, int which) {
        // Single-choice lists do not close on tap, so the dialog is dismissed by hand before the
        // request.
        dialog.dismiss();
        // The tapped index is sent as the new mode, so the items array order must stay aligned
        // with the mode values.
        service.GroupService.getInstance().setMuteMode(groupNo, which, (code, msg) -> onModeSaved(code, msg));
    }
    private void onModeSaved(int code, String msg) {
        if (code == 200) {
            showToast("发言模式已生效");
            reloadManagement();
        } else showToast(msg);
    }

    private void onMembersClick(View view) { showMemberFilterDialog(); }
    private void showMemberFilterDialog() {
        // The tapped index becomes `perspective` in searchAndShowMembers, whose branches rely on
        // this exact order.
        String[] items = new String[]{"全部可管理成员", "普通成员", "管理员", "机器人", "禁言中", "群黑名单"};
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("筛选成员").setItems(items, (dialog, which) -> onMemberSearchPicked(dialog, which)).setNegativeButton("取消", null).show();
    }
    private void onMemberSearchPicked(android.content.DialogInterface dialog, int which) { showMemberSearch(which); }
    private void showMemberSearch(int perspective) {
        // An empty query is allowed and then matches every member that passes the filter.
        EditText input = createInputField("搜索昵称、标签或账号", false);
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("搜索成员（可留空）").setView(input).setNegativeButton("取消", null)
                .setPositiveButton("下一步", (dialog, which) -> onSearchInput(perspective, input, dialog, which)).show();
    }
    private void onSearchInput(int perspective, EditText input, android.content.DialogInterface dialog, int which) {
        searchAndShowMembers(perspective, input.getText().toString().trim());
    }
    private void searchAndShowMembers(int perspective, String query) {
        // The member list comes from the local cache, not the server; `now` is in epoch seconds
        // because it is compared with forbiddenExpirationTime.
        List<WKChannelMember> all = WKIM.getInstance().getChannelMembersManager().getMembers(groupNo, WKChannelType.GROUP);
        List<WKChannelMember> matched = new ArrayList<>();
        long now = System.currentTimeMillis() / 1000L;
        for (WKChannelMember member : all) {
            // Skip deleted members, the owner and oneself; managers may only handle ordinary members
            if (member.isDeleted == 1 || member.role == 1 || member.memberUID.equals(com.chat.base.config.AppConfig.getInstance().getUid()))
                continue;
            if (management.role == 2 && member.role != 0) continue;
            // Perspective 0 admits everything that survived the skips above; 1 keeps role-0
            // members that are neither robots nor status 2; 4 keeps members whose mute ends in the
            // future. For example, a role-0 robot passes 0 and 3 but not 1.
            boolean passes = (perspective == 0)
                    || (perspective == 1 && member.role == 0 && member.robot == 0 && member.status != 2)
                    || (perspective == 2 && member.role == 2)
                    || (perspective == 3 && member.robot == 1)
                    || (perspective == 4 && member.forbiddenExpirationTime > now)
                    || (perspective == 5 && member.status == 2);
            // Name and uid are joined and lowercased with Locale.ROOT, as is the query, so
            // matching is case-insensitive on either part: the query "Ab" matches the uid "xab1".
            String label = (getMemberDisplayName(member) + " " + member.memberUID).toLowerCase(Locale.ROOT);
            if (passes && (TextUtils.isEmpty(query) || label.contains(query.toLowerCase(Locale.ROOT))))
                matched.add(member);
        }
        // The toast covers both an empty cache and a filter or query that matched nobody.
        if (matched.isEmpty()) {
            showToast("没有符合条件且可管理的成员");
            return;
        }
        // labels, checked and matched are parallel by index; the multi-choice listener writes into
        // `checked`, and onMembersSelected reads the same array later.
        String[] labels = new String[matched.size()];
        boolean[] checked = new boolean[matched.size()];
        for (int i = 0; i < matched.size(); i++) labels[i] = describeMember(matched.get(i));
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("多选成员（最多200人）")
                .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setNegativeButton("取消", null)
                .setPositiveButton("选择操作", (dialog, which) -> onMembersSelected(checked, matched, dialog, which)).show();
    }
    private void onMembersSelected(boolean[] checked, List<WKChannelMember> matched, android.content.DialogInterface dialog, int which) {
        List<String> uids = new ArrayList<>();
        // Checked rows are mapped back to uids by index, keeping list order.
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) uids.add(matched.get(i).memberUID);
        }
        if (uids.isEmpty()) {
            showToast("至少选择一名成员");
            return;
        }
        showBatchMenu(uids);
    }
    private void showBatchMenu(List<String> uids) {
        String[] actions = new String[]{"禁言", "解除禁言", "踢出群聊", "拉入群黑名单", "移出群黑名单", "批量修改标签"};
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("批量操作 " + uids.size() + " 人")
                .setItems(actions, (dialog, which) -> onBatchItemClick(uids, dialog, which)).setNegativeButton("取消", null).show();
    }
    private void onBatchItemClick(List<String> uids, android.content.DialogInterface dialog, int which) {
        // Mute needs a duration and tagging needs text, so both take their own dialogs; every
        // other action goes straight to confirmation.
        if (which == 0) showMuteDurationDialog(uids);
        else if (which == 5) showTagDialog(uids);
        else {
            // Indexed by the tapped action: slot 0 is a placeholder because mute never reaches
            // here, and index 5 never reaches here either, so only indices 1 to 4 are read; for
            // example, 2 gives "kick".
            String[] values = new String[]{"", "unmute", "kick", "blacklist", "unblacklist"};
            confirmBatchOperation(values[which], uids, 0, "");
        }
    }
    private void showMuteDurationDialog(List<String> uids) {
        String[] labels = new String[]{"1分钟", "10分钟", "1小时", "1天", "1周", "1个月"};
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("批量禁言时长")
                .setItems(labels, (dialog, which) -> onMuteDurationPicked(uids, dialog, which)).show();
    }
    private void onMuteDurationPicked(List<String> uids, android.content.DialogInterface dialog, int which) {
        // Sends an index code from 1 to 6, not a number of seconds; picking "1小时" (third item)
        // sends 3.
        confirmBatchOperation("mute", uids, which + 1, "");
    }
    private void showTagDialog(List<String> uids) {
        EditText input = createInputField("群内标签（最多20字）", false);
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("批量修改标签").setView(input).setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, which) -> onBatchTagInput(uids, input, dialog, which)).show();
    }
    private void onBatchTagInput(List<String> uids, EditText input, android.content.DialogInterface dialog, int which) {
        // The trimmed text is sent as the payload and may be empty.
        confirmBatchOperation("tag", uids, 0, input.getText().toString().trim());
    }
    /**
     * Every batch path ends here, so the user always confirms before the request; operations that
     * do not use them pass duration 0 and an empty payload.
     */
    private void confirmBatchOperation(String operation, List<String> uids, int duration, String payload) {
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("确认批量操作")
                .setMessage("该操作将由服务端对 " + uids.size() + " 名成员立即执行并记入管理日志。")
                .setNegativeButton("取消", null).setPositiveButton("确认", (dialog, which) -> executeBatch(operation, uids, duration, payload, dialog, which)).show();
    }
    private void executeBatch(String operation, List<String> uids, int duration, String payload, android.content.DialogInterface dialog, int which) {
        service.GroupService.getInstance().batchOperate(groupNo, operation, uids, duration, payload,
                (code, msg) -> onBatchDone(code, msg));
    }
    private void onBatchDone(int code, String msg) {
        if (code == 200) {
            showToast("批量操作已生效");
            // After success, both the member cache and the snapshot are refreshed so later pickers
            // and menu labels reflect the change.
            service.GroupService.getInstance().syncMembers(groupNo, null);
            reloadManagement();
        } else showToast(msg);
    }

    private void onAuditClick(View view) { loadAuditLog(); }
    private void loadAuditLog() {
        service.GroupService.getInstance().getAuditLogs(groupNo, (code, msg, result) -> onAuditLogResult(code, msg, result));
    }
    private void onAuditLogResult(int code, String msg, List<GroupAuditEntity> result) {
        if (code != 200 || result == null) {
            showToast(msg);
            return;
        }
        // An empty list gets a toast instead of an empty dialog.
        if (result.isEmpty()) {
            showToast("暂无群管理操作记录");
            return;
        }
        String[] entries = new String[result.size()];
        for (int i = 0; i < result.size(); i++) {
            GroupAuditEntity item = result.get(i);
            // Each entry shows the time and operator (uid when the name is empty), then the
            // translated action and any target uids, and an optional third line with the detail.
            StringBuilder builder = new StringBuilder()
                    .append(item.created_at).append("  ")
                    .append(TextUtils.isEmpty(item.operator_name) ? item.operator_uid : item.operator_name)
                    .append("\n").append(translateAction(item.action))
                    .append(TextUtils.isEmpty(item.target_uids) ? "" : " · " + item.target_uids);
            if (!TextUtils.isEmpty(item.detail)) builder.append("\n").append(item.detail);
            entries[i] = builder.toString();
        }
        // A null item listener makes the list read-only; tapping an entry just closes the dialog.
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("管理操作日志（最近200条）")
                .setItems(entries, null).setPositiveButton("关闭", null).show();
    }
    /**
     * Plain substring replacement, so order matters: "unmute_member" is replaced before
     * "mute_member", otherwise it would become "un" plus the mute text. Prefixes are replaced
     * last: "batch_mute_member" first turns into "batch_" plus the mute text, then into the batch
     * label plus the mute text. Unknown actions pass through unchanged.
     */
    private String translateAction(String value) {
        if (value == null) return "未知操作";
        return value.replace("mute_mode", "修改发言模式")
                .replace("unmute_member", "解除禁言")
                .replace("mute_member", "禁言成员")
                .replace("kick_members", "移出成员")
                .replace("add_manager", "添加管理员")
                .replace("remove_manager", "移除管理员")
                .replace("transfer_owner", "转让群主")
                .replace("disband", "解散群聊")
                .replace("moderation_policy", "修改内容策略")
                .replace("qrcode_policy", "修改二维码策略")
                .replace("robot_", "机器人：")
                .replace("batch_", "批量：")
                .replace("approval_", "审批：");
    }

    private void onManagersClick(View view) { loadManagerList(); }
    private void loadManagerList() {
        service.GroupService.getInstance().getManagers(groupNo, (code, msg, result) -> onManagerListResult(code, msg, result));
    }
    private void onManagerListResult(int code, String msg, List<GroupManagerPermission> result) {
        if (code != 200 || result == null) {
            showToast(msg);
            return;
        }
        // Only role 2 entries are offered; if none remain, the user is told to add a manager
        // first.
        List<GroupManagerPermission> managers = new ArrayList<>();
        for (GroupManagerPermission item : result) {
            if (item.role == 2) managers.add(item);
        }
        if (managers.isEmpty()) {
            showToast("请先添加管理员");
            return;
        }
        String[] labels = new String[managers.size()];
        for (int i = 0; i < managers.size(); i++) {
            // The remark is preferred over the name when it is set.
            labels[i] = TextUtils.isEmpty(managers.get(i).remark) ? managers.get(i).name : managers.get(i).remark;
        }
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("选择管理员")
                .setItems(labels, (dialog, which) -> onManagerPicked(managers, dialog, which)).show();
    }
    private void onManagerPicked(List<GroupManagerPermission> managers, android.content.DialogInterface dialog, int which) {
        // `managers` is in the same order as the labels, so the tapped index selects the matching
        // manager.
        pickPermissionTemplate(managers.get(which));
    }
    private void pickPermissionTemplate(GroupManagerPermission manager) {
        // Templates are fetched each time a manager is picked, and the chosen manager is carried
        // into the callback.
        service.GroupService.getInstance().getPermissionTemplates(groupNo, (code, msg, result) -> showTemplatePicker(manager, code, msg, result));
    }
    private void showTemplatePicker(GroupManagerPermission manager, int code, String msg, List<AdminPermissionTemplateEntity> result) {
        if (code != 200 || result == null) {
            showToast(msg);
            return;
        }
        String[] labels = new String[result.size()];
        for (int i = 0; i < result.size(); i++) labels[i] = result.get(i).name;
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("选择权限模板")
                .setItems(labels, (dialog, which) -> applyTemplate(result, manager, dialog, which)).show();
    }
    private void applyTemplate(List<AdminPermissionTemplateEntity> templates, GroupManagerPermission manager, android.content.DialogInterface dialog, int which) {
        AdminPermissionTemplateEntity template = templates.get(which);
        // Only the template's permissions are sent for this manager's uid; the template name is
        // reused in the success toast.
        service.GroupService.getInstance().setManagerPermissions(groupNo, manager.uid, template.permissions,
                (code, msg) -> onTemplateApplied(template, code, msg));
    }
    private void onTemplateApplied(AdminPermissionTemplateEntity template, int code, String msg) {
        showToast(code == 200 ? template.name + "已生效" : msg);
    }

    private void onThrottleClick(View view) { showSlowModeDialog(); }
    private void showSlowModeDialog() {
        LinearLayout layout = createDialogLayout();
        // Both numeric fields use the number input type and are prefilled from the current
        // snapshot.
        EditText slow = createInputField("慢速秒数，0关闭", true);
        slow.setText(String.valueOf(management.slow_mode_seconds)); layout.addView(slow);
        EditText repeat = createInputField("重复消息限制秒数，0关闭", true);
        repeat.setText(String.valueOf(management.repeat_block_seconds)); layout.addView(repeat);
        EditText words = createInputField("关键词，用英文逗号分隔", false);
        words.setText(management.blocked_keywords); layout.addView(words);
        String[] options = new String[]{"禁止普通成员发链接", "禁止普通成员发图片/视频/文件"};
        // Parallel to options: index 0 is links, 1 is media; a snapshot value of 1 means blocking
        // is on.
        boolean[] selected = new boolean[]{management.block_links == 1, management.block_media == 1};
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("慢速、防刷与内容限制").setView(layout)
                .setMultiChoiceItems(options, selected, (dialog, which, isChecked) -> selected[which] = isChecked)
                .setNegativeButton("取消", null).setPositiveButton("保存", (dialog, which) -> savePolicy(slow, repeat, selected, words, dialog, which)).show();
    }
    private void savePolicy(EditText slow, EditText repeat, boolean[] selected, EditText words, android.content.DialogInterface dialog, int which) {
        // Blank or unparsable numbers become 0, which the hints define as off; for example,
        // clearing the slow field sends 0 seconds. Checkbox states are sent as 1 or 0 and the
        // keyword text is trimmed.
        service.GroupService.getInstance().setModerationPolicy(groupNo, parseIntOrZero(slow), parseIntOrZero(repeat),
                selected[0] ? 1 : 0, selected[1] ? 1 : 0, words.getText().toString().trim(), (code, msg) -> onPolicySaved(code, msg));
    }
    private void onPolicySaved(int code, String msg) {
        if (code == 200) {
            showToast("群内容策略已生效");
            reloadManagement();
        } else showToast(msg);
    }

    private void onStatsClick(View view) { loadStatistics(); }
    private void loadStatistics() {
        service.GroupService.getInstance().getStatistics(groupNo, (code, msg, result) -> onStatisticsResult(code, msg, result));
    }
    private void onStatisticsResult(int code, String msg, GroupStatisticsEntity result) {
        if (code != 200 || result == null) {
            showToast(msg);
            return;
        }
        // One line per counter, shown as a plain message with no actions.
        String summary = "成员总数：" + result.member_count + "\n当前在线：" + result.online_count +
                "\n近7日活跃：" + result.active_7d_count + "\n管理员：" + result.manager_count +
                "\n机器人：" + result.robot_count + "\n禁言中：" + result.muted_count +
                "\n黑名单：" + result.blacklist_count;
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("群数据统计").setMessage(summary)
                .setPositiveButton("知道了", null).show();
    }

    private void onNoticeReceiptClick(View view) { loadNoticeReceipts(); }
    private void loadNoticeReceipts() {
        service.GroupService.getInstance().getNoticeReceipt(groupNo, (code, msg, result) -> onNoticeReceiptResult(code, msg, result));
    }
    private void onNoticeReceiptResult(int code, String msg, GroupNoticeReceiptEntity result) {
        if (code != 200 || result == null) {
            showToast(msg);
            return;
        }
        String message = "已读：" + result.read_count + " 人\n未读：" + result.unread_count +
                " 人\n群成员：" + result.member_count + " 人";
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("当前群公告已读情况").setMessage(message)
                .setPositiveButton("知道了", null).show();
    }

    private void onConfirmNoticeClick(View view) {
        // Confirms the notice for the current user only; nothing on screen is reloaded.
        service.GroupService.getInstance().confirmNoticeRead(groupNo, (code, msg) -> onNoticeConfirmed(code, msg));
    }
    private void onNoticeConfirmed(int code, String msg) {
        showToast(code == 200 ? "已确认阅读群公告" : msg);
    }

    private void onQrcodeClick(View view) { showQrcodePolicyDialog(); }
    private void showQrcodePolicyDialog() {
        LinearLayout layout = createDialogLayout();
        EditText days = createInputField("二维码有效天数（1-30）", true);
        // Whole days from the stored seconds by integer division, never below 1: 172800 shows 2,
        // 3600 shows 1.
        days.setText(String.valueOf(Math.max(1, management.qrcode_expire_seconds / 86400)));
        layout.addView(days);
        EditText uses = createInputField("最多使用次数，0为不限", true);
        uses.setText(String.valueOf(management.qrcode_max_uses));
        layout.addView(uses);
        // The neutral button saves and revokes existing codes, and the positive button only saves;
        // both go through saveQrcodePolicy.
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("群二维码策略").setView(layout).setNegativeButton("取消", null)
                .setNeutralButton("保存并立即作废旧码", (dialog, which) -> onSaveAndRevoke(days, uses, dialog, which))
                .setPositiveButton("仅保存", (dialog, which) -> onSaveOnly(days, uses, dialog, which)).show();
    }
    private void onSaveAndRevoke(EditText daysInput, EditText usesInput, android.content.DialogInterface dialog, int which) {
        saveQrcodePolicy(daysInput, usesInput, true);
    }
    private void onSaveOnly(EditText daysInput, EditText usesInput, android.content.DialogInterface dialog, int which) {
        saveQrcodePolicy(daysInput, usesInput, false);
    }
    private void saveQrcodePolicy(EditText daysInput, EditText usesInput, boolean revokeOld) {
        // Days are clamped to 1..30, so blank input gives 1 and 45 gives 30; converted to seconds
        // this is at most 2,592,000, well within int. Negative use counts are raised to 0, which
        // the hint defines as unlimited.
        int days = Math.max(1, Math.min(30, parseIntOrZero(daysInput)));
        service.GroupService.getInstance().setQrcodePolicy(groupNo, days * 86400, Math.max(0, parseIntOrZero(usesInput)),
                revokeOld, (code, msg) -> onQrcodePolicySaved(revokeOld, code, msg));
    }
    private void onQrcodePolicySaved(boolean revoked, int code, String msg) {
        if (code == 200) {
            showToast(revoked ? "策略已保存，旧二维码已作废" : "二维码策略已保存");
            reloadManagement();
        } else showToast(msg);
    }

    private void onRobotClick(View view) { loadRobotList(); }
    private void loadRobotList() {
        service.GroupService.getInstance().getRobots(groupNo, (code, msg, result) -> onRobotListResult(code, msg, result));
    }
    private void onRobotListResult(int code, String msg, List<GroupRobotPolicyEntity> result) {
        if (code != 200 || result == null) {
            showToast(msg);
            return;
        }
        if (result.isEmpty()) {
            showToast("系统暂无可用机器人");
            return;
        }
        String[] labels = new String[result.size()];
        for (int i = 0; i < result.size(); i++) {
            GroupRobotPolicyEntity robot = result.get(i);
            // A robot not in the group shows as not joined whatever its enabled flag; otherwise
            // enabled 1 means running and anything else means paused.
            String status = robot.in_group == 0 ? "未加入" : (robot.enabled == 1 ? "运行中" : "已暂停");
            labels[i] = robot.name + "（" + robot.robot_uid + "） · " + status +
                    (TextUtils.isEmpty(robot.last_error) ? "" : "\n最近错误：" + robot.last_error);
        }
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("群机器人")
                .setItems(labels, (dialog, which) -> onRobotItemClick(result, dialog, which)).setNegativeButton("关闭", null).show();
    }
    private void onRobotItemClick(List<GroupRobotPolicyEntity> result, android.content.DialogInterface dialog, int which) {
        showRobotActionDialog(result.get(which));
    }
    private void showRobotActionDialog(GroupRobotPolicyEntity robot) {
        String[] actions = new String[]{"查看正式指令", "启用并设置权限", "暂停整个机器人", "移除"};
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(robot.name).setItems(actions, (dialog, which) -> onRobotMenuClick(robot, dialog, which)).show();
    }
    private void onRobotMenuClick(GroupRobotPolicyEntity robot, android.content.DialogInterface dialog, int which) {
        // Menu indices: 0 help, 1 enable with permissions, 2 pause, 3 remove; only 2 and 3 go
        // straight to the server.
        if (which == 0) showBotCommandHelp();
        else if (which == 1) showRobotPermissionDialog(robot);
        else submitRobotAction(robot, which == 2 ? "pause" : "remove");
    }

    private void showBotCommandHelp() {
        // Fixed help text; nothing is fetched for it.
        String message = "普通成员：\n我的群积分\n下注 A 100\n\n账房管理员：\n加积分 @张三 500 测试充值\n减积分 @张三 100 人工调整\n群积分统计｜本局统计｜账目统计｜发言统计\n撤销上一笔\n\n群主：\n任务开始｜任务暂停｜任务继续\n开局 截止19:58 开奖20:00（每局时间可调整）\n截止下注｜开奖 A｜结束本局\n授权账房 @张三｜取消账房 @张三｜账房管理员\n\n群内“任务暂停”仍可发送“任务继续”。如果在此页面暂停整个机器人，机器人不再接收群消息，只能回到此页面重新启用。";
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("groupassistant 正式指令").setMessage(message)
                .setPositiveButton("知道了", null).show();
    }
    private void showRobotPermissionDialog(GroupRobotPolicyEntity robot) {
        String[] options = new String[]{"读取群消息", "发送群消息", "修改成员余额", "群禁言期间仍可报账"};
        // Parallel to options and preselected from the robot's current flags.
        boolean[] selected = new boolean[]{robot.can_read == 1, robot.can_send == 1, robot.can_modify_balance == 1, robot.speak_when_muted == 1};
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("机器人最小权限")
                .setMultiChoiceItems(options, selected, (dialog, which, isChecked) -> selected[which] = isChecked)
                .setNegativeButton("取消", null).setPositiveButton("启用并保存", (dialog, which) -> saveRobotPermissions(robot, selected, dialog, which)).show();
    }
    private void saveRobotPermissions(GroupRobotPolicyEntity robot, boolean[] selected, android.content.DialogInterface dialog, int which) {
        // Writes the chosen flags onto the robot object from the list and forces enabled to 1, so
        // one "add" call both enables the robot and sets its permissions.
        robot.enabled = 1;
        robot.can_read = selected[0] ? 1 : 0;
        robot.can_send = selected[1] ? 1 : 0;
        robot.can_modify_balance = selected[2] ? 1 : 0;
        robot.speak_when_muted = selected[3] ? 1 : 0;
        submitRobotAction(robot, "add");
    }
    private void submitRobotAction(GroupRobotPolicyEntity robot, String operation) {
        service.GroupService.getInstance().updateRobot(groupNo, robot, operation, (code, msg) -> onRobotConfigResult(code, msg));
    }
    private void onRobotConfigResult(int code, String msg) {
        if (code == 200) {
            showToast("机器人配置已生效");
            // On success the list is fetched again and shown in a new dialog; on failure only the
            // message is shown.
            loadRobotList();
        } else showToast(msg);
    }

    private void onApprovalClick(View view) { loadApprovalList(); }
    private void loadApprovalList() {
        service.GroupService.getInstance().getApprovals(groupNo, (code, msg, result) -> onApprovalListResult(code, msg, result));
    }
    private void onApprovalListResult(int code, String msg, List<GroupApprovalEntity> result) {
        if (code != 200 || result == null) {
            showToast(msg);
            return;
        }
        if (result.isEmpty()) {
            showToast("暂无待审批申请");
            return;
        }
        // Two bulk entries take indices 0 and 1, so application i sits at i + 2; with 3
        // applications there are 5 labels, and tapping index 4 opens result.get(2).
        String[] labels = new String[result.size() + 2];
        labels[0] = "全部同意（" + result.size() + "）";
        labels[1] = "全部拒绝（" + result.size() + "）";
        for (int i = 0; i < result.size(); i++) {
            GroupApprovalEntity item = result.get(i);
            labels[i + 2] = item.names + " · 邀请人 " + item.inviter_name +
                    (TextUtils.isEmpty(item.reason) ? "" : "\n理由：" + item.reason);
        }
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("入群审批中心")
                .setItems(labels, (dialog, which) -> onApprovalItemClick(result, dialog, which))
                .setNegativeButton("关闭", null).show();
    }
    private void onApprovalItemClick(List<GroupApprovalEntity> result, android.content.DialogInterface dialog, int which) {
        // Indices 0 and 1 start a bulk review of every listed application from index 0; any other
        // index opens that application's detail.
        if (which < 2) processApprovals(result, which == 0 ? "approve" : "reject", 0);
        else showApprovalDetail(result.get(which - 2));
    }
    private void showApprovalDetail(GroupApprovalEntity item) {
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(item.names)
                .setMessage("邀请人：" + item.inviter_name + "\n申请理由：" + item.reason)
                .setNegativeButton("拒绝", (dialog, which) -> onRejectClick(item, dialog, which))
                .setPositiveButton("同意", (dialog, which) -> onApproveClick(item, dialog, which)).show();
    }
    private void onApproveClick(GroupApprovalEntity item, android.content.DialogInterface dialog, int which) {
        handleApproval(item, "approve");
    }
    private void onRejectClick(GroupApprovalEntity item, android.content.DialogInterface dialog, int which) {
        handleApproval(item, "reject");
    }
    private void handleApproval(GroupApprovalEntity item, String status) {
        // A single review; on success onApproveResult reloads the list so the handled entry
        // disappears.
        service.GroupService.getInstance().reviewApproval(groupNo, item.invite_no, status, (code, msg) -> onApproveResult(code, msg));
    }
    // Reviews the applications one after another and stops at the first failure
    private void processApprovals(List<GroupApprovalEntity> result, String status, int index) {
        // Each step starts only from the previous step's success callback. With 3 applications the
        // reviews run for index 0, 1 and 2, and index 3 ends the chain with a member sync. A
        // failure at index 1 leaves index 0 already applied and shows only the message.
        if (index >= result.size()) {
            showToast("批量审批已完成");
            service.GroupService.getInstance().syncMembers(groupNo, null);
            return;
        }
        service.GroupService.getInstance().reviewApproval(groupNo, result.get(index).invite_no, status, (code, msg) -> onApprovalStep(result, status, index, code, msg));
    }
    private void onApprovalStep(List<GroupApprovalEntity> result, String status, int index, int code, String msg) {
        if (code == 200) processApprovals(result, status, index + 1);
        else showToast(msg);
    }
    private void onApproveResult(int code, String msg) {
        showToast(code == 200 ? "审批已完成" : msg);
        if (code == 200) loadApprovalList();
    }

    /**
     * Vertical container for dialogs with several fields; 24 dp side padding and no bottom
     * padding.
     */
    private LinearLayout createDialogLayout() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(DensityUtils.dpToPx(24.0f), DensityUtils.dpToPx(8.0f), DensityUtils.dpToPx(24.0f), 0);
        return layout;
    }
    /**
     * Numeric fields use the plain number type, which has no sign or decimal flags; every field is
     * single-line.
     */
    private EditText createInputField(String hint, boolean numeric) {
        EditText input = new EditText(this);
        input.setHint(hint);
        if (numeric) input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setSingleLine(true);
        return input;
    }
    private int parseIntOrZero(EditText input) {
        // Any parse failure gives 0, for example "", "12a" or a value past the int range such as
        // "99999999999".
        try { return Integer.parseInt(input.getText().toString().trim()); } catch (Exception e) { return 0; }
    }
    private String getMemberDisplayName(WKChannelMember member) {
        // The member's remark is preferred over the member name when it is set.
        return TextUtils.isEmpty(member.memberRemark) ? member.memberName : member.memberRemark;
    }
    private String describeMember(WKChannelMember member) {
        // Label precedence is robot, then admin, then blacklist, then ordinary member; owners
        // never reach here because searchAndShowMembers filters them out.
        String role = member.robot == 1 ? "机器人" : member.role == 2 ? "管理员" :
                member.status == 2 ? "黑名单" : "普通成员";
        // Remaining mute time in seconds, shown in minutes with a floor of 1: 30 s shows 1, 150 s
        // shows 2, and zero or less drops the suffix.
        long remain = member.forbiddenExpirationTime - (System.currentTimeMillis() / 1000L);
        return getMemberDisplayName(member) + " · " + role +
                (remain > 0 ? " · 禁言剩余" + Math.max(1, remain / 60) + "分钟" : "");
    }
    /**
     * Any value other than 1 or 2, including 0, reads as normal speaking.
     */
    private String muteModeText(int mode) {
        if (mode == 1) return "仅群主和管理员";
        if (mode == 2) return "仅群主";
        return "正常发言";
    }
    private void addSectionHeader(String title) {
        TextView header = new TextView(this);
        header.setText(title); header.setTextSize(16);
        header.setTextColor(ContextCompat.getColor(this, res.ColorIds.primaryText));
        header.setPadding(DensityUtils.dpToPx(4.0f), DensityUtils.dpToPx(20.0f), DensityUtils.dpToPx(4.0f), DensityUtils.dpToPx(10.0f));
        wkVBinding.contentLayout.addView(header);
    }
    /**
     * Returns the row so the caller can attach its click listener.
     */
    private TextView addEntryRow(String title) {
        TextView row = new TextView(this);
        row.setText(title); row.setTextSize(16);
        row.setTextColor(ContextCompat.getColor(this, res.ColorIds.primaryText));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(DensityUtils.dpToPx(16.0f), 0, DensityUtils.dpToPx(12.0f), 0);
        row.setBackgroundColor(ContextCompat.getColor(this, res.ColorIds.rowBackground));
        // Full width, with a fixed 58 dp height.
        wkVBinding.contentLayout.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(58.0f)));
        return row;
    }
    private void addHintText(String message) {
        TextView hint = new TextView(this);
        hint.setText(message); hint.setTextSize(13);
        // Hints use the secondary text color and a smaller size to set them apart from the
        // tappable rows above.
        hint.setTextColor(ContextCompat.getColor(this, res.ColorIds.secondaryText));
        hint.setPadding(DensityUtils.dpToPx(12.0f), DensityUtils.dpToPx(8.0f), DensityUtils.dpToPx(12.0f), DensityUtils.dpToPx(8.0f));
        wkVBinding.contentLayout.addView(hint);
    }
}
