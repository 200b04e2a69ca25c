/*
 * Message content for a file: it maps name, size, url and local path to and from JSON and a
 * Parcel. It also gives a label and a search word built from the name.
 */
package com.chat.uikit.chat.msgmodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorvevan.wukongim.msgmodel.WKMediaMessageContent;
import com.lorvevan.wukongim.msgmodel.WKMessageContent;

import org.json.JSONObject;

public class WKFileContent extends WKMediaMessageContent {
    public String name = "";
    public long size;

    public WKFileContent() {
        type = 8;
    }

    @Override
    public WKMessageContent decodeMsg(JSONObject jsonObject) {
        // The opt getters return "" or 0 for missing keys, so decoding never throws.
        name = jsonObject.optString("name");
        size = jsonObject.optLong("size");
        url = jsonObject.optString("url");
        localPath = jsonObject.optString("localPath");
        return this;
    }

    @Override
    public JSONObject encodeMsg() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name);
            jsonObject.put("size", size);
            jsonObject.put("url", url);
            // The local path is written only while no url exists, so an uploaded file's JSON
            // carries just the url.
            if (url == null || url.isEmpty()) jsonObject.put("localPath", localPath);
        } catch (Exception ignored) {
        }
        return jsonObject;
    }

    @Override
    public String getDisplayContent() {
        // A fixed bracketed label comes before the file name.
        return "[文件] " + name;
    }

    @Override
    public String getSearchableWord() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order after super must match the read order in the Parcel constructor below,
        // or fields would be read back shifted.
        super.writeToParcel(dest, flags);
        dest.writeString(name);
        dest.writeLong(size);
        dest.writeString(url);
        dest.writeString(localPath);
    }

    protected WKFileContent(Parcel in) {
        super(in);
        name = in.readString();
        size = in.readLong();
        url = in.readString();
        localPath = in.readString();
    }

    /**
     * Lets Android rebuild instances from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<WKFileContent> CREATOR = new Parcelable.Creator<WKFileContent>() {
        @Override
        public WKFileContent createFromParcel(Parcel source) {
            return new WKFileContent(source);
        }

        @Override
        public WKFileContent[] newArray(int size) {
            return new WKFileContent[size];
        }
    };
}
