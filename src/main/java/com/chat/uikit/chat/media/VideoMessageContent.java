/*
 * Once both the remote url and the cover are set, the encoded JSON drops the local file paths and
 * keeps only the remote references.
 */
package com.chat.uikit.chat.media;

import com.lorvevan.wukongim.msgmodel.WKVideoContent;

import org.json.JSONObject;

public class VideoMessageContent extends WKVideoContent {
    @Override
    public JSONObject encodeMsg() {
        JSONObject value = super.encodeMsg();
        if (url != null && !url.isEmpty() && cover != null && !cover.isEmpty()) {
            value.remove("localPath");
            value.remove("coverLocalPath");
        }
        return value;
    }
}
