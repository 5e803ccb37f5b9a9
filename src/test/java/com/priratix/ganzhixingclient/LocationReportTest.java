/*
 * A single Robolectric test runs a local LocationReceiver on a free port, saves that port as the
 * app's socket setting, logs in, creates PushService, feeds a simulated GPS fix through the
 * LocationManager shadow and checks the report that arrives over the socket. It then stops that
 * receiver, starts another on the same port and advances the main looper in three-second steps
 * until a new report arrives, showing that reporting recovers on a new connection. The nested
 * try/finally blocks stop both receivers even when an assertion fails.
 */
package com.priratix.ganzhixingclient;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.netty.LocationClientWrapper;
import com.priratix.ganzhixingclient.service.PushService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import server.LocationReceiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class LocationReportTest extends AppTest {

    /**
     * Builds a GPS fix with speed 10 m/s, altitude 50, bearing 90 and 7 satellites in its extras,
     * stamped with the current time.
     */
    private static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setSpeed(10);
        fix.setAltitude(50);
        fix.setBearing(90);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 7);
        fix.setExtras(extras);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    @Test
    public void eachFixIsReportedOverTheSocket() throws Exception {
        LocationReceiver receiver = new LocationReceiver();
        // Port 0 lets the system pick a free port, which is read back with getPort() and saved as
        // socketPort before login.
        receiver.start(0);
        PrefsManager.getDefaultPrefs().put("socketPort", receiver.getPort());
        try {
            loginToHome();
            // Android starts the PushService that login asked for.
            Robolectric.buildService(PushService.class).create();
            LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
            // The counter is read before the fix: the report must carry this value and the counter
            // must then have stepped by exactly one.
            int serial = LocationClientWrapper.serialNumber;
            shadowOf(manager).simulateLocation(fix(39.9087, 116.3975));
            // Reports arrive on another thread, so the test polls instead of checking at once.
            waitUntil(() -> receiver.reports().size() == 1);

            LocationReceiver.Report last = receiver.reports().get(0);
            assertEquals("0" + PHONE, last.deviceId);
            assertEquals(serial, last.serial);
            assertEquals(serial + 1, LocationClientWrapper.serialNumber);
            assertEquals(PushService.lastLocation.getLatitude(), last.latitude, 1e-6);
            assertEquals(PushService.lastLocation.getLongitude(), last.longitude, 1e-6);
            // The 10 m/s speed is sent as 36, that is 10 × 3.6 km/h.
            assertEquals(36, last.speed, 0);
            assertEquals(50, last.altitude);
            assertEquals(90, last.heading);
            assertEquals(7, last.satellites);

            // The connection is lost: later reports, made every scan span, open a new one.
            receiver.stop();
            LocationReceiver restarted = new LocationReceiver();
            // Reusing the first receiver's port keeps the saved socketPort pointing at the new
            // listener.
            restarted.start(receiver.getPort());
            try {
                waitUntil(() -> {
                    // Each poll advances the main looper by three seconds so periodic reporting
                    // posted there can run and reconnect.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                    return !restarted.reports().isEmpty();
                });
                assertEquals("0" + PHONE, restarted.reports().get(0).deviceId);
            } finally {
                restarted.stop();
            }
        } finally {
            receiver.stop();
        }
    }
}
