/*
 * An immutable latitude and longitude in degrees; which datum it holds depends on the
 * CoordTransform method that made it.
 */
package com.priratix.ganzhixingclient.geo;

/**
 * A latitude/longitude pair returned by CoordTransform.
 */
public class GeoPoint {
    private final double latitude;
    private final double longitude;

    public GeoPoint(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
