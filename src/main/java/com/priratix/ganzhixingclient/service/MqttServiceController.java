/*
 * Static entry points that start or stop MQTT push through the shared MqttManager instance,
 * creating it on first use.
 */
package com.priratix.ganzhixingclient.service;

import android.content.Context;

/** MQTT推送服务控制类
 */
public class MqttServiceController {
    /**
     * 开启MQTT推送
     *
     * @param context
     */
    public static void start(Context context) {
        MqttManager.getInstance(context).connect();
    }
    
    /**
     * 关闭MQTT推送
     *
     * @param context
     */
    public static void stop(Context context) {
        MqttManager.getInstance(context).disconnect();
    }
}
