package com.switfpass.pay;

/**
 * Stand-in for the SwiftPass payment SDK's constants (com.switfpass.pay.MainApplication); the SDK
 * is not served. Only the WeChat app trade type is used.
 */
public class MainApplication {

    public static final String WX_APP_TYPE = "pay.weixin.app";
}
