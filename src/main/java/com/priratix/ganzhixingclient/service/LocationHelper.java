/*
 * Keeps one shared Baidu location client that reports the device position every few seconds and
 * forwards each fix to the server. The first getInstance call builds the client, applies the
 * cached option set and attaches the internal listener. That listener copies each fix into a
 * LocationPacket and wraps it in an AuthPacket with the session field. It encodes the packet with
 * the shared serial counter in LocationClientWrapper, advances that counter and hands the bytes to
 * ClientHolder. Callers may attach extra listeners, and they start or stop the client through
 * start and stop.
 */
package com.priratix.ganzhixingclient.service;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.priratix.ganzhixingclient.netty.ClientHolder;
import com.priratix.ganzhixingclient.netty.LocationClientWrapper;
import com.priratix.ganzhixingclient.protocol.AuthPacket;
import com.priratix.ganzhixingclient.protocol.LocationPacket;

/**
 * Describe:位置服务管理帮助类
 */
public class LocationHelper {
    private LocationClientOption clientOption; // 定位服务配置选项
    private LocationClient locationClient = null;
    /**
     * Created lazily by getInstance; the Context from the first call is the one given to the
     * LocationClient, and later calls ignore their argument.
     */
    private static LocationHelper instance;
    private int session;


    /**
     * 初始化对象
     */
    public static LocationHelper getInstance(Context context) {
        // The outer check skips the lock once the instance exists; the inner check stops a second
        // construction when two threads pass the outer check together.
        if (instance == null) {
            synchronized (LocationHelper.class) {
                if (instance == null) {
                    instance = new LocationHelper(context);
                }
            }
        }
        return instance;
    }

    // 用户不能直接使用无参构造
    private LocationHelper() {
    }

    // 构造器
    private LocationHelper(Context context) {
        // Field initializers run before this body, so locationListener is already assigned when it
        // is registered below even though it is declared further down.
        if (locationClient == null) {
            locationClient = new LocationClient(context);
            locationClient.setLocOption(getLocationOption());
            locationClient.registerLocationListener(locationListener);
        }
    }

    /**
     * 获取定位选项
     */
    public LocationClientOption getLocationOption() {
        // Built once and cached, so every later call returns the same option object.
        if (clientOption == null) {
            clientOption = new LocationClientOption();
            // 高精度定位模式
            clientOption.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            // 百度经纬度坐标系
            clientOption.setCoorType("bd09ll");
            // 设置线程定位请求的频率
            clientOption.setScanSpan(3000);
            // 获取借助地图引擎获取的地址信息
            clientOption.setIsNeedAddress(true);
            // 打开GPS
            clientOption.setOpenGps(true);
            // 获取位置描述信息
            clientOption.setIsNeedLocationDescribe(true);
            // 设置获取定位结果的同时，是否需要Sensor朝向结果
            clientOption.setNeedDeviceDirect(true);
            // 开启定位结果通知
            clientOption.setLocationNotify(true);
            // 忽略结束定位服务进程
            clientOption.setIgnoreKillProcess(true);
            // 设置是否需要位置描述信息
            clientOption.setIsNeedLocationDescribe(true);
            // 设置是否需要POI结果
            clientOption.setIsNeedLocationPoiList(true);
            // 设置是否收集CRASH信息, 默认收集
            clientOption.SetIgnoreCacheException(false);
            // 不允许使用模拟GPS
            clientOption.setEnableSimulateGps(false);
            // 设置定位结果中默认不包含高度
            clientOption.setIsNeedAltitude(false);
            // Wif缓存时间
            clientOption.setWifiCacheTimeOut( 5 * 60 * 1000);
            // 开启位置变化自动通知模式
            clientOption.setOpenAutoNotifyMode(3000, 1, 1);
        }
        return clientOption;
    }

    // 位置信息监听器
    private BDLocationListener locationListener = new BDLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null fix sends nothing and leaves the serial counter unchanged.
            if (location == null) {
                return;
            }

            // 数据封装
            LocationPacket locationPacket = new LocationPacket();
            locationPacket.latitude = location.getLatitude();
            locationPacket.longitude = location.getLongitude();
            // The int casts truncate toward zero, so a speed of 12.9 is sent as 12.
            locationPacket.speed = (int) location.getSpeed();
            locationPacket.altitude = (int) location.getAltitude();
            locationPacket.heading = (int) location.getDirection();
            locationPacket.satellites = location.getSatelliteNumber();
            // Runs only after every field above is set.
            locationPacket.populate();
            AuthPacket authPacket = new AuthPacket();
            authPacket.setup(session, locationPacket);
            // 编码
            byte [] data = authPacket.encode(LocationClientWrapper.serialNumber, false);
            LocationClientWrapper.serialNumber++;
            // 发送到服务段
            ClientHolder.getInstance().send(data);
        }
    };

    /**
     * 注册监听
     */
    public boolean registerListener(BDLocationListener listener) {
        // Returns false only for a null listener; an added listener gets fixes alongside the
        // internal one and does not replace it.
        boolean isSuccess = false;
        if (listener != null) {
            locationClient.registerLocationListener(listener);
            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * 取消位置服务监听
     *
     * @param listener 位置服务监听器
     */
    public void unregisterListener(BDLocationListener listener) {
        if (listener != null) {
            locationClient.unRegisterLocationListener(listener);
        }
    }

    /**
     * 开启定位服务
     */
    public void start() {
        // Starting an already started client is skipped, so repeated calls are no-ops.
        if (locationClient != null && !locationClient.isStarted()) {
            locationClient.start();
        }
    }

    /**
     * 停止定位服务
     */
    public void stop() {
        // Stops only a running client, so calling stop twice is harmless.
        if (locationClient != null && locationClient.isStarted()) {
            locationClient.stop();
        }
    }

}
