/*
 * Plain holder for one audit row: id, operator, action, target uids, detail and creation time.
 */
package com.chat.uikit.group.service.entity;

public class GroupAuditEntity {
    public long id;
    public String operator_uid;
    public String operator_name;
    public String action;
    public String target_uids;
    public String detail;
    public String created_at;
}
