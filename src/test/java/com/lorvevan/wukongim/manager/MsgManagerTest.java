/*
 * Runs a full message round trip against the stub servers. A second user connects as a raw IM peer
 * that sends and reads JSON frames, while the app side signs in, connects and collects every new
 * message through a listener. The order matters: the peer's group file message goes out before the
 * app signs in, so it must be delivered on connect; then the app sends a text and the peer
 * replies. The listener fills a copy-on-write list because messages arrive on connection threads
 * while the test thread reads it.
 */
package com.lorvevan.wukongim.manager;

import static org.junit.Assert.*;

import com.alibaba.fastjson.JSONObject;
import com.chat.uikit.UIKitConfig;
import com.chat.uikit.chat.msgmodel.WKFileContent;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.msgmodel.WKTextContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.StubServers;
import testsupport.ImPeer;
import testsupport.TestHost;

@RunWith(RobolectricTestRunner.class)
public class MsgManagerTest {
    @Test
    public void messagesTravelBetweenTheAppAndAnotherUser() throws Exception {
        StubServers servers = TestHost.servers();
        servers.state.addUser("20001", "Carol", "carol123");
        servers.state.addUser("20002", "Dave", "dave123");
        // Both users belong to the group, so the peer's group message is routed to the app's user.
        servers.state.groups.put("g-20", Set.of("20001", "20002"));
        List<WKMsg> received = new CopyOnWriteArrayList<>();
        MsgManager messages = WKIM.getInstance().getMsgManager();
        messages.addOnNewMsgListener("test", received::add);
        // The peer authenticates with its own session from the stub state, and try-with-resources
        // closes it even when an assertion fails.
        try (ImPeer dave = new ImPeer(servers.im.port(), "20002", servers.state.openSession("20002"))) {
            // Sent to the group while the app is offline, delivered when it connects.
            dave.send(new JSONObject().fluentPut("t", "send").fluentPut("client_msg_no", "d1").fluentPut("channel_id", "g-20")
                    .fluentPut("channel_type", 2).fluentPut("type", 8)
                    .fluentPut("payload", new JSONObject().fluentPut("name", "a.pdf").fluentPut("size", 12).fluentPut("url", "https://h/a.pdf")));
            // A zero code in the send ack means the server accepted the message while the app was
            // still offline.
            assertEquals(0, dave.next("sendack").getIntValue("code"));
            TestHost.signIn("20001");
            UIKitConfig.getInstance().startConnection();
            TestHost.await(() -> !received.isEmpty());
            WKMsg file = received.get(0);
            assertEquals("20002", file.fromUID);
            assertEquals("g-20", file.channelID);
            assertEquals(2, file.channelType);
            // Frame type 8 arrives as file content that carries the payload's name and size.
            assertEquals("a.pdf", ((WKFileContent) file.baseContentMsgModel).name);
            assertEquals(12, ((WKFileContent) file.baseContentMsgModel).size);

            messages.send(new WKTextContent("hi"), new WKChannel("20002", (byte) 1));
            JSONObject recv = dave.next("recv");
            assertEquals("20001", recv.getString("from_uid"));
            // On the peer's side the one-to-one message uses the sender's uid as its channel id.
            assertEquals("20001", recv.getString("channel_id"));
            assertEquals("hi", recv.getJSONObject("payload").getString("content"));
            TestHost.await(() -> received.size() == 2);
            WKMsg hi = received.get(1);
            // The app's own sent message also reaches the listener; once its status becomes 1, its
            // sequence must match the one the peer received.
            TestHost.await(() -> hi.status == 1);
            assertEquals(recv.getLongValue("message_seq"), hi.messageSeq);

            dave.send(new JSONObject().fluentPut("t", "send").fluentPut("client_msg_no", "d2").fluentPut("channel_id", "20001")
                    .fluentPut("channel_type", 1).fluentPut("type", 1).fluentPut("payload", new JSONObject().fluentPut("content", "yo")));
            TestHost.await(() -> received.size() == 3);
            List<WKMsg> chat = messages.getMessages("20002", (byte) 1);
            assertEquals(2, chat.size());
            // The chat with the peer holds the sent message, the same object the listener got,
            // followed by the reply.
            assertSame(hi, chat.get(0));
            assertEquals("yo", ((WKTextContent) chat.get(1).baseContentMsgModel).content);
            assertEquals("20002", chat.get(1).fromUID);
        }
    }
}
