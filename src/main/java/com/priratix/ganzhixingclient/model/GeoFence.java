package com.priratix.ganzhixingclient.model;

import com.priratix.ganzhixingclient.geo.CoordTransform;
import com.priratix.ganzhixingclient.geo.GeoPoint;

import java.io.Serializable;

/**
 * Only the point is converted when read, while speed and direction come back unchanged.
 */
public class GeoFence implements Serializable {

    private double latitude;
    private double longitude;
    private double speed;
    private int direction;

    /**
     * Recomputed on every call, so getLatitude and getLongitude each convert both coordinates.
     */
    private GeoPoint toLatLng() {

        return CoordTransform.wgs84ToBd09(latitude, longitude);
    }

    public int getDirection() {
        return direction;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    /**
     * Returns the converted latitude, not the value passed to setLatitude.
     */
    public double getLatitude() {
        return toLatLng().getLatitude();
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getLongitude() {
        return toLatLng().getLongitude();
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public double getSpeed() {
        return speed;
    }
}
