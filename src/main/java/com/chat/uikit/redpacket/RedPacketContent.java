/*
 * Chat message content that carries a red packet's reference data: number, sender, greeting, unit,
 * packet type, count and expiry, but no amount. It has two serialized forms. decodeMsg and
 * encodeMsg read and write JSON under snake_case keys. The Parcel methods write the same eight
 * fields after the base class's own data. Both forms must keep the same field set, or a packet
 * loses data when it passes through one of them.
 */
package com.chat.uikit.redpacket;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.lorvevan.wukongim.msgmodel.WKMessageContent;

import org.json.JSONException;
import org.json.JSONObject;

// ──────────────────────────────────────────────────────────────────────
// 数据
// ──────────────────────────────────────────────────────────────────────
public class RedPacketContent extends WKMessageContent {

    public String redpacketNo;
    public String senderUID;
    public String senderName;
    public String greeting;
    public String unit;
    public int    packetType;
    public int    totalCount;
    public long   expiresAt;

    public RedPacketContent() {
        // Sets the content type code held by the base class on every instance made this way.
        this.type = 9;
    }

    @Override
    public WKMessageContent decodeMsg(JSONObject jsonObject) {
        // Missing keys fall back to defaults: packet type and total count become 1, greeting and
        // unit get fixed texts, expiresAt becomes 0, and the string fields without a fallback
        // become "".
        redpacketNo = jsonObject.optString("redpacket_no");
        packetType  = jsonObject.optInt("packet_type", 1);
        greeting    = jsonObject.optString("greeting", "恭喜发财，大吉大利");
        totalCount  = jsonObject.optInt("total_count", 1);
        senderUID   = jsonObject.optString("sender_uid");
        senderName  = jsonObject.optString("sender_name");
        expiresAt   = jsonObject.optLong("expires_at");
        unit        = jsonObject.optString("unit", "元");
        return this;
    }

    @NonNull
    @Override
    public JSONObject encodeMsg() {
        JSONObject o = new JSONObject();
        try {
            // org.json's put with a null value removes the key, so a null field is left out of the
            // output rather than written as null.
            o.put("redpacket_no", redpacketNo);
            o.put("packet_type",  packetType);
            o.put("greeting",     greeting);
            o.put("total_count",  totalCount);
            o.put("sender_uid",   senderUID);
            o.put("sender_name",  senderName);
            o.put("expires_at",   expiresAt);
            o.put("unit",         unit);
        } catch (JSONException ignored) {}
        return o;
    }

    @Override
    public String getDisplayContent() {
        // The null check matters for instances built by the constructor or from a Parcel, because
        // decodeMsg always leaves greeting non-null.
        return "[红包] " + (greeting != null ? greeting : "恭喜发财，大吉大利");
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base data goes first, then the fields, in the exact order the Parcel constructor
        // below reads them back. Reordering either side shifts every later read.
        super.writeToParcel(dest, flags);
        dest.writeString(redpacketNo);
        dest.writeInt(packetType);
        dest.writeString(greeting);
        dest.writeInt(totalCount);
        dest.writeString(senderUID);
        dest.writeString(senderName);
        dest.writeLong(expiresAt);
        dest.writeString(unit);
    }

    protected RedPacketContent(Parcel in) {
        super(in);
        redpacketNo = in.readString();
        packetType  = in.readInt();
        greeting    = in.readString();
        totalCount  = in.readInt();
        senderUID   = in.readString();
        senderName  = in.readString();
        expiresAt   = in.readLong();
        unit        = in.readString();
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel through the protected constructor.
     */
    public static final Parcelable.Creator<RedPacketContent> CREATOR =
            new Parcelable.Creator<RedPacketContent>() {
                @Override public RedPacketContent createFromParcel(Parcel in) {
                    return new RedPacketContent(in);
                }
                @Override public RedPacketContent[] newArray(int size) {
                    return new RedPacketContent[size];
                }
            };
}
