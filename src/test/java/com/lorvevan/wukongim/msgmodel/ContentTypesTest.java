/*
 * Round-trips a text, a file, a red-packet and a video content through JSON and through a Parcel,
 * then checks which fields each path keeps. The JSON path drops device-local paths: a file's
 * localPath comes back as "", and a video's comes back as "" while a cover URL is set, but
 * survives once the cover is empty. The Parcel path keeps the local paths and the numeric type:
 * text 1, video 5, file 8, red packet 9.
 */
package com.lorvevan.wukongim.msgmodel;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.chat.uikit.chat.media.VideoMessageContent;
import com.chat.uikit.chat.msgmodel.WKFileContent;
import com.chat.uikit.redpacket.RedPacketContent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentTypesTest {
    @Test
    public void contentTypesRoundTripThroughJsonAndParcel() throws Exception {
        WKTextContent text = new WKTextContent("你好");
        WKFileContent file = new WKFileContent();
        file.name = "a.pdf";
        file.size = 12;
        file.url = "https://h/a.pdf";
        file.localPath = "/files/a.pdf";
        RedPacketContent packet = new RedPacketContent();
        packet.redpacketNo = "rp1";
        packet.greeting = "新年快乐";
        packet.totalCount = 3;
        packet.expiresAt = 99;
        VideoMessageContent video = new VideoMessageContent();
        video.url = "https://h/v.mp4";
        video.cover = "https://h/v.jpg";
        video.localPath = "/drafts/v.mp4";
        video.coverLocalPath = "/drafts/v.jpg";

        WKTextContent textBack = (WKTextContent) json(text, new WKTextContent());
        assertEquals("你好", textBack.content);
        assertEquals("你好", textBack.getSearchableWord());
        WKFileContent fileBack = (WKFileContent) json(file, new WKFileContent());
        assertEquals("a.pdf", fileBack.name);
        assertEquals(12, fileBack.size);
        // The JSON form carries no local path, so the decoded file holds "" rather than
        // "/files/a.pdf".
        assertEquals("", fileBack.localPath);
        RedPacketContent packetBack = (RedPacketContent) json(packet, new RedPacketContent());
        assertEquals("rp1", packetBack.redpacketNo);
        assertEquals(3, packetBack.totalCount);
        // The display text puts a fixed prefix in front of the greeting: "新年快乐" becomes "[红包]
        // 新年快乐".
        assertEquals("[红包] 新年快乐", packetBack.getDisplayContent());
        // The content is decoded into a VideoMessageContent and read through its WKVideoContent
        // fields.
        WKVideoContent videoBack = (WKVideoContent) json(video, new VideoMessageContent());
        assertEquals("https://h/v.jpg", videoBack.cover);
        assertEquals("", videoBack.localPath);
        // With the cover cleared, the encoded video keeps its localPath "/drafts/v.mp4" through
        // JSON.
        video.cover = "";
        assertEquals("/drafts/v.mp4", ((WKVideoContent) json(video, new VideoMessageContent())).localPath);

        WKTextContent textParcel = parcel(text);
        assertEquals(1, textParcel.type);
        assertEquals("你好", textParcel.content);
        WKFileContent fileParcel = parcel(file);
        assertEquals(8, fileParcel.type);
        assertEquals("/files/a.pdf", fileParcel.localPath);
        assertEquals(12, fileParcel.size);
        RedPacketContent packetParcel = parcel(packet);
        assertEquals(9, packetParcel.type);
        assertEquals(99, packetParcel.expiresAt);
        WKVideoContent videoParcel = parcel(video);
        assertEquals(5, videoParcel.type);
        assertEquals("https://h/v.mp4", videoParcel.url);
        assertEquals("/drafts/v.jpg", videoParcel.coverLocalPath);
    }

    /**
     * The encoded object is turned into a string and parsed again, so the decoder reads fresh JSON
     * instead of the encoder's own instance.
     */
    private static WKMessageContent json(WKMessageContent content, WKMessageContent blank) throws Exception {
        return blank.decodeMsg(new JSONObject(content.encodeMsg().toString()));
    }

    @SuppressWarnings("unchecked")
    private static <T extends WKMessageContent> T parcel(WKMessageContent content) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeParcelable(content, 0);
            // The position is moved back to the start so that the read begins at the written
            // content.
            parcel.setDataPosition(0);
            return (T) parcel.readParcelable(ContentTypesTest.class.getClassLoader());
        } finally {
            // The parcel goes back to the pool even if a read or cast throws.
            parcel.recycle();
        }
    }
}
