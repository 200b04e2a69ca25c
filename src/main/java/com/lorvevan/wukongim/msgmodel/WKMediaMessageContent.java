package com.lorvevan.wukongim.msgmodel;

import android.os.Parcel;

/**
 * A body with an attachment: the local file until the upload, then its url. Such a message goes
 * through MsgManager's upload hook before it is sent. Subclasses parcel url and localPath with
 * their own fields.
 */
public abstract class WKMediaMessageContent extends WKMessageContent {
    public String url;
    public String localPath;

    public WKMediaMessageContent() {
    }

    protected WKMediaMessageContent(Parcel in) {
        super(in);
    }
}
