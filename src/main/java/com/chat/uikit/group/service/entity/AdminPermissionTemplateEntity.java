/*
 * Plain holder pairing a template key and name with a long permissions value.
 */
package com.chat.uikit.group.service.entity;

public class AdminPermissionTemplateEntity {
    public String key;
    public String name;
    public long permissions;
}
