/*
 * Read from MainActivityTwo's loadMode field; its tests set HTTP to leave the web view chain.
 */
package com.lanlenor.app;

/**
 * 加载模式：WEBVIEW 由 webView 访问打包域名，HTTP 由 OkHttp 获取线路
 */
public enum ModeEnum {
    WEBVIEW,
    HTTP
}
