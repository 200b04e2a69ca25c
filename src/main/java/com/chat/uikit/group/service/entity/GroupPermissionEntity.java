/*
 * Plain holder that carries a long permissions value next to per-action boolean flags, two int
 * settings and a role, with no logic linking them.
 */
package com.chat.uikit.group.service.entity;

public class GroupPermissionEntity {
    public long permissions;
    public boolean add_member;
    public boolean edit_member_tag;
    public boolean delete_message;
    public boolean pin_message;
    public boolean modify_group_info;
    public int forbidden_add_friend;
    public boolean view_members;
    public int member_list_visibility;
    public boolean manage_member;
    public boolean manage_welcome;
    public boolean manage_finance;
    public int role;
}
