/*
 * Runs the screen that lists one member's messages in a group from end to end. Real IM peer
 * connections send the messages, the member's name is saved to the local member store, and the
 * activity is launched with the channel and the sender. The test then pulls pages through the
 * refresh layout, revoking and restoring the session once to force a failed load. Last, it taps
 * the newest row and checks the chat intent.
 */
package com.chat.uikit.chat.search.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.chat.uikit.chat.ChatActivity;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannelMember;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Set;

import my.vipchat.app.R;
import stub.StubServers;
import testsupport.ImPeer;
import testsupport.TestHost;

@RunWith(RobolectricTestRunner.class)
public class SearchWithMemberActivityTest {
    /**
     * Sends one message into the group as the peer and waits for its send acknowledgement,
     * returning the message seq the server assigned; the payload's JSON text also serves as the
     * client message number, which gives each send its own number.
     */
    private static long send(ImPeer peer, int type, JSONObject payload) throws Exception {
        peer.send(new JSONObject().fluentPut("t", "send").fluentPut("client_msg_no", payload.toJSONString()).fluentPut("channel_id", "g-member-search")
                .fluentPut("channel_type", 2).fluentPut("type", type).fluentPut("payload", payload));
        return peer.next("sendack").getLongValue("message_seq");
    }

    /** Waits, moving the clock on, until the screen has shown this many rows and its loading ended. */
    private static void awaitRows(SearchWithMemberActivity screen, int rows) throws InterruptedException {
        SmartRefreshLayout refresh = screen.findViewById(R.id.refreshLayout);
        TestHost.await(() -> {
            // The clock moves on by a second on each poll so that delayed paging callbacks and
            // refresh animations get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return screen.adapter.getItemCount() == rows && refresh.getState() == RefreshState.None;
        });
    }

    /** Scrolls to the row and returns its content text. */
    private static String shownText(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.contentTv)).getText().toString();
    }

    @Test
    public void theMemberSearchPagesOneMembersMessagesUntilAnEmptyPageAndOpensTheChatAtATappedOne() throws Exception {
        StubServers servers = TestHost.servers();
        servers.state.groups.put("g-member-search", Set.of("10001", "10002"));
        String token = TestHost.signIn("10001");
        long newestSeq;
        try (ImPeer bob = new ImPeer(servers.im.port(), "10002", servers.state.openSession("10002"));
             ImPeer alice = new ImPeer(servers.im.port(), "10001", servers.state.openSession("10001"))) {
            send(bob, 8, new JSONObject().fluentPut("name", "report.pdf").fluentPut("size", 10).fluentPut("url", "https://localhost/r.pdf"));
            long seq = 0;
            // Bob sends 24 texts after the file, and the last seq is kept because the newest row
            // must open the chat at it.
            for (int i = 0; i < 24; i++) seq = send(bob, 1, new JSONObject().fluentPut("content", "bob <" + i + ">"));
            newestSeq = seq;
            // Alice's text and Bob's type 9 message come last; the final count of 25, the 24 texts
            // plus the file, shows that neither becomes a row.
            send(alice, 1, new JSONObject().fluentPut("content", "alice"));
            send(bob, 9, new JSONObject().fluentPut("content", "red packet"));
        }
        // Saves Bob as a channel member so the rows can show his name.
        WKChannelMember member = new WKChannelMember();
        member.channelID = "g-member-search";
        member.channelType = 2;
        member.memberUID = "10002";
        member.memberName = "Bob";
        WKIM.getInstance().getChannelMembersManager().save(List.of(member));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchWithMemberActivity.class)
                .putExtra("channelID", "g-member-search").putExtra("fromUID", "10002");
        SearchWithMemberActivity screen = Robolectric.buildActivity(SearchWithMemberActivity.class, intent).setup().get();
        // The first page holds 20 rows, newest first, so row 0 is the last text Bob sent.
        awaitRows(screen, 20);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        assertEquals("Bob", ((TextView) list.getChildAt(0).findViewById(R.id.nameTv)).getText().toString());
        assertEquals("bob <23>", shownText(list, 0));

        SmartRefreshLayout refresh = screen.findViewById(R.id.refreshLayout);
        // A failed page is asked for again on the next pull.
        servers.state.revoke(token);
        refresh.autoLoadMore();
        // With the token revoked, the load fails with a toast and the count must stay at 20.
        TestHost.await(() -> ShadowToast.getTextOfLatestToast() != null);
        awaitRows(screen, 20);
        // Signing in again restores the session. The next pull loads the remaining five rows, the
        // oldest being the file message, whose row shows the file name.
        TestHost.signIn("10001");
        refresh.autoLoadMore();
        awaitRows(screen, 25);
        assertEquals("report.pdf", shownText(list, 24));
        // A further pull gets an empty page, and after it the layout refuses to load more, so
        // autoLoadMore returns false.
        refresh.autoLoadMore();
        awaitRows(screen, 25);
        assertFalse(refresh.autoLoadMore());

        assertEquals("bob <23>", shownText(list, 0));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("g-member-search", chat.getStringExtra(ChatActivity.EXTRA_CHANNEL_ID));
        // The chat opens at an order seq equal to the message seq times 1000.
        assertEquals(newestSeq * 1000, chat.getLongExtra(ChatActivity.EXTRA_ORDER_SEQ, 0));
    }
}
