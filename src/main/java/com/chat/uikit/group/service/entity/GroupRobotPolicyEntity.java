/*
 * Plain holder for one robot's policy, with its switch-like settings stored as ints, plus the last
 * active time and last error text.
 */
package com.chat.uikit.group.service.entity;

public class GroupRobotPolicyEntity {
    public String robot_uid;
    public String name;
    public int can_read;
    public int can_send;
    public int can_modify_balance;
    public int speak_when_muted;
    public int in_group;
    public int enabled;
    public String last_active_at;
    public String last_error;
}
