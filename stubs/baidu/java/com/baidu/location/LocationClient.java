// Stand-in for the Baidu location SDK class LocationClient, playing the device and Baidu's positioning
// service: while started it hands its listeners the fix that Android's LocationManager holds for the
// GPS provider, on each update and again every scan span, converted from WGS-84 to the option's
// coordinate type, with the city of the nearest CityTable entry when an address is asked for.
// Everything runs on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.CityTable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }
    };

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            try {
                // With no location permission, the listeners here get nothing at all, whereas
                // Baidu's client still calls back with a location that carries an error type.
                deliver(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
            } catch (SecurityException e) {
                // No location permission: the device reports nothing.
            }
            if (started && option.scanSpan >= 1000) {
                handler.postDelayed(this, option.scanSpan);
            }
        }
    };

    public LocationClient(Context context) {
        manager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        try {
            // GPS updates keep arriving even when the scan span is under 1000 ms, unlike Baidu's
            // LocationClient, which locates only once in that case.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Math.max(0, option.scanSpan), 0,
                    gpsListener, Looper.getMainLooper());
        } catch (SecurityException e) {
            // No location permission: no updates, as on a device.
        }
        handler.post(scan);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(scan);
        manager.removeUpdates(gpsListener);
    }

    private void deliver(Location fix) {
        if (fix == null || !started) {
            return;
        }
        BDLocation location = toBDLocation(fix);
        for (BDLocationListener listener : listeners) {
            listener.onReceiveLocation(location);
        }
    }

    private BDLocation toBDLocation(Location fix) {
        double[] point = wgs84ToGcj02(fix.getLatitude(), fix.getLongitude());
        if ("bd09ll".equals(option.coorType)) {
            point = gcj02ToBd09(point[0], point[1]);
        }
        BDLocation location = new BDLocation();
        location.setLatitude(point[0]);
        location.setLongitude(point[1]);
        location.setRadius(fix.getAccuracy());
        location.setSpeed(fix.getSpeed() * 3.6f);
        location.setAltitude(fix.getAltitude());
        location.setDirection(fix.getBearing());
        location.setSatelliteNumber(fix.getExtras() == null ? 0 : fix.getExtras().getInt("satellites", 0));
        if (option.isNeedAddress) {
            // The city comes from the nearest CityTable entry, not from reverse geocoding as in
            // Baidu's service, so any fix gets the closest listed city, however far away it is.
            CityTable.City city = CityTable.nearest(new LatLng(point[0], point[1]));
            location.setCity(city == null ? null : city.city);
        }
        return location;
    }

    /** The published WGS-84 to GCJ-02 offset; points outside China keep their coordinates. */
    private static double[] wgs84ToGcj02(double lat, double lng) {
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new double[]{lat, lng};
        }
        double x = lng - 105.0;
        double y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = Math.toRadians(lat);
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{lat + dLat, lng + dLng};
    }

    /** The published GCJ-02 to BD-09 transform. */
    private static double[] gcj02ToBd09(double lat, double lng) {
        double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
        double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
        return new double[]{z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065};
    }
}
