package com.chat.base.entity;

/**
 * The server's app config, as common/appconfig hands it out.
 */
public class AppConfigEntity {
    public int can_modify_api_url;
}
