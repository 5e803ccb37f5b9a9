/*
 * Background Android service with two jobs. For its whole lifetime it tracks location: onCreate
 * registers with LocationHelper, and onReceiveLocation stores usable fixes in the static
 * lastLocation and forwards them to the static callback. For each start intent carrying an order
 * number, it runs start → onStartCommand → queryOrder → parseOrder → parse → handleOrderState,
 * which fetches the order over SOAP and then speaks, notifies or opens a screen. Failed requests
 * are retried by recursion in queryOrder.
 */
package com.priratix.ganzhixingclient.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import rx.functions.Action1;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.priratix.ganzhixingclient.MyApplication;
import com.priratix.ganzhixingclient.activity.CallingCarActivity;
import com.priratix.ganzhixingclient.activity.ScheduleStateActivity;
import com.priratix.ganzhixingclient.geo.NotificationHelper;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.SoapClient;
import com.priratix.ganzhixingclient.geo.TtsHelper;
import com.priratix.ganzhixingclient.model.Trip;
import com.priratix.ganzhixingclient.model.Venue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 订单推送和定位的后台服务。
 */
public class PushService extends Service implements BDLocationListener {

    /**
     * Static, so setCallback replaces any earlier listener and the value outlives any one service
     * instance; null means fixes are only stored.
     */
    private static LocationCallback callback;
    /**
     * Stays null until the first fix that has a non-empty city.
     */
    public static BDLocation lastLocation;
    private LocationHelper locationHelper;

    /**
     * Starting an already running service just delivers another intent to onStartCommand. A
     * missing or empty order number still starts the service, so location tracking begins, but no
     * order is queried.
     */
    public static void start(Context context, String orderNumber) {
        Intent intent = new Intent(context, PushService.class);
        intent.putExtra("orderNumber", orderNumber);
        context.startService(intent);
    }

    /**
     * A code of 0 means data holds a JSON array string for parse. Any other code only logs desc. A
     * missing key throws, and the catch swallows it, so nothing is announced.
     */
    private void parseOrder(JSONObject response, String orderNumber) {
        try {
            int code = response.getInt("code");
            if (code == 0) {
                String data = response.getString("data");
                parse(data, orderNumber);
            } else {
                String desc = response.getString("desc");
                Log.i("PushService", desc);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parse(String data, String orderNumber) {
        try {
            // Only the first array element is read. An empty array throws and is swallowed by the
            // catch below. The opt getters fall back to defaults for missing keys: empty string,
            // NaN for doubles, 0 for ints.
            JSONArray arr = new JSONArray(data);
            JSONObject order = arr.getJSONObject(0);
            Trip trip = new Trip();
            trip.setOrderNumber(orderNumber);
            trip.setReceivableMoney(order.optString("receivableMoney"));
            trip.setActualMoney(order.optString("actualMoney"));
            trip.setOrderGrade(order.optDouble("orderGrade"));
            trip.setContent(order.optString("content"));
            trip.setState(order.optInt("state"));
            trip.setStartLongitude(order.optDouble("startLong"));
            trip.setStartLatitude(order.optDouble("startLat"));
            trip.setEndLongitude(order.optDouble("endLong"));
            trip.setEndLatitude(order.optDouble("endLat"));
            // bookTime is set only when the key is present, so otherwise the Trip keeps its own
            // default.
            if (order.has("bookTime")) {
                trip.setBookTime(order.optString("bookTime"));
            }

            Venue venue = new Venue();
            venue.setDriverName(order.optString("driverName"));
            venue.setHeadUrl(order.optString("headUrl"));
            venue.setLicensePlate(order.optString("licensePlate"));
            venue.setVehicleModel(order.optString("vehicleModel"));
            venue.setVehicleColor(order.optInt("vehicleColor"));
            venue.setVehicleBrand(order.optString("vehicleBrand"));
            venue.setDriverPhone(order.optString("driverPhone"));
            venue.setDriverGrade(order.optDouble("driverGrade"));
            venue.setOrderCount(order.optInt("orderCount"));
            venue.setDriverLatitude(order.optDouble("driverLat"));
            venue.setDriverLongitude(order.optDouble("driverLong"));
            trip.setPlace(venue);

            handleOrderState(trip);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleOrderState(Trip trip) {
        int state = trip.getState();
        // Only these states are announced to the user
        if (state == 1 || state == 2 || state == 4 || state == 5 || state == 13) {
            String content = "";
            switch (state) {
                case 1:
                    content = trip.getPlace().getDriverName() + "接单了";
                    break;
                case 2:
                    content = trip.getPlace().getDriverName() + "到达约定地点";
                    break;
                case 4:
                    content = "行程开始了";
                    break;
                case 5:
                    content = "行程结束了,请您支付车费";
                    break;
                case 13:
                    content = trip.getPlace().getDriverName() + "接单了";
                    break;
            }

            // The broadcast goes out before speech and UI for every announced state.
            CallingCarActivity.broadcastDispatch(MyApplication.getAppContext(), trip.getOrderNumber(), -1);

            PrefsManager prefs = PrefsManager.getDefaultPrefs();
            // Speech stays on until the "tts" preference is explicitly saved as false.
            if (prefs.getBoolean("tts", true)) {
                TtsHelper.getInstance().speak(content);
            }

            // In the background the user gets a notification; in the foreground the status screen
            // opens directly.
            if (MyApplication.isAppInBackground()) {
                NotificationHelper.showOrderStatus(MyApplication.getAppContext(), trip, content);
            } else {
                ScheduleStateActivity.start(MyApplication.getAppContext(), trip);
            }
        }
    }

    /**
     * retryCount counts attempts, starting at 1. For example, attempt 1 fails → attempt 2 fails →
     * attempt 3 fails, and 3 < 3 is false, so there are at most three requests.
     */
    private void queryOrder(final String orderNumber, final int retryCount) {
        Map<String, Object> params = new HashMap<>();
        PrefsManager prefs = PrefsManager.getDefaultPrefs();
        // An empty token is sent when none has been saved.
        params.put("token", prefs.getString("token", ""));
        params.put("orderNumber", orderNumber);
        SoapClient client = new SoapClient();
        client.request(client.buildInputData("pTraveldetailQuery", "getdata", params), new Action1<JSONObject>() {

            @Override
            public void call(JSONObject response) {
                parseOrder(response, orderNumber);
            }
        }, new Action1<Throwable>() {

            @Override
            public void call(Throwable error) {
                if (retryCount < 3) {
                    queryOrder(orderNumber, retryCount + 1);
                }
            }
        });
    }

    public static void setCallback(LocationCallback callback) {
        PushService.callback = callback;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; clients reach it through start().
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Tracking starts at creation, independent of any order. onDestroy undoes this in reverse:
        // it unregisters before stopping.
        this.locationHelper = LocationHelper.getInstance(getApplicationContext());
        this.locationHelper.registerListener(this);
        this.locationHelper.start();
    }

    @Override
    public void onDestroy() {
        this.locationHelper.unregisterListener(this);
        this.locationHelper.stop();
        super.onDestroy();
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // A fix without a city is dropped entirely: it is neither stored nor forwarded.
        if (location != null && !TextUtils.isEmpty(location.getCity())) {
            lastLocation = location;
            if (callback != null) {
                callback.onLocation(location);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android passes a null intent when it restarts a sticky service after killing it. No
        // order is queried then, and the service does not ask to be restarted again.
        if (intent == null) {
            return START_NOT_STICKY;
        }
        String orderNumber = intent.getStringExtra("orderNumber");
        if (orderNumber != null && orderNumber.length() > 0) {
            queryOrder(orderNumber, 1);
        }
        return START_STICKY;
    }

    public interface LocationCallback {

        void onLocation(BDLocation location);

    }

}
