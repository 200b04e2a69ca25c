package com.chat.login.entity;

/**
 * The session the server hands out on a sign-in.
 */
public class UserInfoEntity {
    public String token;
    public String uid;
    public String name;
}
