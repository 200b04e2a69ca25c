/*
 * Plain holder of a group's member, online, manager, muted, blacklist and robot counts, plus
 * active_7d_count.
 */
package com.chat.uikit.group.service.entity;

public class GroupStatisticsEntity {

    public int member_count;
    public int online_count;
    public int active_7d_count;
    public int manager_count;
    public int muted_count;
    public int blacklist_count;
    public int robot_count;
}
