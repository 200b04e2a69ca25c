package com.lorvevan.wukongim.msgmodel;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Base of every message body. A type number maps to one subclass (MsgManager.registerContentMsg);
 * the body travels as the JSON of encodeMsg and is rebuilt by decodeMsg on a new instance of that
 * subclass. Subclasses write their own fields to a Parcel after this class's.
 */
public abstract class WKMessageContent implements Parcelable {
    public int type;

    public WKMessageContent() {
    }

    protected WKMessageContent(Parcel in) {
        type = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public JSONObject encodeMsg() {
        return new JSONObject();
    }

    public WKMessageContent decodeMsg(JSONObject jsonObject) {
        return this;
    }

    /**
     * The text shown for the message in lists and notifications.
     */
    public String getDisplayContent() {
        return "";
    }

    /**
     * The text that message search matches; the display text unless a type says otherwise.
     */
    public String getSearchableWord() {
        return getDisplayContent();
    }
}
