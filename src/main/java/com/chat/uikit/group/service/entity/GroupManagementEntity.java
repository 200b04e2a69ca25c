/*
 * Plain holder of a group's management settings and counts, with public fields and no logic;
 * switch-like settings are ints and keywords are one string.
 */
package com.chat.uikit.group.service.entity;

public class GroupManagementEntity {
    public long permissions;
    public long notice_version;
    public int mute_mode;
    public int slow_mode_seconds;
    public int repeat_block_seconds;
    public int block_links;
    public int block_media;
    public int qrcode_expire_seconds;
    public int qrcode_max_uses;
    public String blocked_keywords;
    public int role;
    public int muted_count;
    public int blacklist_count;
    public int robot_count;
}
