/*
 * Plain holder pairing a display text with an int key.
 */
package com.chat.uikit.group.service.entity;

public class GroupForbiddenTime {
    public String text;
    public int key;
}
