package com.chat.base.entity;

import java.util.List;

/**
 * One page of a message search, newest first.
 */
public class GlobalSearch {
    public List<GlobalMessage> messages;
}
