/*
 * Robolectric tests walk the app's start-up: the application installing a crash handler that
 * writes a dated log and passes the crash on, the splash showing the agreement dialog, that
 * dialog's link and disagree paths, the permission request after agreeing, and the timed move to
 * the guide or to login. Each test builds MainActivity through launch() and reads the dialog
 * through agreement(), which takes the most recent dialog, so it is only meaningful after
 * launch(). Posted work runs only when a test drives the main looper with idle() or idleFor(),
 * which is how the splash delay is measured.
 */
package com.priratix.ganzhixingclient;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.priratix.ganzhixingclient.activity.GuideActivity;
import com.priratix.ganzhixingclient.activity.LoginActivity;
import com.priratix.ganzhixingclient.activity.PermissionsActivity;
import com.priratix.ganzhixingclient.geo.DeviceInfo;
import com.priratix.ganzhixingclient.geo.PrefsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The way in: application set-up, splash, agreement, permission gate, guide. */
public class LaunchTest extends AppTest {

    /**
     * setup() runs the full create, start and resume cycle, so the splash has shown its dialog
     * before a test looks for it.
     */
    private static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Casts whatever dialog was shown last to the support AlertDialog, so it must be called while
     * the agreement is still the newest dialog.
     */
    private static AlertDialog agreement() {
        return (AlertDialog) latestDialog();
    }

    @Test
    public void applicationSetsItselfUpAndTheSplashAsksForTheAgreement() throws Exception {
        assertTrue(Fresco.hasBeenInitialized());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A one-slot array lets the lambda record the crash, since a lambda can only capture
        // effectively final locals.
        Throwable[] handedOn = {null};
        // Installed before app.onCreate() so the check below can see that a crash reaches whatever
        // handler was in place before the application set itself up.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn[0] = ex); // the system's handler
        app.onCreate();
        IllegalStateException crash = new IllegalStateException("boom");
        // Calls the handler that onCreate() installed directly, without a real crashing thread, so
        // the test keeps running afterwards.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        // The log is named by the current date under a gzxPassenger folder on external storage,
        // which was marked mounted above.
        File log = new File(Environment.getExternalStorageDirectory(), "gzxPassenger/" + DeviceInfo.getCurrentDate() + ".log");
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("boom"));
        assertEquals(crash, handedOn[0]);

        launch();
        assertTrue(agreement().isShowing());
        assertTrue(texts(agreement().getWindow().getDecorView()).contains(app.getString(R.string.service_agreement_and_privacy_policy)));
    }

    @Test
    public void agreementLinkOpensAndDisagreeingCloses() {
        MainActivity main = launch().get();
        TextView content = findSpanned(agreement().getWindow().getDecorView());
        Spanned text = (Spanned) content.getText();
        // Fires the first clickable span's handler directly, as a tap on the link would, passing
        // the content view as the clicked widget.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(content);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertTrue(web.getDataString().endsWith("/agreement.html"));

        agreement().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The button's click handling is posted to the main looper, so the looper is drained
        // before checking that the activity is finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
        // Disagreeing leaves is_agreed false, so a later launch shows the agreement again.
        assertFalse(PrefsManager.getDefaultPrefs().getBoolean("is_agreed", false));
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text carries a
     * ClickableSpan; returns null when there is none.
     */
    private static TextView findSpanned(View view) {
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned
                && ((Spanned) ((TextView) view).getText()).getSpans(0, 1000, ClickableSpan.class).length > 0) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findSpanned(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void refusedPermissionsCloseTheSplash() {
        MainActivity main = launch().get();
        agreement().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PrefsManager.getDefaultPrefs().getBoolean("is_agreed", false));
        // Agreeing starts PermissionsActivity for a result; feeding back result code 1 with no
        // data makes the splash finish.
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());
        shadowOf(main).receiveResult(ask, 1, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void firstLaunchShowsTheGuideOnceThenLogin() {
        // Permissions are granted up front so that, after agreeing, the splash goes on to its
        // timed hand-off instead of asking for them.
        grantBasicPermissions();
        MainActivity main = launch().get();
        agreement().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Nothing has started at 2900 ms and the guide has at 3100 ms, so the splash delay falls
        // between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(main).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        next(main, GuideActivity.class);

        // the next launch skips the agreement and the guide
        int dialogs = ShadowDialog.getShownDialogs().size();
        // Equal dialog counts before and after this launch show that no new agreement dialog
        // appeared.
        Activity again = launch().get();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // Three seconds covers the splash delay measured above; this time the splash opens
        // LoginActivity and finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        next(again, LoginActivity.class);
        assertTrue(again.isFinishing());
    }
}
