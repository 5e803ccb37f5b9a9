/*
 * Turns accelerometer and magnetic field readings into a compass heading and hands each new value
 * to one listener. A single SensorEventListener receives both sensors; it stores the latest
 * reading of each, and once both exist and form a valid rotation matrix it takes the azimuth from
 * getOrientation, converts it to degrees and passes it on. start registers for both sensors only
 * when the device has both, and stop removes the registrations. The listener may be set before or
 * after start.
 */
package com.priratix.ganzhixingclient.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports the device's heading: degrees clockwise from magnetic north, 0 to 360, worked out from
 * the accelerometer and the magnetic field sensor.
 */
public class ShakeDetector {

    /**
     * Fetched once in the constructor; start and stop both use this one manager.
     */
    private final SensorManager sensorManager;
    private ChangeListener listener;

    /**
     * Latest accelerometer reading, null until the first such event; a copy is kept so the stored
     * values stay as they arrived.
     */
    private float[] gravity;
    private float[] geomagnetic;
    /**
     * Reused for every event, so computing a heading allocates nothing beyond the two copies.
     */
    private final float[] rotation = new float[9];
    private final float[] orientation = new float[3];

    public interface ChangeListener {
        void onValueChanged(float value);
    }

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    public void start() {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // With either sensor missing nothing is registered, and the listener is simply never
        // called.
        if (accelerometer != null && magnetic != null) {
            // Both registrations use the same listener, so the single unregisterListener call in
            // stop removes both.
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(sensorListener, magnetic, SensorManager.SENSOR_DELAY_UI);
        }
    }

    public void stop() {
        sensorManager.unregisterListener(sensorListener);
    }

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                gravity = event.values.clone();
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                geomagnetic = event.values.clone();
            }
            // No heading until each sensor has reported at least once, or while getRotationMatrix
            // cannot build a rotation matrix from the pair.
            if (gravity == null || geomagnetic == null
                    || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
                return;
            }
            SensorManager.getOrientation(rotation, orientation);
            // orientation[0] is the azimuth in radians, from -π to π.
            float heading = (float) Math.toDegrees(orientation[0]);
            if (listener != null) {
                // Shifts the range to 0 up to 360: an azimuth of -90° gives (270) % 360 = 270, and
                // 45° gives 405 % 360 = 45.
                listener.onValueChanged((heading + 360) % 360);
            }
        }

        // Accuracy changes are ignored; only new values produce a heading.
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
}
