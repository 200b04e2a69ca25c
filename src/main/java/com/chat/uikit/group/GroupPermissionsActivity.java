/*
 * Builds the group administration screen in code by appending rows into the binding's
 * contentLayout. After groupNo is read from the intent, initData fetches the current user's
 * permission record, and renderPanel draws the privacy switches and then either manager controls
 * (role 1) or a read-only view of the user's own permission bits. Each successful add, remove or
 * permission change calls loadPermissionEntity again, which redraws the whole panel from fresh
 * server data. The owner actions, transfer and disband, each sit behind a confirmation dialog and
 * end by closing this screen.
 */
package com.chat.uikit.group;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.chat.base.base.WKBaseActivity;
import com.chat.base.config.AppConfig;
import com.chat.uikit.TabActivity;
import com.chat.uikit.group.service.entity.GroupManagerPermission;
import com.chat.uikit.group.service.entity.GroupPermissionEntity;
import com.chat.uikit.message.MessageManager;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKChannelMember;
import com.lorvevan.wukongim.entity.WKChannelType;

import app.view.binding.GroupPermissionsBinding;

import service.GroupService;

import notifications.DensityUtils;

import events.EventBus;

import res.ColorIds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GroupPermissionsActivity extends WKBaseActivity<GroupPermissionsBinding> {
    // Permission bit flags, matched to permissionNames by index
    private final long[] permissionFlags = new long[]{
            1L,
            2L,
            4L,
            8L,
            16L,
            32L,
            128L,
            256L
    };
    /**
     * Label for each permission: index i here names bit permissionFlags[i], so both arrays must
     * keep the same length and order, or renderPanel and the permission dialog will mislabel bits
     * or index past the end.
     */
    private final String[] permissionNames = new String[]{
            "修改群组信息",
            "撤回/删除消息",
            "封禁、移除和禁言成员",
            "添加成员",
            "置顶消息",
            "编辑成员标签",
            "查看完整成员列表",
            "管理群积分与账目"
    };
    /**
     * Group id from the launching intent's "groupNo" extra; every service call on this screen is
     * scoped to it.
     */
    private String groupNo;
    /**
     * Latest permission record for the current user, replaced on each successful load; renderPanel
     * reads role, permissions and member_list_visibility from it, so it must be set before
     * rendering.
     */
    private GroupPermissionEntity entity;

    @Override
    protected GroupPermissionsBinding getViewBinding() {
        return GroupPermissionsBinding.inflate(getLayoutInflater());
    }

    @Override
    protected void setTitle(TextView tvTitle) {
        tvTitle.setText("群管理");
    }

    @Override
    protected void initPresenter() {
        groupNo = getIntent().getStringExtra("groupNo");
    }

    @Override
    protected void initData() {
        // Requested before the panel load; showAdminPicker and showOwnerPicker later read the
        // channel member list through the SDK when they open.
        GroupService.getInstance().syncMembers(groupNo, null);
        loadPermissionEntity();
    }

    private void loadPermissionEntity() {
        // A non-200 code or a missing result shows the message and closes the screen, so
        // renderPanel never runs without an entity.
        GroupService.getInstance().loadGroupInfo(groupNo, (code, msg, result) -> {
            if (code != 200 || result == null) {
                showToast(msg);
                finish();
            } else {
                entity = result;
                renderPanel();
            }
        });
    }

    private void renderPanel() {
        // Clearing first is what makes reloads work: this method runs again after each admin
        // change, and without it every row would be appended a second time.
        wkVBinding.contentLayout.removeAllViews();
        addSectionHeader("完整群治理");
        addClickableRow("群管理中心（成员、审批、机器人、风控与统计）  ›")
                .setOnClickListener(this::openManagement);
        addHintText("此入口内的开关和操作均由服务端强制执行，并记录操作日志。旧客户端不能绕过。 ");
        addSectionHeader("群隐私");
        // Always shown checked and disabled with reduced alpha, whatever the entity holds; no
        // listener is attached.
        SwitchCompat friendSwitch = addSwitchRow("禁止群成员互相添加好友", true, false);
        friendSwitch.setAlpha(0.75f);
        addHintText("VIPchat 已在服务端强制开启，群内任何成员（含群主和管理员）都不能通过群资料、搜索、二维码或名片互加好友；群管理操作不受影响。");
        // Checked when member_list_visibility is 1, and editable only for role 1; for any other
        // role it is display-only.
        SwitchCompat membersVisibilitySwitch = addSwitchRow("允许普通成员查看完整成员列表",
                entity.member_list_visibility == 1, entity.role == 1);
        membersVisibilitySwitch.setOnCheckedChangeListener(this::onPrivacyChanged);
        addSectionHeader(entity.role == 1 ? "管理员权限" : "我的管理权限");
        // Role 1 gets the add-admin row and the asynchronously loaded manager list; other roles
        // get one disabled switch per permission bit. Example: permissions 5 (1|4) checks only the
        // first and third rows.
        if (entity.role == 1) {
            addClickableRow("＋ 添加管理员").setOnClickListener(this::onAddAdminClick);
            loadManagerList();
        } else {
            for (int i = 0; i < permissionFlags.length; i++) {
                addSwitchRow(permissionNames[i], (entity.permissions & permissionFlags[i]) != 0, false);
            }
        }
    }

    private void addSectionHeader(String title) {
        TextView view = new TextView(this);
        view.setText(title);
        view.setTextSize(16);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        view.setTextColor(ContextCompat.getColor(this, ColorIds.textPrimary));
        view.setPadding(DensityUtils.dpToPx(4), DensityUtils.dpToPx(20), DensityUtils.dpToPx(4), DensityUtils.dpToPx(10));
        wkVBinding.contentLayout.addView(view);
    }

    /**
     * Returns the 58dp row so callers can attach their own click handlers.
     */
    private TextView addClickableRow(String title) {
        TextView view = new TextView(this);
        view.setText(title);
        view.setTextSize(16);
        view.setTextColor(ContextCompat.getColor(this, ColorIds.textPrimary));
        view.setGravity(android.view.Gravity.CENTER_VERTICAL);
        view.setPadding(DensityUtils.dpToPx(16), 0, DensityUtils.dpToPx(12), 0);
        view.setBackgroundColor(ContextCompat.getColor(this, ColorIds.rowBackground));
        wkVBinding.contentLayout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(58)));
        return view;
    }

    /**
     * Full-width 56dp switch row; callers pass enabled=false for read-only rows and attach
     * listeners to the returned view themselves.
     */
    private SwitchCompat addSwitchRow(String title, boolean checked, boolean enabled) {
        SwitchCompat switchView = new SwitchCompat(this);
        switchView.setText(title);
        switchView.setTextSize(16);
        switchView.setTextColor(ContextCompat.getColor(this, ColorIds.textPrimary));
        switchView.setGravity(android.view.Gravity.CENTER_VERTICAL);
        switchView.setChecked(checked);
        switchView.setEnabled(enabled);
        switchView.setPadding(DensityUtils.dpToPx(12), DensityUtils.dpToPx(12), DensityUtils.dpToPx(8), DensityUtils.dpToPx(12));
        switchView.setBackgroundColor(ContextCompat.getColor(this, ColorIds.rowBackground));
        wkVBinding.contentLayout.addView(switchView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DensityUtils.dpToPx(56)));
        return switchView;
    }

    private void addHintText(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(13);
        view.setTextColor(ContextCompat.getColor(this, ColorIds.textSecondary));
        view.setPadding(DensityUtils.dpToPx(12), DensityUtils.dpToPx(8), DensityUtils.dpToPx(12), DensityUtils.dpToPx(8));
        wkVBinding.contentLayout.addView(view);
    }

    private void loadManagerList() {
        // The callback runs after renderPanel has returned, so manager rows and the owner section
        // are appended at the bottom of the panel. On failure the owner section is still added so
        // transfer and disband stay reachable.
        GroupService.getInstance().loadManagers(groupNo, (code, msg, managers) -> {
            if (code != 200 || managers == null) {
                showToast(msg);
                addOwnerSection();
                return;
            }
            for (GroupManagerPermission manager : managers) {
                // Role-1 entries get no row; every other entry becomes a row where a tap edits
                // permissions and a long press offers removal.
                if (manager.role == 1) {
                    continue;
                }
                TextView row = addClickableRow("管理员 · " + displayName(manager) + "  ›");
                row.setOnClickListener(v -> showPermissionDialog(manager));
                row.setOnLongClickListener(v -> {
                    confirmRemoveAdmin(manager);
                    return true;
                });
            }
            // The hint appears when the server list holds at most one entry.
            if (managers.size() <= 1) {
                addHintText("暂未设置管理员。点击上方“添加管理员”选择群成员。管理员行长按可移除。 ");
            }
            addOwnerSection();
        });
    }

    private void addOwnerSection() {
        addSectionHeader("群主操作");
        addClickableRow("转让群主  ›").setOnClickListener(v -> showOwnerPicker());
        TextView disband = addClickableRow("解散群聊");
        disband.setTextColor(ContextCompat.getColor(this, ColorIds.danger));
        disband.setOnClickListener(v -> confirmDisband());
        addHintText("群主不能直接退出。需要离开时，请先明确转让群主；解散群聊后所有成员都将退出且无法恢复。");
    }

    /**
     * A non-empty remark takes precedence over the name; used for rows and dialog titles alike.
     */
    private String displayName(GroupManagerPermission manager) {
        return TextUtils.isEmpty(manager.remark) ? manager.name : manager.remark;
    }

    private void onAddAdminClick(View view) {
        showAdminPicker();
    }

    private void showAdminPicker() {
        List<WKChannelMember> source = WKIM.getInstance().getChannelMembersManager().getMembers(groupNo, WKChannelType.GROUP);
        List<WKChannelMember> filtered = new ArrayList<>();
        for (WKChannelMember member : source) {
            // Only role-0, non-robot members still in the group, other than the current user, can be
            // promoted.
            if (member.role == 0 && member.isDeleted == 0 && !member.memberUID.equals(AppConfig.getInstance().getUid()) && member.robot == 0) {
                filtered.add(member);
            }
        }
        if (filtered.isEmpty()) {
            showToast("没有可设置为管理员的普通成员");
            return;
        }
        // names is built parallel to filtered, so the dialog's which index picks the same member's
        // uid.
        String[] names = new String[filtered.size()];
        for (int i = 0; i < filtered.size(); i++) {
            names[i] = TextUtils.isEmpty(filtered.get(i).memberRemark) ? filtered.get(i).memberName : filtered.get(i).memberRemark;
        }
        new AlertDialog.Builder(this)
                .setTitle("选择管理员")
                .setItems(names, (dialog, which) -> GroupService.getInstance().addManagers(groupNo,
                        Collections.singletonList(filtered.get(which).memberUID),
                        (code, msg) -> {
                            if (code == 200) {
                                showToast("管理员已添加");
                                // Reloading redraws the whole panel so the new admin appears as a
                                // row.
                                loadPermissionEntity();
                            } else {
                                showToast(msg);
                            }
                        }))
                .show();
    }

    private void showPermissionDialog(GroupManagerPermission manager) {
        // checked starts from the manager's current bits and is changed in place by the
        // multi-choice listener; the save button reads this same array.
        boolean[] checked = new boolean[permissionFlags.length];
        for (int i = 0; i < checked.length; i++) {
            checked[i] = (manager.permissions & permissionFlags[i]) != 0;
        }
        new AlertDialog.Builder(this)
                .setTitle("更改 " + displayName(manager) + " 的权限")
                .setMultiChoiceItems(permissionNames, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setNegativeButton("取消", null)
                .setPositiveButton("保存", (dialog, which) -> savePermissions(checked, manager, dialog, which))
                .show();
    }

    /**
     * Folds the checked boxes into one bit mask: checking items 0, 2 and 6 gives 1|4|128 = 133.
     * Unchecked items add nothing, so saving with every box cleared sends 0.
     */
    private void savePermissions(boolean[] checked, GroupManagerPermission manager, DialogInterface dialog, int which) {
        long permissions = 0;
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                permissions |= permissionFlags[i];
            }
        }
        // The whole mask is sent for this manager's uid in one call; on success the panel reloads
        // to show the stored values.
        GroupService.getInstance().updatePermissions(groupNo, manager.uid, permissions, (code, msg) -> {
            if (code == 200) {
                showToast("管理员权限已更新");
                loadPermissionEntity();
            } else {
                showToast(msg);
            }
        });
    }

    /**
     * Removal sends only this manager's uid and reloads the panel on success; cancelling does
     * nothing.
     */
    private void confirmRemoveAdmin(GroupManagerPermission manager) {
        new AlertDialog.Builder(this)
                .setTitle("移除管理员")
                .setMessage("确认将“" + displayName(manager) + "”恢复为普通成员？")
                .setNegativeButton("取消", null)
                .setPositiveButton("移除", (dialog, which) -> GroupService.getInstance().removeManagers(groupNo,
                        Collections.singletonList(manager.uid),
                        (code, msg) -> {
                            if (code == 200) {
                                showToast("管理员已移除");
                                loadPermissionEntity();
                            } else {
                                showToast(msg);
                            }
                        }))
                .show();
    }

    private void showOwnerPicker() {
        List<WKChannelMember> source = WKIM.getInstance().getChannelMembersManager().getMembers(groupNo, WKChannelType.GROUP);
        List<WKChannelMember> filtered = new ArrayList<>();
        for (WKChannelMember member : source) {
            // Unlike the admin picker, any remaining non-robot member other than the current user
            // qualifies, whatever their role.
            if (member.isDeleted == 0 && member.robot == 0 && !member.memberUID.equals(AppConfig.getInstance().getUid())) {
                filtered.add(member);
            }
        }
        if (filtered.isEmpty()) {
            showToast("群内没有可以接任群主的成员");
            return;
        }
        String[] names = new String[filtered.size()];
        for (int i = 0; i < filtered.size(); i++) {
            WKChannelMember member = filtered.get(i);
            names[i] = TextUtils.isEmpty(member.memberRemark) ? member.memberName : member.memberRemark;
        }
        new AlertDialog.Builder(this)
                .setTitle("选择新群主")
                .setItems(names, (dialog, which) -> confirmTransfer(filtered, names, dialog, which))
                .show();
    }

    /**
     * candidates and names are the parallel lists from showOwnerPicker, so which selects both the
     * member and the label shown in the confirmation.
     */
    private void confirmTransfer(List<WKChannelMember> candidates, String[] names, DialogInterface dialog, int which) {
        WKChannelMember next = candidates.get(which);
        new AlertDialog.Builder(this)
                .setTitle("确认转让群主")
                .setMessage("确认将群主转让给“" + names[which] + "”？转让后你将变为普通成员。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认转让", (ignored, inner) -> transferOwnership(next, ignored, inner))
                .show();
    }

    private void transferOwnership(WKChannelMember next, DialogInterface dialog, int which) {
        // Only a 200 response closes the screen; on failure the message is shown and the screen
        // stays open.
        GroupService.getInstance().transferOwner(groupNo, next.memberUID, (code, msg) -> {
            if (code == 200) {
                showToast("群主已转让");
                // After a successful transfer the owner state is updated and the screen closes,
                // since its panel was built for the previous role.
                GroupService.getInstance().updateOwner(groupNo, null);
                finish();
            } else {
                showToast(msg);
            }
        });
    }

    private void confirmDisband() {
        new AlertDialog.Builder(this)
                .setTitle("解散群聊")
                .setMessage("解散后所有成员都会退出，聊天关系无法恢复。确认解散当前群聊？")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认解散", (ignored, which) -> GroupService.getInstance().disband(groupNo, (code, msg) -> {
                    // On failure nothing local is touched; the group's data is cleared only after
                    // a 200.
                    if (code != 200) {
                        showToast(msg);
                        return;
                    }
                    // Local cleanup order: messages through the SDK and through MessageManager,
                    // then the conversation entry, then a wk_exit_chat event carrying this group's
                    // channel.
                    WKIM.getInstance().getMsgManager().clearWithChannel(groupNo, WKChannelType.GROUP);
                    MessageManager.getInstance().clearMessages(groupNo, WKChannelType.GROUP, null);
                    WKIM.getInstance().getConversationManager().deleteWitchChannel(groupNo, WKChannelType.GROUP);
                    EventBus.getInstance().dispatch("wk_exit_chat", new WKChannel(groupNo, WKChannelType.GROUP));
                    // CLEAR_TOP with SINGLE_TOP returns to an existing TabActivity and removes the
                    // activities above it, including any chat for the disbanded group.
                    android.content.Intent intent = new android.content.Intent(this, TabActivity.class);
                    intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                }))
                .show();
    }

    private void onPrivacyChanged(CompoundButton buttonView, boolean checked) {
        // Ignore programmatic changes, only react to user toggles
        if (!buttonView.isPressed()) {
            return;
        }
        // Sends 1 when the switch is checked and 0 when it is not.
        GroupService.getInstance().updatePrivacy(groupNo, checked ? 1 : 0, (code, msg) -> {
            if (code != 200) {
                // Flipping the switch back keeps it showing the server's state after a rejected
                // change.
                buttonView.setChecked(!checked);
                showToast(msg);
            } else {
                showToast("群隐私策略已更新");
            }
        });
    }

    /**
     * Passes groupNo under the same "groupNo" key this screen reads from its own intent.
     */
    private void openManagement(View view) {
        android.content.Intent intent = new android.content.Intent(this, GroupAdvancedManagementActivity.class);
        intent.putExtra("groupNo", groupNo);
        startActivity(intent);
    }
}
