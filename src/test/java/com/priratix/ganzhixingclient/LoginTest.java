/*
 * Robolectric tests cover the login screen's input checks and wrong-password toast, what a
 * successful login stores and starts, the splash going straight to home on a later start, and the
 * server editor reached from settings. The server test changes the web service port, calls
 * SoapClient.configureEndpoint() so the saved port is applied as at a new start, checks that a
 * login against a closed port shows the network error dialog, then restores the port and logs in.
 * Server replies come back off the main thread, so outcomes are awaited with waitUntil rather than
 * checked at once.
 */
package com.priratix.ganzhixingclient;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.priratix.ganzhixingclient.activity.AboutUsActivity;
import com.priratix.ganzhixingclient.activity.DrawerActivity;
import com.priratix.ganzhixingclient.activity.LoginActivity;
import com.priratix.ganzhixingclient.activity.ModifyServerActivity;
import com.priratix.ganzhixingclient.activity.SettingActivity;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.SoapClient;
import com.priratix.ganzhixingclient.service.PushService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, the way back in, the server setting and the network error dialog. */
public class LoginTest extends AppTest {

    @Test
    public void loginNeedsValidInputAndTheRightPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View button = login.findViewById(R.id.btn_login);
        // The button stays disabled for the ten-digit number and for the five-character password,
        // and becomes enabled only once both fields pass.
        type(login, R.id.til_tel, "1380013800");
        type(login, R.id.til_pwd, PASSWORD);
        assertFalse(button.isEnabled());
        type(login, R.id.til_tel, PHONE);
        type(login, R.id.til_pwd, "12345");
        assertFalse(button.isEnabled());
        // This password passes the input checks but is refused by the server, so a toast appears,
        // the activity stays open and is_login is not set.
        type(login, R.id.til_pwd, "654321");
        assertTrue(button.isEnabled());
        button.performClick();
        waitUntil(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(PrefsManager.getDefaultPrefs().getBoolean("is_login", false));
    }

    @Test
    public void loginStoresTheSessionOpensHomeAndTheNextLaunchGoesStraightThere() {
        DrawerActivity home = loginToHome();
        PrefsManager prefs = PrefsManager.getDefaultPrefs();
        assertTrue(prefs.getBoolean("is_login", false));
        // The number is saved with a leading 0, the password is saved under the phone number as
        // its key, and the token equals the one the test server holds for the account.
        assertEquals("0" + PHONE, prefs.getString("TelNumber", ""));
        assertEquals(PASSWORD, prefs.getString(PHONE, ""));
        assertEquals(server.account(PHONE).optString("token"), prefs.getString("token", ""));
        assertTrue(home.findViewById(R.id.mapView).isShown());
        boolean pushStarted = false;
        // Every started service intent is drained because login may start several; any one naming
        // PushService counts.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            pushStarted |= PushService.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue(pushStarted);

        // With the agreement and first-time flags set and a session stored, the splash skips its
        // dialog and guide and after three seconds opens DrawerActivity, passing the saved
        // backup_data string as the data extra.
        prefs.put("is_agreed", true);
        prefs.put("if_first_time", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DrawerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(prefs.getString("backup_data", ""), intent.getStringExtra("data"));
    }

    @Test
    public void theServerSettingIsUsedAtTheNextStart() {
        PrefsManager.getDefaultPrefs().put("is_agreed", true);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.ll_about_net).performClick();
        AboutUsActivity about = next(settings, AboutUsActivity.class);
        View version = about.findViewById(R.id.textView);
        // Five taps on the version text come before the more option is tapped, which then shows
        // the passcode dialog.
        for (int i = 0; i < 5; i++) {
            version.performClick();
        }
        about.findViewById(R.id.tv_more).performClick();
        android.support.v7.app.AlertDialog passcode = (android.support.v7.app.AlertDialog) latestDialog();
        // A single asterisk is entered as the passcode; the positive click, drained through the
        // main looper, opens ModifyServerActivity.
        findEdit(passcode).setText("*");
        passcode.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ModifyServerActivity editor = next(about, ModifyServerActivity.class);

        // a cleared port is refused, and nothing is saved
        int port = server.getPort();
        // An empty port is refused: wsPort still holds the test server's port.
        type(editor, R.id.til_wp, "");
        editor.findViewById(R.id.btn_modify).performClick();
        assertEquals(port, PrefsManager.getDefaultPrefs().getInt("wsPort", 0));

        // point the app at a port where nothing listens, restart, and the login fails
        type(editor, R.id.til_wp, "1");
        editor.findViewById(R.id.btn_modify).performClick();
        assertEquals(1, PrefsManager.getDefaultPrefs().getInt("wsPort", 0));
        // configureEndpoint() applies the saved port as a new start would; the login screen built
        // next then uses it.
        SoapClient.configureEndpoint();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.til_tel, PHONE);
        type(login, R.id.til_pwd, PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        // Port 1 has no listener, so the request fails; the condition also covers the moment
        // before any dialog exists.
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing() && texts(latestDialog().getWindow().getDecorView()).contains("网络异常,请稍后重试"));

        // back to the stand-in's port: the next start logs in
        type(editor, R.id.til_wp, String.valueOf(port));
        editor.findViewById(R.id.btn_modify).performClick();
        SoapClient.configureEndpoint();
        // The error dialog is closed before retrying; with the original port restored the login
        // succeeds and the activity finishes.
        latestDialog().dismiss();
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(login::isFinishing);
    }

    private static TextView findEdit(android.app.Dialog dialog) {
        return findEditIn(dialog.getWindow().getDecorView());
    }

    /**
     * Depth-first search for the first EditText under the given view, returning null when there is
     * none.
     */
    private static TextView findEditIn(View view) {
        if (view instanceof android.widget.EditText) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                TextView found = findEditIn(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
