package com.priratix.ganzhixingclient.model;

import com.priratix.ganzhixingclient.geo.CoordTransform;
import com.priratix.ganzhixingclient.geo.GeoPoint;

import java.io.Serializable;

/**
 * Only the start point is converted when read, while radius and step come back unchanged.
 */
public class GeoFence implements Serializable {

    private double startLat;
    private double startLng;
    private double radius;
    private int step;

    /**
     * Recomputed on every call, so getStartLat and getStartLng each convert both coordinates.
     */
    private GeoPoint toLatLng() {

        return CoordTransform.wgs84ToBd09(startLat, startLng);
    }

    public int getStep() {
        return step;
    }

    public void setStartLat(double startLat) {
        this.startLat = startLat;
    }

    public void setStep(int step) {
        this.step = step;
    }

    /**
     * Returns the converted latitude, not the value passed to setStartLat.
     */
    public double getStartLat() {
        return toLatLng().getLatitude();
    }

    public void setStartLng(double startLng) {
        this.startLng = startLng;
    }

    public double getStartLng() {
        return toLatLng().getLongitude();
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public double getRadius() {
        return radius;
    }
}
