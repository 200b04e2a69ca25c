package com.lorvevan.wukongim.interfaces;

import com.lorvevan.wukongim.entity.WKMsg;

/**
 * The app's upload of a media message's attachment, run before the message is sent.
 */
public interface IUploadAttachmentListener {
    void onUploadAttachment(WKMsg msg, IUploadAttacResultListener listener);
}
