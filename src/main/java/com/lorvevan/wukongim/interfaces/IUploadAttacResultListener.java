package com.lorvevan.wukongim.interfaces;

import com.lorvevan.wukongim.msgmodel.WKMessageContent;

/**
 * Result of an attachment upload; on success the content carries its remote url.
 */
public interface IUploadAttacResultListener {
    void onUploadResult(boolean success, WKMessageContent content);
}
