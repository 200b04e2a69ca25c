package com.chat.uikit.chat.manager;

import static org.junit.Assert.assertEquals;

import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.msgmodel.WKTextContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import entity.ChannelSendEvent;
import events.EventBus;
import stub.StubServers;
import testsupport.ImPeer;
import testsupport.TestHost;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageSenderTest {
    @Test
    public void queuedMessagesAreSentInOrderWithTheOptionsThatSendCollectorsSet() throws Exception {
        StubServers servers = TestHost.servers();
        servers.state.addUser("10003", "Carol", "carol123");
        TestHost.connect("10001");
        EventBus.getInstance().register("send_message", param -> {
            ChannelSendEvent event = (ChannelSendEvent) param;
            if (event.channel.channelID.equals("10003")) event.options.robotID = "robot-7";
            return null;
        });
        try (ImPeer carol = new ImPeer(servers.im.port(), "10003", servers.state.openSession("10003"))) {
            WKChannel channel = new WKChannel("10003", (byte) 1);
            List<OutgoingMessage> queue = new ArrayList<>();
            for (String text : new String[]{"one", "two", "three"}) queue.add(new OutgoingMessage(new WKTextContent(text), channel, null));
            ChatMessageSender.getInstance().sendMessagesWithDelay(queue);
            for (String text : new String[]{"one", "two", "three"}) {
                assertEquals(text, carol.next("recv").getJSONObject("payload").getString("content"));
            }
            List<String> robots = new ArrayList<>();
            for (WKMsg sent : WKIM.getInstance().getMsgManager().getMessages("10003", (byte) 1)) robots.add(sent.robotID);
            assertEquals(List.of("robot-7", "robot-7", "robot-7"), robots);
        }
    }
}
