/*
 * Plain holder of read, unread and member counts for one notice version.
 */
package com.chat.uikit.group.service.entity;

public class GroupNoticeReceiptEntity {
    public long notice_version;
    public int read_count;
    public int unread_count;
    public int member_count;
}
