/*
 * Drives the chat screen under Robolectric against stub servers, with a second IM user joined over
 * its own session to send and receive frames. The helpers let the main looper run, walk the decor
 * view for shown TextViews with an id, click the parent of a matching label, and page the
 * composer's tool pager until a title shows. The tests cover sending typed text and showing
 * arrivals, opening at one message's order seq, and closing every chat of a channel on an exit
 * event. They also cover composer tool pages and their indicator dots, file rows' states and
 * download checks, and a picked file being sent. Before each test, a static click time is reset by
 * reflection so the first click is not taken for a double click.
 */
package com.chat.uikit.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestHost.await;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.alibaba.fastjson.JSONObject;
import com.chat.uikit.redpacket.RedPacketSendActivity;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.msgmodel.WKTextContent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.composer.tools.ComposerIndicatorAdapter;
import app.composer.tools.ToggleFlag;
import app.voicecall.VoiceCallManager;
import app.view.binding.ChatPanelBindingImpl;
import chat.ChatContext;
import click.ViewClickHelper;
import entity.ComposerMenuItem;
import event.OpenChatEvent;
import events.EventBus;
import my.vipchat.app.R;
import res.ComposerItemIds;
import stub.StubServers;
import testsupport.ImPeer;
import testsupport.TestHost;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {
    /** Each test's clock starts over while the click guard keeps the last test's click time. */
    @Before
    public void clearClickGuard() throws Exception {
        // The field is static, so it is set with a null target.
        Field lastClick = ViewClickHelper.class.getDeclaredField("lastClickMs");
        lastClick.setAccessible(true);
        // Half of Long.MIN_VALUE is far in the past, and a now-minus-last difference with it
        // cannot overflow the way Long.MIN_VALUE itself would.
        lastClick.setLong(null, Long.MIN_VALUE / 2);
    }

    /**
     * Builds the chat for one channel from its id and type extras; setup() runs the activity
     * through create, start and resume so its views exist.
     */
    private static ChatActivity open(String channelId, byte channelType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra(ChatActivity.EXTRA_CHANNEL_ID, channelId).putExtra(ChatActivity.EXTRA_CHANNEL_TYPE, channelType);
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    /** Lets the screen lay out, then the shown views with this id. */
    private static List<TextView> shown(Activity activity, int id) {
        // Running 100 ms of posted work lets pending layout and adapter updates land, so isShown()
        // reflects the screen the user would see.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<TextView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), id, found);
        return found;
    }

    private static void collect(View view, int id, List<TextView> found) {
        // isShown() also needs every ancestor visible and attached; the cast means the id must
        // belong to TextViews.
        if (view.getId() == id && view.isShown()) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            // Depth first, so results follow the view tree's child order; the file test reads
            // states by index in this order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    private static List<String> texts(Activity activity, int id) {
        List<String> texts = new ArrayList<>();
        for (TextView view : shown(activity, id)) texts.add(view.getText().toString());
        return texts;
    }

    /** Clicks the parent of the shown view with this id and text, past the double-click guard. */
    private static void click(Activity activity, int id, String text) {
        // The fake clock moves on a full second before each click, so clicks made back to back in
        // a test are not dropped as double clicks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (TextView view : shown(activity, id)) {
            // The row, not its label, takes the click; every shown label with this text is
            // clicked, so two equal labels would give two clicks.
            if (view.getText().toString().equals(text)) ((View) view.getParent()).performClick();
        }
        // Runs what the click posted, such as toasts, dialogs and started activities, before the
        // test checks for them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pages the composer to the tool with this title and clicks it. */
    private static void clickTool(Activity activity, String title) {
        ViewPager2 pager = activity.findViewById(R.id.tool_pager);
        // The title must be on some page; pages are tried from 0 upward, and each texts() call
        // idles the looper so the new page is laid out before it is searched.
        for (int page = 0; !texts(activity, R.id.toolTitle).contains(title); page++) pager.setCurrentItem(page, false);
        click(activity, R.id.toolTitle, title);
    }

    private static void sendText(ImPeer peer, String to, String text) throws Exception {
        // A type 1 frame whose payload carries the content; the text doubles as the client message
        // number, so each text in a test is distinct.
        peer.send(new JSONObject().fluentPut("t", "send").fluentPut("client_msg_no", text).fluentPut("channel_id", to)
                .fluentPut("channel_type", 1).fluentPut("type", 1).fluentPut("payload", new JSONObject().fluentPut("content", text)));
    }

    private static void sendFile(ImPeer peer, String name, String url, int flame) throws Exception {
        // A type 8 file frame to 10001 with a fixed size of 2048; the name doubles as the client
        // message number, and flame is passed through to mark the file as burn-after-reading.
        peer.send(new JSONObject().fluentPut("t", "send").fluentPut("client_msg_no", name).fluentPut("channel_id", "10001")
                .fluentPut("channel_type", 1).fluentPut("type", 8).fluentPut("flame", flame)
                .fluentPut("payload", new JSONObject().fluentPut("name", name).fluentPut("size", 2048).fluentPut("url", url)));
    }

    @Test
    public void theChatSendsTypedTextShowsArrivalsOpensAtAnOrderSeqAndClosesOnExit() throws Exception {
        StubServers servers = TestHost.servers();
        TestHost.connect("10001");
        // Closing the peer at the end of the try block ends Bob's session even when an assertion
        // fails.
        try (ImPeer bob = new ImPeer(servers.im.port(), "10002", servers.state.openSession("10002"))) {
            ChatActivity chat = open("10002", (byte) 1);
            // The input's layout must be bound through the generated chat panel binding.
            assertTrue(DataBindingUtil.findBinding(chat.findViewById(R.id.inputEdit)) instanceof ChatPanelBindingImpl);
            EditText input = chat.findViewById(R.id.inputEdit);
            input.setText("hello bob");
            chat.findViewById(R.id.sendButton).performClick();
            // Pressing send puts the typed text on the wire to Bob as a recv frame, and the input
            // is cleared afterwards.
            assertEquals("hello bob", bob.next("recv").getJSONObject("payload").getString("content"));
            assertEquals("", input.getText().toString());
            await(() -> texts(chat, R.id.contentTv).contains("hello bob"));

            // Thirty arrivals push the newest line far enough from the first message that a chat
            // opened at that message does not show it.
            for (int i = 0; i < 30; i++) sendText(bob, "10001", "line " + i);
            await(() -> texts(chat, R.id.contentTv).contains("line 29"));

            WKMsg hello = null;
            // Finds the stored "hello bob" message in the local store to learn its order seq; the
            // loop keeps the last match.
            for (WKMsg msg : WKIM.getInstance().getMsgManager().getMessages("10002", (byte) 1)) {
                if (msg.baseContentMsgModel instanceof WKTextContent && "hello bob".equals(((WKTextContent) msg.baseContentMsgModel).content)) hello = msg;
            }
            // The show-chat event starts a second ChatActivity instead of moving the one already
            // open; it is built from the intent the first one started.
            EventBus.getInstance().dispatch("chat_show_chat_view", new OpenChatEvent(chat, "10002", (byte) 1, hello.orderSeq, false));
            ChatActivity atHello = Robolectric.buildActivity(ChatActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
            List<String> shownAtHello = texts(atHello, R.id.contentTv);
            assertTrue(shownAtHello.contains("hello bob"));
            assertFalse(shownAtHello.contains("line 29"));

            // The first chat of the channel still shows what arrives; a voice call's signal adds no row.
            RecyclerView rows = chat.findViewById(R.id.recyclerView);
            // Taken before the signal, so the count below includes only the text row.
            int before = rows.getAdapter().getItemCount();
            bob.send(new JSONObject().fluentPut("t", "send").fluentPut("client_msg_no", "signal").fluentPut("channel_id", "10001")
                    .fluentPut("channel_type", 1).fluentPut("type", VoiceCallManager.SIGNAL_TYPE)
                    .fluentPut("payload", new JSONObject().fluentPut("call_id", "none").fluentPut("kind", "end")));
            sendText(bob, "10001", "after the second chat");
            await(() -> texts(chat, R.id.contentTv).contains("after the second chat"));
            // One row more: the text arrived and the call signal added nothing.
            assertEquals(before + 1, rows.getAdapter().getItemCount());

            // The exit event for the channel finishes both the first chat and the one opened at
            // the message.
            EventBus.getInstance().dispatch("wk_exit_chat", new WKChannel("10002", (byte) 1));
            assertTrue(chat.isFinishing());
            assertTrue(atHello.isFinishing());
        }
    }

    @Test
    public void theComposerPagesItsToolsWithDotsAndRunsTheClickedToolsCallback() throws Exception {
        // Signed in only; this test needs no IM connection because nothing is sent.
        TestHost.signIn("10001");
        for (int i = 0; i < 4; i++) {
            // Each of the four tools has an empty click action; only their count and titles matter
            // here.
            ComposerMenuItem tool = new ComposerMenuItem("tool" + i, ComposerItemIds.cardIcon, "tool " + i, context -> {
            });
            // Each collector gives its tool only to the g-tools channel and null elsewhere, so
            // other chats in the same run get no extra tools.
            EventBus.getInstance().register("chat_function", param -> ((ChatContext) param).getChannel().channelID.equals("g-tools") ? tool : null);
        }
        List<Object> richEdits = new ArrayList<>();
        // Records each show_rich_edit dispatch so the format tool's calls can be counted.
        EventBus.getInstance().register("show_rich_edit", richEdits::add);
        ChatActivity chat = open("g-tools", (byte) 2);
        // The add button opens the composer panel holding the tool pager and its dots.
        chat.findViewById(R.id.addButton).performClick();
        ViewPager2 pager = chat.findViewById(R.id.tool_pager);
        RecyclerView dots = chat.findViewById(R.id.layout_indicator);
        ComposerIndicatorAdapter indicator = (ComposerIndicatorAdapter) dots.getAdapter();
        // The file, capture, red packet and wallet tools and four more fill a page; the format tool and
        // the group's mention tool make a second.
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, dots.getVisibility());
        // Eight titles are shown, so the first page holds eight tools.
        assertEquals(8, texts(chat, R.id.toolTitle).size());
        // The dot adapter has one flag per page, and only the current page's flag is enabled.
        assertEquals(List.of(true, false), enabled(indicator));
        pager.setCurrentItem(1, false);
        assertEquals(List.of(false, true), enabled(indicator));

        clickTool(chat, "@成员");
        // The mention tool puts "@" into the input.
        assertEquals("@", ((EditText) chat.findViewById(R.id.inputEdit)).getText().toString());
        clickTool(chat, "文字格式");
        // With flame off, the format tool dispatches show_rich_edit with the chat itself.
        assertEquals(List.of(chat), richEdits);
        // With flame set on the channel, the format tool shows a toast and dispatches nothing, so
        // the count stays at one.
        chat.getChannel().flame = 1;
        clickTool(chat, "文字格式");
        assertEquals("阅后即焚消息不支持文字格式", ShadowToast.getTextOfLatestToast());
        assertEquals(1, richEdits.size());
        clickTool(chat, "红包");
        // The red packet tool starts the send screen with the chat's channel id and type as
        // extras.
        Intent redPacket = shadowOf(chat).getNextStartedActivity();
        assertEquals(RedPacketSendActivity.class.getName(), redPacket.getComponent().getClassName());
        assertEquals("g-tools", redPacket.getStringExtra("channel_id"));
        assertEquals(2, redPacket.getByteExtra("channel_type", (byte) 0));
    }

    private static List<Boolean> enabled(ComposerIndicatorAdapter indicator) {
        List<Boolean> enabled = new ArrayList<>();
        for (ToggleFlag flag : indicator.getData()) enabled.add(flag.getEnabled());
        return enabled;
    }

    @Test
    @Config(qualifiers = "h900dp")
    public void fileRowsShowTheirStateCheckDownloadsAndAPickedFileIsSent() throws Exception {
        StubServers servers = TestHost.servers();
        servers.state.addUser("10004", "Dave", "dave123");
        TestHost.connect("10001");
        try (ImPeer dave = new ImPeer(servers.im.port(), "10004", servers.state.openSession("10004"))) {
            ChatActivity chat = open("10004", (byte) 1);
            String base = servers.rest.baseUrl();
            // Four files, each hitting a different check: a name with a slash and a colon, an
            // empty address, a burn-after-reading file, and an address outside the REST server.
            sendFile(dave, "re/port:1.pdf", base + "files/1", 0);
            sendFile(dave, "pending.zip", "", 0);
            sendFile(dave, "secret.pdf", base + "files/3", 1);
            sendFile(dave, "plain.pdf", "http://localhost/files/4", 0);
            await(() -> texts(chat, R.id.fileName).size() == 4);
            List<String> states = texts(chat, R.id.fileSize);
            // States follow the row order: the first file can be downloaded, and the second, with
            // no address, still waits for its upload.
            assertTrue(states.get(0).endsWith(" · 点击下载"));
            assertTrue(states.get(1).endsWith(" · 等待上传"));

            click(chat, R.id.fileName, "pending.zip");
            assertEquals("文件尚未上传成功，请使用消息重试", ShadowToast.getTextOfLatestToast());
            click(chat, R.id.fileName, "secret.pdf");
            assertEquals("阅后即焚消息不支持保存文件", ShadowToast.getTextOfLatestToast());
            click(chat, R.id.fileName, "plain.pdf");
            assertEquals("文件地址无效", ShadowToast.getTextOfLatestToast());
            DownloadManager downloads = chat.getSystemService(DownloadManager.class);
            // None of the three refused files reached the download manager.
            assertEquals(0, shadowOf(downloads).getRequestCount());
            click(chat, R.id.fileName, "re/port:1.pdf");
            // The downloadable file first asks for confirmation; the positive button enqueues the
            // request and shows a toast.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("已加入下载，请在系统下载通知中查看", ShadowToast.getTextOfLatestToast());
            assertEquals(1, shadowOf(downloads).getRequestCount());
            DownloadManager.Request request = shadowOf(downloads).getRequest(0);
            // The slash and colon in "re/port:1.pdf" each become an underscore in the download
            // title.
            assertEquals("re_port_1.pdf", shadowOf(request).getTitle().toString());
            assertEquals(Uri.parse(base + "files/1"), shadowOf(request).getUri());

            chat.findViewById(R.id.addButton).performClick();
            clickTool(chat, "文件");
            // The file tool opens the system document picker and waits for its result.
            Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
            File picked = new File(chat.getCacheDir(), "notes.txt");
            // "ten bytes!" is exactly 10 bytes, which the sent size must match.
            Files.writeString(picked.toPath(), "ten bytes!");
            // Handing back the picked file's URI makes the chat send a type 8 file message with
            // that file's name and size.
            shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            JSONObject sent = dave.next("recv");
            assertEquals(8, sent.getIntValue("type"));
            assertEquals("notes.txt", sent.getJSONObject("payload").getString("name"));
            assertEquals(10, sent.getJSONObject("payload").getLongValue("size"));
            await(() -> texts(chat, R.id.fileName).contains("notes.txt"));
        }
    }
}
