package com.priratix.ganzhixingclient;

import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's launch (start.sh), not a test: the server stand-in and the settings come
 * from AppTest; the launcher activity starts through MyApplication and its screen is printed.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("== " + main.getClass().getSimpleName() + " (server stand-in at 127.0.0.1:" + server.getPort() + ")");
        System.out.print(texts(main));
        Dialog dialog = latestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== dialog");
            System.out.print(texts(dialog.getWindow().getDecorView()));
        }
    }
}
