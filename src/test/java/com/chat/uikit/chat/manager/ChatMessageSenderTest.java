/*
 * Drives the shared message sender under Robolectric against stub servers. One test sends queued
 * text messages and checks they arrive in order, each with the robot id that a send_message
 * collector set. The other checks that media messages whose upload is refused, or whose video is
 * over its size limit, end up failed with their local drafts kept. The helpers create sized draft
 * files under media-drafts and send a media message to 10002, polling the local store until it is
 * marked failed.
 */
package com.chat.uikit.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.TestHost.await;

import com.chat.base.config.AppConfig;
import com.chat.uikit.chat.media.VideoMessageContent;
import com.lorvevan.wukongim.WKIM;
import com.lorvevan.wukongim.entity.WKChannel;
import com.lorvevan.wukongim.entity.WKMsg;
import com.lorvevan.wukongim.msgmodel.WKImageContent;
import com.lorvevan.wukongim.msgmodel.WKMediaMessageContent;
import com.lorvevan.wukongim.msgmodel.WKTextContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import entity.ChannelSendEvent;
import events.EventBus;
import stub.StubServers;
import testsupport.ImPeer;
import testsupport.TestHost;

@RunWith(RobolectricTestRunner.class)
public class ChatMessageSenderTest {
    private static File draft(String dir, String name, long size) throws Exception {
        // Drafts sit under the app's files dir in media-drafts/<dir>/<name>, like those the chat
        // writes.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "media-drafts/" + dir + "/" + name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            // setLength gives the file its exact size without writing data, which is enough for
            // size checks and plain uploads.
            out.setLength(size);
        }
        return file;
    }

    /** Sends the content to 10002 as the chat does and waits for the message to be marked failed. */
    private static void sendAndAwaitFailure(WKMediaMessageContent content) throws Exception {
        WKMsg msg = new WKMsg();
        msg.channelID = "10002";
        msg.channelType = 1;
        msg.type = content.type;
        msg.baseContentMsgModel = content;
        // The content is sent the same way the chat sends it, before any upload has happened.
        ChatMessageSender.getInstance().sendMessage(msg);
        WKMsg[] stored = new WKMsg[1];
        await(() -> {
            for (WKMsg held : WKIM.getInstance().getMsgManager().getMessages("10002", (byte) 1)) {
                // Compares by identity: the stored message must hold this very content object.
                if (held.baseContentMsgModel == content) stored[0] = held;
            }
            // Status 2 is the value this helper waits for as failed.
            return stored[0] != null && stored[0].status == 2;
        });
    }

    @Test
    public void queuedMessagesAreSentInOrderWithTheOptionsThatSendCollectorsSet() throws Exception {
        StubServers servers = TestHost.servers();
        servers.state.addUser("10003", "Carol", "carol123");
        TestHost.connect("10001");
        // Sets a robot id only for sends to 10003 and returns no value.
        EventBus.getInstance().register("send_message", param -> {
            ChannelSendEvent event = (ChannelSendEvent) param;
            if (event.channel.channelID.equals("10003")) event.options.robotID = "robot-7";
            return null;
        });
        try (ImPeer carol = new ImPeer(servers.im.port(), "10003", servers.state.openSession("10003"))) {
            WKChannel channel = new WKChannel("10003", (byte) 1);
            List<OutgoingMessage> queue = new ArrayList<>();
            for (String text : new String[]{"one", "two", "three"}) queue.add(new OutgoingMessage(new WKTextContent(text), channel, null));
            // Queued sends go out one after another with a delay; Carol must receive them in queue
            // order.
            ChatMessageSender.getInstance().sendMessagesWithDelay(queue);
            for (String text : new String[]{"one", "two", "three"}) {
                assertEquals(text, carol.next("recv").getJSONObject("payload").getString("content"));
            }
            List<String> robots = new ArrayList<>();
            // Each stored message to 10003 carries the robot id that the collector set on its send
            // options.
            for (WKMsg sent : WKIM.getInstance().getMsgManager().getMessages("10003", (byte) 1)) robots.add(sent.robotID);
            assertEquals(List.of("robot-7", "robot-7", "robot-7"), robots);
        }
    }

    @Test
    public void aRefusedUploadLeavesTheMessageFailedWithItsDraftAndAVideoOverItsLimitFails() throws Exception {
        // Connected, so that only a failed upload can fail a send.
        StubServers servers = TestHost.servers();
        TestHost.connect("10001");
        // The expired token makes the upload refused while the IM connection stays up.
        AppConfig.getInstance().setToken("expired");
        File photo = draft("refused", "photo.jpg", 1024);
        WKImageContent image = new WKImageContent();
        image.localPath = photo.getPath();
        sendAndAwaitFailure(image);
        // A refused upload keeps the local draft and leaves the content's address unset.
        assertTrue(photo.exists());
        assertEquals(null, image.url);

        // A new sign-in replaces the expired token, so the cover upload can succeed.
        TestHost.signIn("10001");
        File cover = draft("large", "cover.jpg", 1024);
        // The video is 30 MiB plus one byte, just past the limit the test name refers to.
        File video = draft("large", "video.mp4", 30 * 1024 * 1024 + 1);
        VideoMessageContent content = new VideoMessageContent();
        content.coverLocalPath = cover.getPath();
        content.localPath = video.getPath();
        sendAndAwaitFailure(content);
        // The cover went up; the video was never sent.
        assertEquals(1024, servers.uploads.files.get(content.cover.substring("file/preview/".length())).length);
        assertEquals(null, content.url);
        assertTrue(cover.exists() && video.exists());
    }
}
