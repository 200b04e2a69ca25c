/*
 * Exercises the group management screens against the test servers: the permission panel, the
 * advanced management center and the pinned message list. Each test creates a group with group(),
 * which registers the users, makes the first one owner and signs in as them. It then opens a
 * screen with open(), which, for every screen except the pinned list, waits until the group's
 * members reach the local member store. Screens are driven through their text rows and the
 * AlertDialogs they open: row() finds a row by text prefix, dialog() runs an action and waits for
 * a newer dialog, and toast() waits for an exact toast text. Server effects are checked through
 * recorded request bodies or through server state.
 */
package com.chat.uikit.group;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestHost.await;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.alibaba.fastjson.JSONObject;
import com.chat.uikit.TabActivity;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import event.OpenChatEvent;
import events.EventBus;
import my.vipchat.app.R;
import service.GroupService;
import stub.RestServer;
import stub.StubServers;
import testsupport.TestHost;

@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {
    @Test
    public void ownerMakesAManagerWhoSeesTheGrantedBitsReadOnly() throws Exception {
        group("g-perm", "31001", "31002", "31003");
        GroupPermissionsActivity panel = open(GroupPermissionsActivity.class, "g-perm");
        // The picker lists the two members other than the owner; picking the first, 31002, makes
        // them a manager, and their row then appears.
        AlertDialog picker = dialog(row(panel, "＋ 添加管理员")::performClick);
        assertEquals(2, picker.getListView().getCount());
        picker.getListView().performItemClick(null, 0, 0);
        AlertDialog bits = dialog(row(panel, "管理员 · U31002")::performClick);
        // Ticks items 0 and 2 in the permission dialog before saving, and the manager later sees
        // these as the first and third granted bits.
        bits.getListView().performItemClick(null, 0, 0);
        bits.getListView().performItemClick(null, 2, 2);
        bits.getButton(BUTTON_POSITIVE).performClick();
        toast("管理员权限已更新");
        row(panel, "群主操作");
        TextView visibility = row(panel, "允许普通成员查看完整成员列表");
        visibility.setPressed(true);
        visibility.performClick();
        toast("群隐私策略已更新");

        // Signed in as the new manager, the panel shows switches whose entries after the first two
        // hold the granted bits in order, all disabled.
        TestHost.signIn("31002");
        GroupPermissionsActivity mine = open(GroupPermissionsActivity.class, "g-perm");
        row(mine, "我的管理权限");
        List<SwitchCompat> switches = new ArrayList<>();
        collect(mine.findViewById(R.id.contentLayout), SwitchCompat.class, switches);
        StringBuilder shown = new StringBuilder();
        for (SwitchCompat view : switches.subList(2, switches.size())) {
            assertFalse(view.isEnabled());
            shown.append(view.isChecked() ? 1 : 0);
        }
        assertEquals("10100000", shown.toString());
        assertFalse(switches.get(1).isChecked());

        TestHost.signIn("31001");
        GroupPermissionsActivity again = open(GroupPermissionsActivity.class, "g-perm");
        // Back as owner, a long click on the manager's row asks for confirmation, and confirming
        // removes them.
        dialog(row(again, "管理员 · U31002")::performLongClick).getButton(BUTTON_POSITIVE).performClick();
        toast("管理员已移除");
    }

    @Test
    public void ownerTransfersOwnershipAndTheNewOwnerDisbands() throws Exception {
        StubServers servers = group("g-move", "32001", "32002");
        GroupPermissionsActivity panel = open(GroupPermissionsActivity.class, "g-move");
        AlertDialog picker = dialog(row(panel, "转让群主")::performClick);
        // Picking the only other member opens a confirmation; confirming finishes the panel, and
        // the local store later shows 32002 with role 1.
        dialog(() -> picker.getListView().performItemClick(null, 0, 0)).getButton(BUTTON_POSITIVE).performClick();
        await(panel::isFinishing);
        await(() -> WKIM.getInstance().getChannelMembersManager().getMember("g-move", (byte) 2, "32002").role == 1);

        TestHost.signIn("32002");
        // Feeds one received message for the group so that disbanding has a local message to
        // clear.
        WKIM.getInstance().getMsgManager().onReceived(new org.json.JSONObject().put("channel_id", "g-move").put("channel_type", 2).put("message_seq", 1));
        List<Object> exits = new ArrayList<>();
        // Records wk_exit_chat events to check that disbanding posts the group's channel to close
        // open chats.
        EventBus.getInstance().register("wk_exit_chat", exits::add);
        GroupPermissionsActivity owner = open(GroupPermissionsActivity.class, "g-move");
        dialog(row(owner, "解散群聊")::performClick).getButton(BUTTON_POSITIVE).performClick();
        await(owner::isFinishing);
        assertEquals("g-move", ((WKChannel) exits.get(0)).channelID);
        // Disbanding returns to the tab screen, empties the local messages and removes the group
        // from server state.
        assertEquals(TabActivity.class.getName(), shadowOf(owner).getNextStartedActivity().getComponent().getClassName());
        assertTrue(WKIM.getInstance().getMsgManager().getMessages("g-move", (byte) 2).isEmpty());
        assertFalse(servers.state.groups.containsKey("g-move"));
    }

    @Test
    public void batchMuteIsAppliedSyncedAndAudited() throws Exception {
        group("g-batch", "33001", "33002", "33003");
        GroupAdvancedManagementActivity center = open(GroupAdvancedManagementActivity.class, "g-batch");
        AlertDialog filter = dialog(row(center, "批量成员管理")::performClick);
        // The filter dialog's second item leads to a search dialog whose confirm button opens the
        // member picker; the two picked members are 33002 and 33003, as the audit entry shows.
        AlertDialog search = dialog(() -> filter.getListView().performItemClick(null, 1, 1));
        AlertDialog pick = dialog(search.getButton(BUTTON_POSITIVE)::performClick);
        pick.getListView().performItemClick(null, 0, 0);
        pick.getListView().performItemClick(null, 1, 1);
        AlertDialog actions = dialog(pick.getButton(BUTTON_POSITIVE)::performClick);
        // The first action opens a list of durations, and confirming its third item mutes the
        // picked members.
        AlertDialog durations = dialog(() -> actions.getListView().performItemClick(null, 0, 0));
        dialog(() -> durations.getListView().performItemClick(null, 2, 2)).getButton(BUTTON_POSITIVE).performClick();
        toast("批量操作已生效");
        // The chosen duration must end more than 3500 seconds from now, read from the synced
        // member's forbidden expiration time.
        long hour = System.currentTimeMillis() / 1000L + 3500;
        await(() -> WKIM.getInstance().getChannelMembersManager().getMember("g-batch", (byte) 2, "33003").forbiddenExpirationTime > hour);

        // The newest entry in the management log records the batch action and the member ids.
        String entry = item(dialog(row(center, "管理操作日志")::performClick), 0);
        assertTrue(entry, entry.contains("批量：mute · 33002,33003"));
    }

    @Test
    public void approvingAllReviewsInOrderAndStopsAtTheFirstFailure() throws Exception {
        StubServers servers = group("g-join", "34001", "34003");
        servers.state.addUser("34002", "U34002", "pw");
        servers.state.addUser("34004", "U34004", "pw");
        // Three invitations: 34002 and 34004 are not members, while 34003 already is, and approval
        // runs in this order.
        servers.groups.invite("g-join", "a1", "34003", "", "34002");
        servers.groups.invite("g-join", "a2", "34003", "", "34003");
        servers.groups.invite("g-join", "a3", "34003", "", "34004");
        GroupAdvancedManagementActivity center = open(GroupAdvancedManagementActivity.class, "g-join");
        AlertDialog approvals = dialog(row(center, "入群审批中心")::performClick);
        // The list has five items, and its first item approves all applications.
        assertEquals(5, approvals.getListView().getCount());
        approvals.getListView().performItemClick(null, 0, 0);
        // Approving all accepts a1, fails on a2 because 34003 is already in the group and stops
        // there, so 34004 from a3 is not added.
        toast("U34003 已在群内");
        assertTrue(servers.state.groups.get("g-join").contains("34002"));
        assertFalse(servers.state.groups.get("g-join").contains("34004"));
        // Reopened, the approve-all item counts the two applications still pending.
        assertEquals("全部同意（2）", item(dialog(row(center, "入群审批中心")::performClick), 0));
    }

    @Test
    public void robotIsEnabledWithItsPermissionsThenPaused() throws Exception {
        group("g-bot", "35001");
        GroupAdvancedManagementActivity center = open(GroupAdvancedManagementActivity.class, "g-bot");
        AlertDialog robots = dialog(row(center, "群机器人")::performClick);
        assertTrue(item(robots, 0).contains("未加入"));
        // Chooses the first robot, then its second action, which opens the permission grants.
        AlertDialog actions = dialog(() -> robots.getListView().performItemClick(null, 0, 0));
        AlertDialog grants = dialog(() -> actions.getListView().performItemClick(null, 1, 1));
        // Ticks the second grant; the request body later shows can_send 1 and can_read 0.
        grants.getListView().performItemClick(null, 1, 1);
        AlertDialog running = dialog(grants.getButton(BUTTON_POSITIVE)::performClick);
        assertTrue(item(running, 0).contains("运行中"));
        AlertDialog again = dialog(() -> running.getListView().performItemClick(null, 0, 0));
        // Choosing the robot again and then its third action pauses it.
        assertTrue(item(dialog(() -> again.getListView().performItemClick(null, 2, 2)), 0).contains("已暂停"));
        // The enabling request is the second-last one to the robot path, because pausing sent the
        // last.
        JSONObject enabled = lastBody(TestHost.servers(), "groups/g-bot/robots/groupassistant", 2);
        assertEquals("add", enabled.getString("operation"));
        assertEquals(1, enabled.getIntValue("can_send"));
        assertEquals(0, enabled.getIntValue("can_read"));
    }

    @Test
    public void qrcodeDaysAreClampedToThirtyAndNegativeUsesToUnlimited() throws Exception {
        StubServers servers = group("g-qr", "36001");
        GroupAdvancedManagementActivity center = open(GroupAdvancedManagementActivity.class, "g-qr");
        AlertDialog policy = dialog(row(center, "群二维码有效期与次数")::performClick);
        List<EditText> fields = new ArrayList<>();
        collect(policy.getWindow().getDecorView(), EditText.class, fields);
        assertEquals("7", fields.get(0).getText().toString());
        fields.get(0).setText("45");
        fields.get(1).setText("-3");
        // 45 days is sent as 30 days in seconds, 30 * 86400, and the negative use count is sent as
        // 0.
        policy.getButton(BUTTON_POSITIVE).performClick();
        toast("二维码策略已保存");
        JSONObject saved = lastBody(servers, "groups/g-qr/qrcode_policy", 1);
        assertEquals(30 * 86400, saved.getIntValue("qrcode_expire_seconds"));
        assertEquals(0, saved.getIntValue("qrcode_max_uses"));
    }

    @Test
    public void managerWithoutTheBitIsRefusedAndSeesTheServersReason() throws Exception {
        StubServers servers = group("g-deny", "37001", "37002");
        AtomicInteger granted = new AtomicInteger();
        // Makes 37002 a manager through the service with only permission value 1, and waits for
        // code 200 before signing in as them.
        GroupService.getInstance().addManagers("g-deny", List.of("37002"), (code, msg) ->
                GroupService.getInstance().updatePermissions("g-deny", "37002", 1, (c, m) -> granted.set(c)));
        await(() -> granted.get() == 200);
        TestHost.signIn("37002");
        GroupAdvancedManagementActivity center = open(GroupAdvancedManagementActivity.class, "g-deny");
        AlertDialog modes = dialog(row(center, "发言模式 · 正常发言")::performClick);
        // Choosing the second speech mode is refused: the toast carries the server's reason, and
        // the last recorded body holds mode 1, the mode that was asked for.
        modes.getListView().performItemClick(null, 1, 1);
        toast("你没有此项管理权限");
        assertEquals(1, lastBody(servers, "groups/g-deny/mute_mode", 1).getIntValue("mute_mode"));
    }

    @Test
    public void pinnedRowsOpenTheChatAtTheirMessage() throws Exception {
        StubServers servers = group("g-pin", "38001", "38002");
        // Pins seqs 3 and 7; the second row opens the chat with order seq 7 * 1000 = 7000.
        servers.groups.pin("g-pin", 3, "38002", "first");
        servers.groups.pin("g-pin", 7, "38001", "second");
        List<OpenChatEvent> opened = new ArrayList<>();
        // Records the events the pinned rows post on chat_show_chat_view to open the chat.
        EventBus.getInstance().register("chat_show_chat_view", param -> opened.add((OpenChatEvent) param));
        PinnedMessagesActivity pinned = open(PinnedMessagesActivity.class, "g-pin");
        row(pinned, "first");
        row(pinned, "second").performClick();
        OpenChatEvent event = opened.get(0);
        assertSame(pinned, event.activity);
        assertEquals("g-pin", event.channelId);
        assertEquals(2, event.channelType);
        assertEquals(7000, event.orderSeq);

        // A user outside the group who opens the list is told they are not in it.
        TestHost.signIn("10001");
        open(PinnedMessagesActivity.class, "g-pin");
        toast("你不在该群内");
    }

    /** Users, a group with the first as owner, signed in as the owner; the screens sync the members. */
    private static StubServers group(String groupNo, String owner, String... members) throws Exception {
        StubServers servers = TestHost.servers();
        servers.state.addUser(owner, "U" + owner, "pw");
        for (String uid : members) servers.state.addUser(uid, "U" + uid, "pw");
        servers.groups.createGroup(groupNo, owner, members);
        TestHost.signIn(owner);
        return servers;
    }

    private static <T extends Activity> T open(Class<T> type, String groupNo) throws InterruptedException {
        T activity = Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type).putExtra("groupNo", groupNo)).setup().get();
        // Every other screen counts as ready only once the group's members are in the local store;
        // the pinned list is returned without this wait.
        if (type != PinnedMessagesActivity.class) await(() -> !WKIM.getInstance().getChannelMembersManager().getMembers(groupNo, (byte) 2).isEmpty());
        return activity;
    }

    /**
     * Polls the content layout until a child's text starts with the prefix. Every child is cast to
     * TextView, and if several children match, the last one wins.
     */
    private static TextView row(Activity activity, String prefix) throws InterruptedException {
        LinearLayout content = activity.findViewById(R.id.contentLayout);
        TextView[] found = new TextView[1];
        await(() -> {
            for (int i = 0; i < content.getChildCount(); i++) {
                if (((TextView) content.getChildAt(i)).getText().toString().startsWith(prefix)) found[0] = (TextView) content.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Runs the action and returns the dialog it opened. */
    private static AlertDialog dialog(Runnable action) throws InterruptedException {
        // The dialog showing before the action is remembered, so it is not taken for the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        await(() -> ShadowDialog.getLatestDialog() != before);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the item from the list adapter rather than from a row view.
     */
    private static String item(AlertDialog dialog, int position) {
        return dialog.getListView().getAdapter().getItem(position).toString();
    }

    private static void toast(String text) throws InterruptedException {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The body of the count-th last request to the path. */
    private static JSONObject lastBody(StubServers servers, String path, int count) {
        List<RestServer.Request> matching = new ArrayList<>();
        for (RestServer.Request request : servers.rest.received) if (request.path.equals(path)) matching.add(request);
        // A count of 1 gives the newest match and 2 the one before it; fewer matches than count
        // throws an index exception.
        return matching.get(matching.size() - count).json();
    }

    /**
     * Collects, depth-first and in child order, every view of the type, the starting view
     * included; the switch indexes in the tests rely on this order.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }
}
