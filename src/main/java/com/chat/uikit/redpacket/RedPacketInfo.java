/*
 * Empty abstract type with no members.
 */
package com.chat.uikit.redpacket;

public abstract class RedPacketInfo {
}
