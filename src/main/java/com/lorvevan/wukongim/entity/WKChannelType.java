/*
 * A named constant for the byte channel type of group channels.
 */
package com.lorvevan.wukongim.entity;

public class WKChannelType {
    public static final byte GROUP = 2;
}
