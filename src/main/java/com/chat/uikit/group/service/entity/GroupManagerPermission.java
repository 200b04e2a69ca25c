/*
 * Plain holder for one manager's uid, name, role, long permissions value and remark.
 */
package com.chat.uikit.group.service.entity;

public class GroupManagerPermission {
    public String uid;
    public String name;
    public int role;
    public long permissions;
    public String remark;
}
