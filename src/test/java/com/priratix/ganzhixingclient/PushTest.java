package com.priratix.ganzhixingclient;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.priratix.ganzhixingclient.activity.CallingCarActivity;
import com.priratix.ganzhixingclient.activity.DrawerActivity;
import com.priratix.ganzhixingclient.activity.ScheduleStateActivity;
import com.priratix.ganzhixingclient.activity.SettingActivity;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.SoapClient;
import com.priratix.ganzhixingclient.model.Trip;
import com.priratix.ganzhixingclient.service.PushService;

import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {
    /**
     * A single controller is kept so that later starts reach the same service instance instead of
     * creating a new one.
     */
    private ServiceController<PushService> push;

    /** Plays Android: each PushService start the app asks for reaches one running PushService. */
    private void runServices() {
        // All pending start intents are drained; any that do not name PushService are dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (PushService.class.getName().equals(i.getComponent().getClassName())) {
                // The first start builds and creates the service; later starts only swap in the
                // new intent before startCommand (flags 0, start id 0) is called.
                push = push == null ? Robolectric.buildService(PushService.class, i).create() : push.withIntent(i);
                push.startCommand(0, 0);
            }
        }
    }

    /**
     * Because pending starts are run on every poll, a condition that depends on work the service
     * does on start can become true while this waits.
     */
    private void waitFor(BooleanSupplier condition) {
        waitUntil(() -> {
            runServices();
            return condition.getAsBoolean();
        });
    }

    /** What TtsHelper spoke, once the engine (played here) has come up. */
    static List<String> spoken() {
        // If no engine has been created yet, nothing was spoken and the list is empty.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        if (tts == null) {
            return Collections.emptyList();
        }
        // While no language is set on the engine, the init listener is told SUCCESS; this can
        // repeat on later polls until a language is set.
        if (shadowOf(tts).getCurrentLanguage() == null) {
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        return shadowOf(tts).getSpokenTextList();
    }

    /** Calls a car the way the home screen's call button does (that form is the home issue's). */
    private CallingCarActivity callCar(DrawerActivity home) {
        // The order runs between two points in Beijing at price "20.00" and level 5; the token
        // comes from prefs, so it belongs to the logged-in account.
        Map<String, Object> p = new HashMap<>();
        p.put("token", PrefsManager.getDefaultPrefs().getString("token", ""));
        p.put("depCity", "北京市");
        p.put("depLat", 39.9087);
        p.put("depLong", 116.3975);
        p.put("desCity", "北京市");
        p.put("desLat", 39.9289);
        p.put("desLong", 116.3883);
        p.put("price", "20.00");
        p.put("callVehicleLevel", 5);
        CallingCarActivity.start(home, new SoapClient().buildInputData("placeOrder", "setdata", p).toString());
        CallingCarActivity calling = next(home, CallingCarActivity.class);
        // The cancel row becomes visible once the order is placed.
        waitFor(() -> calling.findViewById(R.id.ll_cancel).getVisibility() == View.VISIBLE);
        return calling;
    }

    /** The driver side reports n notified drivers until the calling screen, once subscribed, shows it. */
    private void dispatched(CallingCarActivity calling, int n) {
        TextView notified = calling.findViewById(R.id.tv_notify);
        // A one-element array lets the lambda advance the counter. Dispatch is sent on polls 0,
        // 20, 40 and so on, so it keeps being resent until the screen shows the count.
        int[] round = {0};
        waitFor(() -> {
            if (round[0]++ % 20 == 0) {
                server.dispatch(server.lastOrderNumber(), n);
            }
            // Prefixing "" turns n into text, so for 3 the label must end with "3".
            return notified.getText().toString().endsWith("" + n);
        });
    }

    /** Lets the app run for a while. */
    private void pause(long millis) {
        // The pause runs through waitFor, so service starts keep being delivered while time
        // passes.
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    private String driverName(String orderNumber) throws Exception {
        JSONObject p = new JSONObject().put("token", PrefsManager.getDefaultPrefs().getString("token", "")).put("orderNumber", orderNumber);
        return new JSONArray(server.handle("pTraveldetailQuery", p).getString("data")).getJSONObject(0).getString("driverName");
    }

    private static Trip openedTrip(Intent intent) {
        assertEquals(ScheduleStateActivity.class.getName(), intent.getComponent().getClassName());
        // The trip travels as a Serializable under "schedule_detail_info" inside the bundle extra
        // named "bundle".
        return (Trip) intent.getBundleExtra("bundle").getSerializable("schedule_detail_info");
    }

    @Test
    public void dispatchCountAndAcceptedOrderInTheForeground() throws Exception {
        CallingCarActivity calling = callCar(loginToHome());
        dispatched(calling, 3);
        // With three drivers notified, the tip "通知了3位司机" must be spoken.
        waitUntil(() -> spoken().contains("通知了3位司机"));

        String no = server.lastOrderNumber();
        server.accept(no);
        waitFor(calling::isFinishing);
        String driver = driverName(no);
        waitFor(() -> spoken().contains(driver + "接单了"));
        // The screen started after acceptance must be the trip screen for this order and driver.
        Trip trip = openedTrip(shadowOf(app).getNextStartedActivity());
        assertEquals(no, trip.getOrderNumber());
        assertEquals(driver, trip.getPlace().getDriverName());
    }

    @Test
    public void inTheBackgroundTheStateIsNotifiedAndItsTripOpensOnReturn() throws Exception {
        CallingCarActivity calling = callCar(loginToHome());
        dispatched(calling, 3);
        // The user leaves the app: no screen stays started (Robolectric keeps this count across tests).
        Field started = MyApplication.class.getDeclaredField("startedActivityCount");
        started.setAccessible(true);
        // Passing null to set works because the field is static; a count of zero makes the app
        // behave as if it were in the background.
        started.set(null, 0);
        // Turning off the "tts" pref is what the later check that nothing was spoken relies on.
        PrefsManager.getDefaultPrefs().put("tts", false);
        String no = server.lastOrderNumber();
        server.accept(no);
        waitFor(calling::isFinishing);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is expected; its text names the accepting driver.
        waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(driverName(no) + "接单了", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse("sound tips are off", spoken().toString().contains("接单了"));
        // In the background, no screen is started for the accepted order.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Tapping the notification brings the app back, which opens the kept trip.
        Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        Intent opened;
        // Any other screens started on the way are skipped until the trip screen shows up.
        do {
            opened = shadowOf(app).getNextStartedActivity();
        } while (!ScheduleStateActivity.class.getName().equals(opened.getComponent().getClassName()));
        assertEquals(no, openedTrip(opened).getOrderNumber());
    }

    @Test
    public void backgroundFixesReachTheHomeScreen() {
        // The static fix is cleared so that a value left by an earlier test cannot satisfy the
        // wait below.
        PushService.lastLocation = null;
        DrawerActivity home = loginToHome();
        runServices();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9087);
        fix.setLongitude(116.3975);
        fix.setTime(System.currentTimeMillis());
        // The service must turn this GPS fix into a location with a city, and the home map must
        // show the same longitude within 1e-9.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitFor(() -> PushService.lastLocation != null);
        assertEquals("北京市", PushService.lastLocation.getCity());
        MyLocationData shown = ((MapView) home.findViewById(R.id.mapView)).getMap().getLocationData();
        assertEquals(PushService.lastLocation.getLongitude(), shown.longitude, 1e-9);
    }

    @Test
    public void logoutStopsThePushes() throws Exception {
        DrawerActivity home = loginToHome();
        CallingCarActivity calling = callCar(home);
        dispatched(calling, 3);
        ((NavigationView) home.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_setting, 0);
        next(home, SettingActivity.class).findViewById(R.id.btn_logout).performClick();
        // The pauses before and after the accept give the service time to act; after logout,
        // neither the calling screen nor the voice may react.
        pause(1500);
        server.accept(server.lastOrderNumber());
        pause(1500);
        assertFalse(calling.isFinishing());
        assertFalse(spoken().toString().contains("接单了"));
    }

    @Test
    public void logoutBeforeTheConnectionIsReportedSubscribesNothing() throws Exception {
        loginToHome();
        // the MQTT service connects meanwhile; its report still waits on the main looper
        Thread.sleep(1000);
        // Logout runs before the queued connection report is handled. The pause then lets that
        // report run; no assertion follows, so the test fails only if something throws.
        MyApplication.onLogout();
        pause(1500);
    }

    @Test
    public void withoutNetworkTheConnectionIsRetriedEveryTenSeconds() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // The order is placed with no active network, then the network is restored and the main
        // looper is moved on by ten seconds, so a timed retry can connect before dispatch is
        // checked.
        shadowOf(cm).setActiveNetworkInfo(null);
        CallingCarActivity calling = callCar(loginToHome());
        shadowOf(cm).setActiveNetworkInfo(network);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        dispatched(calling, 3);
    }

    @Test
    public void aLostConnectionIsMadeAgain() throws Exception {
        CallingCarActivity calling = callCar(loginToHome());
        dispatched(calling, 3);
        // A second client under the app's id takes over its session, so the broker drops the app.
        MqttClient other = new MqttClient("tcp://127.0.0.1:1883", PrefsManager.getDefaultPrefs().getString("clientid", ""), new MemoryPersistence());
        other.connect();
        // The second client disconnects without waiting (0 ms quiesce, 500 ms timeout). Seeing the
        // count change to 4 shows the app reconnected and subscribed again.
        other.disconnectForcibly(0, 500);
        other.close();
        dispatched(calling, 4);
    }

    @Test
    public void orderQueryFailingInTransportIsSentThreeTimes() throws Exception {
        AtomicInteger tries = new AtomicInteger();
        // Port 0 lets the system pick a free port. Every request is counted and answered 503 with
        // no body (length -1).
        HttpServer down = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        down.createContext("/", exchange -> {
            tries.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        down.start();
        // The port is stored before configureEndpoint is called, so the SOAP client is set up for
        // this failing server.
        PrefsManager.getDefaultPrefs().put("wsPort", down.getAddress().getPort());
        SoapClient.configureEndpoint();
        // The order number is only a key for the query here.
        PushService.start(app, "20260101000000001");
        waitFor(() -> tries.get() >= 3);
        // The extra second gives a fourth try time to arrive, and the assertion demands exactly
        // three.
        pause(1000);
        down.stop(0);
        assertEquals(3, tries.get());
    }
}
