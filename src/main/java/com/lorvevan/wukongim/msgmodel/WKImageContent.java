/*
 * Image message body with type number 2. encodeMsg always writes url, and writes localPath only
 * while url is null or empty. decodeMsg reads both keys with optString, so a missing key becomes
 * an empty string rather than null. The Parcel form is type (written by the superclass), then url,
 * then localPath, and the Parcel constructor reads them back in that order.
 */
package com.lorvevan.wukongim.msgmodel;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An image: a local file until uploaded, then its url.
 */
public class WKImageContent extends WKMediaMessageContent {
    public WKImageContent() {
        // Sets the type number that WKMessageContent parcels first and that maps to this subclass.
        type = 2;
    }

    @Override
    public JSONObject encodeMsg() {
        JSONObject o = new JSONObject();
        try {
            o.put("url", url);
            // localPath is sent only while no remote url exists.
            if (url == null || url.isEmpty()) o.put("localPath", localPath);
        } catch (JSONException ignored) {
        }
        return o;
    }

    @Override
    public WKMessageContent decodeMsg(JSONObject jsonObject) {
        url = jsonObject.optString("url");
        localPath = jsonObject.optString("localPath");
        return this;
    }

    @Override
    public String getDisplayContent() {
        return "[图片]";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the Parcel constructor, which reads url before
        // localPath.
        super.writeToParcel(dest, flags);
        dest.writeString(url);
        dest.writeString(localPath);
    }

    protected WKImageContent(Parcel in) {
        super(in);
        url = in.readString();
        localPath = in.readString();
    }

    public static final Parcelable.Creator<WKImageContent> CREATOR = new Parcelable.Creator<WKImageContent>() {
        @Override
        public WKImageContent createFromParcel(Parcel source) {
            return new WKImageContent(source);
        }

        @Override
        public WKImageContent[] newArray(int size) {
            return new WKImageContent[size];
        }
    };
}
