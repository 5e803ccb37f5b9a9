/*
 * Keeps one MQTT connection that receives order-status and dispatch-status pushes for the stored
 * user token and passes them into the app. initClient reads the token, credentials and broker host
 * from preferences once and builds the client, topics and connect options. connect clears
 * manuallyClosed and calls reconnect, whose asynchronous result goes to connectListener, which
 * subscribes to both topics on success. Lost connections and failed attempts lead back into
 * reconnect, which waits 10 seconds while no network is active; disconnect sets manuallyClosed so
 * those paths stop, and once the broker confirms, it closes the client and clears the shared
 * instance.
 */
package com.priratix.ganzhixingclient.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.priratix.ganzhixingclient.MyApplication;
import com.priratix.ganzhixingclient.activity.CallingCarActivity;
import com.priratix.ganzhixingclient.geo.DeviceInfo;
import com.priratix.ganzhixingclient.geo.PrefsManager;

import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.io.UnsupportedEncodingException;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.json.JSONObject;

/**
 * MQTT管理器（单例），用于管理MQTT推送服务
 */
public class MqttManager {
    /**
     * Shared instance; cleared after a successful disconnect, so the next getInstance builds a new
     * client from the current preferences.
     */
    private static volatile MqttManager instance;
    private org.eclipse.paho.client.mqttv3.IMqttActionListener subscribeListener = new org.eclipse.paho.client.mqttv3.IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken token) {
            Log.d("MQTTManager", "subscribe onSuccess: ");
        }

        @Override
        public void onFailure(IMqttToken token, Throwable exception) {
            Log.d("MQTTManager", "subscribe onFailure: ", exception);
        }
    };
    /**
     * Topic names contain the token, so they are fixed when the client is built.
     */
    private String dispatchTopic;
    private String orderTopic;
    private String[] topics;
    private org.eclipse.paho.client.mqttv3.IMqttActionListener connectListener = new org.eclipse.paho.client.mqttv3.IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken token) {
            Log.i("MQTTManager", "MQTT连接成功");
            // A logout may have closed the connection before this report arrived: no subscribe then.
            if (!manuallyClosed) {
                subscribe();
            }
        }

        @Override
        public void onFailure(IMqttToken token, Throwable exception) {
            Log.e("MQTTManager", "MQTT连接失败", exception);
            // A failed attempt retries at once while a network is up, and otherwise through the
            // 10-second delayed retry in isNetworkAvailable.
            if (!manuallyClosed) {
                reconnect();
            }
        }
    };
    private MqttAndroidClient client;
    private MqttConnectOptions connectOptions;
    private Context context;
    /**
     * Set by disconnect and cleared by connect; the connect-result and reconnect paths check it so
     * a deliberate close is not undone.
     */
    private boolean manuallyClosed;
    private MqttCallback mqttCallback = new MqttCallbackExtended() {
        @Override
        public void deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken delivery) {
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) throws UnsupportedEncodingException {
            // Payloads are decoded as GBK, both for the log line and for handleMessage.
            Log.i("MQTTManager", "收到MQTT消息： " + DeviceInfo.describe() + ":" + topic + ":" + new String(message.getPayload(), "GBK"));
            String payload = new String(message.getPayload(), "GBK");
            handleMessage(topic, payload);
        }

        @Override
        public void connectionLost(Throwable cause) {
            Log.e("MQTTManager", "MQTT连接断开", cause);
            // Every lost connection goes to reconnect, which decides whether to try again.
            reconnect();
        }

        @Override
        public void connectComplete(boolean isReconnect, String serverURI) {
            Log.d("MQTTManager", "MQTT连接成功：是否重连 -> " + isReconnect);
        }
    };


    private MqttManager(Context context) {
        new org.eclipse.paho.client.mqttv3.IMqttActionListener() {
            @Override
            public void onSuccess(IMqttToken token) {
                Log.d("MQTTManager", "unsubscribe onSuccess: ");
            }

            @Override
            public void onFailure(IMqttToken token, Throwable exception) {
                Log.d("MQTTManager", "unsubscribe onFailure: ", exception);
            }
        };
        // Keeps the context for the client and for network checks, then builds the client and
        // options from preferences.
        this.context = context;
        initClient();
    }

    /**
     * Returns the shared instance, creating it with the given context when there is none; while an
     * instance exists, the context passed to later calls is ignored.
     */
    public static MqttManager getInstance(Context context) {
        if (instance == null) {
            instance = new MqttManager(context);
            synchronized (Object.class) {
                if (instance != null) {
                    return instance;
                }
            }
        }
        return instance;
    }

    private void reconnect() {
        // After disconnect() the service still reports the connection lost: no reconnect then.
        if (manuallyClosed || (client.isConnected()) || (!isNetworkAvailable())) {
            return;
        }
        // connect is asynchronous; its outcome arrives in connectListener, which subscribes or
        // retries.
        try {
            client.connect(this.connectOptions, null, this.connectListener);
        } catch (MqttException mqttException) {
            mqttException.printStackTrace();
        }
    }

    private void initClient() {

        // Each value falls back to a built-in default when the preference is missing.
        String token = PrefsManager.getDefaultPrefs().getString("token", "");
        String clientId = PrefsManager.getDefaultPrefs().getString("clientid", "911");
        String passwd = PrefsManager.getDefaultPrefs().getString("passwd", "YOUR_MQTT_PASSWORD");

        // Example: token abc gives htyc/platform/abc/order/status and
        // htyc/platform/abc/order/dispatch/status.
        orderTopic = "htyc/platform/" + token + "/order/status";
        dispatchTopic = "htyc/platform/" + token + "/order/dispatch/status";

        String host = PrefsManager.getDefaultPrefs().getString("socketIP", "203.0.113.10");
        // Plain TCP to port 1883 on the host from preferences, identified by the stored client id.
        client = new MqttAndroidClient(context, "tcp://" + host + ":1883", clientId);
        client.setCallback(mqttCallback);

        // 创建MQTT连接配置
        connectOptions = new MqttConnectOptions();
        connectOptions.setCleanSession(true); // 设置每次都是以新的状态连接（不从上次连接时的状态开始）
        connectOptions.setConnectionTimeout(10); // 设置连接超时时间
        // 设置心跳间隔
        connectOptions.setKeepAliveInterval(60);
        connectOptions.setUserName(clientId); // 设置用户名
        connectOptions.setPassword(passwd.toCharArray()); // 设置密码

        // The will message carries the token as JSON; the broker publishes it at QoS 2, not
        // retained, if this client drops without a clean disconnect.
        String lastWillMessage = "{\"token\":" + "\"" + token + "\"}";
        try {
            connectOptions.setWill("htyc/passenger/lastwill", lastWillMessage.getBytes(), 2, false);
        } catch (Exception e) {
            // An error in setting up the will is passed to connectListener.onFailure, which calls
            // reconnect unless the manager was closed by hand.
            connectListener.onFailure(null, e);
        }

    }

    private boolean isNetworkAvailable() {
        // 检查网络是否可用，不可用时10秒后重试连接
        NetworkInfo info = ((ConnectivityManager) this.context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Counts a network only when one is active and reports itself available.
        if ((info != null) && (info.isAvailable())) {
            Log.i("MQTTManager", "当前网络名称：" + info.getTypeName());
            return true;
        }
        Log.i("MQTTManager", "没有可用网络");
        // The delayed retry goes back through reconnect, so it repeats every 10 seconds until a
        // network appears, the client connects or the manager is closed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reconnect();
            }
        }, 10000L);
        return false;
    }


    /**
     * Clears manuallyClosed before reconnecting, so a client closed earlier can connect again;
     * reconnect does nothing when it is already connected.
     */
    public void connect() {
        manuallyClosed = false;
        reconnect();
    }

    public void handleMessage(String topic, String payload) {
        JSONObject json;
        // Order updates start PushService only for status 1, 2, 4, 5 or 13; a missing status reads
        // as 0 and is ignored.
        if (topic.equals(orderTopic)) {
            try {
                json = new JSONObject(payload);
                int status = json.optInt("status");
                String orderid = json.optString("ordernumber");
                switch (status) {
                    case 1:
                    case 2:
                    case 4:
                    case 5:
                    case 13:
                        PushService.start(MyApplication.getAppContext(), orderid);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (topic.equals(dispatchTopic)) {
            try {
                json = new JSONObject(payload);
                // getInt and getString throw when a field is missing, so an incomplete dispatch
                // payload is logged and nothing is broadcast.
                int notified = json.getInt("notified");
                String orderid = json.getString("ordernumber");
                CallingCarActivity.broadcastDispatch(MyApplication.getAppContext(), orderid, notified);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * manuallyClosed is set even when not connected, which stops pending reconnects; the client
     * and instance are released only after the broker confirms the disconnect.
     */
    public void disconnect() {
        manuallyClosed = true;
        // 关闭客户端
        if ((client == null) || (!client.isConnected())) {
            return;
        }
        try {
            client.disconnect(null, new org.eclipse.paho.client.mqttv3.IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken token) {
                    client.unregisterResources();
                    client.close();
                    instance = null;
                }

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                }
            });
        } catch (MqttException mqttException) {
            mqttException.printStackTrace();
        }
    }

    public void subscribe() {
        try {
            topics = new String[]{orderTopic, dispatchTopic};
            // Both topics use QoS 2, the same level as the will message.
            int[] qos = {2, 2};
            this.client.subscribe(topics, qos, null, this.subscribeListener);
        } catch (MqttException mqttException) {
            mqttException.printStackTrace();
        }
    }
}
