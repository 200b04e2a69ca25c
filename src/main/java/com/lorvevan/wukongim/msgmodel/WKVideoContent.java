/*
 * Video message body with type number 5 that carries two attachments: the video (inherited url and
 * localPath) and its cover (cover and coverLocalPath). Unlike the image body, encodeMsg always
 * writes all four keys, local paths included. A null value leaves its key out of the JSON, and
 * decodeMsg turns any missing key into an empty string. The Parcel layout is type, url, localPath,
 * cover, coverLocalPath.
 */
package com.lorvevan.wukongim.msgmodel;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A short video: the video and its cover image, each a local file until uploaded.
 */
public class WKVideoContent extends WKMediaMessageContent {
    public String cover;
    public String coverLocalPath;

    public WKVideoContent() {
        type = 5;
    }

    @Override
    public JSONObject encodeMsg() {
        JSONObject o = new JSONObject();
        try {
            o.put("url", url);
            o.put("cover", cover);
            o.put("localPath", localPath);
            o.put("coverLocalPath", coverLocalPath);
        } catch (JSONException ignored) {
        }
        return o;
    }

    @Override
    public WKMessageContent decodeMsg(JSONObject jsonObject) {
        url = jsonObject.optString("url");
        cover = jsonObject.optString("cover");
        localPath = jsonObject.optString("localPath");
        coverLocalPath = jsonObject.optString("coverLocalPath");
        return this;
    }

    @Override
    public String getDisplayContent() {
        return "[视频]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must stay url, localPath, cover, coverLocalPath to match the Parcel
        // constructor. All four are strings, so a swapped read would silently mix up fields.
        super.writeToParcel(dest, flags);
        dest.writeString(url);
        dest.writeString(localPath);
        dest.writeString(cover);
        dest.writeString(coverLocalPath);
    }

    protected WKVideoContent(Parcel in) {
        super(in);
        url = in.readString();
        localPath = in.readString();
        cover = in.readString();
        coverLocalPath = in.readString();
    }

    public static final Parcelable.Creator<WKVideoContent> CREATOR = new Parcelable.Creator<WKVideoContent>() {
        @Override
        public WKVideoContent createFromParcel(Parcel source) {
            return new WKVideoContent(source);
        }

        @Override
        public WKVideoContent[] newArray(int size) {
            return new WKVideoContent[size];
        }
    };
}
