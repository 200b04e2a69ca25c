package com.chat.base.net.entity;

/**
 * The server's answer to an upload URL request: where the file's bytes are to be posted.
 */
public class UploadFileUrl {
    public String url;
}
