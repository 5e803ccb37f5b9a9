/*
 * Base for the Robolectric tests. Before each test it clears cached singletons, wires Paho's
 * MqttService for binding, starts a StubServer and points the app's prefs and SOAP endpoint at it.
 * After each test it unregisters every local broadcast receiver and stops the server. Subclasses
 * drive screens with type, next and loginToHome, and keep in step with the app's background
 * threads through waitUntil, which idles the main looper while polling a condition. texts flattens
 * the visible text of a view tree for dialog checks.
 */
package com.priratix.ganzhixingclient;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.support.design.widget.TextInputLayout;
import android.support.v4.content.LocalBroadcastManager;

import com.priratix.ganzhixingclient.activity.BaseActivity;
import com.priratix.ganzhixingclient.activity.DrawerActivity;
import com.priratix.ganzhixingclient.activity.LoginActivity;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.SoapClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh server stand-in on 127.0.0.1, with the app's settings pointing
 * at it, and gives the helpers that wait for the app's background work.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /** The seed passenger of stubs/server/seed.json. */
    protected static final String PHONE = "13800138000";
    /**
     * The seed passenger's password, which loginToHome types.
     */
    protected static final String PASSWORD = "123456";
    /**
     * Created anew for each test, so data changed by one test never reaches the next.
     */
    protected StubServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // These singletons outlive a test within one JVM; nulling their instance fields makes each
        // test build them against its own server. A class without that field is skipped, but a
        // missing class throws.
        for (String singleton : new String[]{"geo.TtsHelper", "service.LocationHelper", "service.MqttManager", "db.MessageDao", "netty.ClientHolder"}) {
            clearStatic("com.priratix.ganzhixingclient." + singleton, "instance");
        }
        // Robolectric binds no service by itself: hand Paho's client its real MQTT service.
        MqttService mqttService = Robolectric.buildService(MqttService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class), mqttService.onBind(new Intent()));
        server = new StubServer();
        // getPort below reads the port actually in use, and that is what the prefs receive.
        server.start(0);
        PrefsManager prefs = PrefsManager.getDefaultPrefs();
        prefs.put("wsIP", "127.0.0.1");
        prefs.put("wsPort", server.getPort());
        prefs.put("socketIP", "127.0.0.1");
        // Called only after the prefs are written, so it sees this test's address and port.
        SoapClient.configureEndpoint();
    }

    @After
    public void stopServer() throws Exception {
        // no receiver of this test (an MQTT client's late callbacks) may get the next test's broadcasts
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // LocalBroadcastManager has no call that removes every receiver, so its private mReceivers
        // map is read by reflection. The keys are copied first because unregistering changes the
        // map during iteration.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        for (Object receiver : new ArrayList<>(((Map<?, ?>) receivers.get(broadcasts)).keySet())) {
            broadcasts.unregisterReceiver((BroadcastReceiver) receiver);
        }
        // server is null if startServer failed before creating it.
        if (server != null) {
            server.stop();
        }
    }

    private static void clearStatic(String className, String field) throws Exception {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (NoSuchFieldException ignored) {
        }
    }

    protected void grantBasicPermissions() {
        shadowOf(app).grantPermissions(BaseActivity.basicPermissions);
    }

    /** Runs the main looper, and waits for background replies, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) {
        // Gives the condition ten seconds of wall-clock time; the 10 ms sleep lets background
        // threads and the server make progress between idles.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idling first runs callbacks already posted to the main thread, so a reply delivered
            // there counts before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which also ends the loop.
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** The activity that `from` started last, checked to be of class `type`, created and resumed. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails with both class names if the screen started something else; if nothing was
        // started, the null intent throws instead.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building with the started intent hands its extras to the new activity.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static void type(Activity activity, int textInputLayout, String text) {
        ((TextInputLayout) activity.findViewById(textInputLayout)).getEditText().setText(text);
    }

    /** Logs the seed passenger in through the login screen and returns the home screen it opens. */
    protected DrawerActivity loginToHome() {
        // The home screen opens with BaseActivity's basic permissions already granted.
        grantBasicPermissions();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.til_tel, PHONE);
        type(login, R.id.til_pwd, PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        // The login screen finishing is the sign that the server accepted the login and the home
        // screen was started.
        waitUntil(login::isFinishing);
        return next(login, DrawerActivity.class);
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The texts a person sees in a view tree, one per line. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden view is skipped together with all its children, so GONE or INVISIBLE parts of a
        // dialog never match.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    protected static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
