package com.selnevex.bean;

/**
 * What a log upload is sent with.
 */
public class LogInfoItem {
    public String appName;
    public String subject;
    public String email;
    public String desc;
}
