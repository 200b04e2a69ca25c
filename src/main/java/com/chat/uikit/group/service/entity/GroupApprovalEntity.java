/*
 * Plain holder for an invite record: inviter, the invited uids and names each as one string, a
 * count, a reason and a creation time.
 */
package com.chat.uikit.group.service.entity;

public class GroupApprovalEntity {
    public String invite_no;
    public String inviter_uid;
    public String inviter_name;
    public String uids;
    public String names;
    public int count;
    public String reason;
    public String created_at;
}
