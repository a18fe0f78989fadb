/*
 * Serializable, so a list of records can travel to LogActivity as an intent extra.
 */
package com.lanlenor.app;

import java.io.Serializable;

/**
 * 一次请求的日志记录
 */
public class RequestRecord implements Serializable {
    public String type;
    public String url;
    public String status;
}
