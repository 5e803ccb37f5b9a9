package com.priratix.ganzhixingclient.model;

import com.priratix.ganzhixingclient.geo.CoordTransform;
import com.priratix.ganzhixingclient.geo.GeoPoint;

import java.io.Serializable;

/**
 * 旅行实体类
 */
public class Trip implements Serializable{

    /**
     * Setters store raw start and end coordinates, while getStart, getEnd and the four latitude
     * and longitude getters return values after CoordTransform.wgs84ToBd09.
     */
    private Venue place;

    private double startLat;
    private double startLng;

    private double endLat;
    private double endLng;

    private String title;
    private String note;

    private String address;
    /**
     * place is null until setPlace, and distance and count are returned exactly as set.
     */
    private double distance;

    private int count;

    private int notifyType;

    public String getTitle() {
        return title;
    }

    /**
     * Accessor names say Latitude and Longitude while the fields are startLat, startLng, endLat
     * and endLng, so field-based and accessor-based mapping use different names.
     */
    public void setStartLatitude(double startLatitude) {
        this.startLat = startLatitude;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setPlace(Venue place) {
        this.place = place;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNote() {
        return note;
    }

    public void setStartLongitude(double startLongitude) {
        this.startLng = startLongitude;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Venue getPlace() {
        return place;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setSubtitle(String subtitle) {

    }

    /**
     * A new GeoPoint is built on every call, and getStartLatitude and getStartLongitude each call
     * this, converting twice for one point.
     */
    public GeoPoint getStart() {
        return CoordTransform.wgs84ToBd09(startLat, startLng);
    }

    public void setEndLatitude(double endLatitude) {
        this.endLat = endLatitude;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getStartLatitude() {
        return getStart().getLatitude();
    }

    public void setEndLongitude(double endLongitude) {
        this.endLng = endLongitude;
    }

    public void setRemark(String remark) {

    }

    public double getStartLongitude() {
        return getStart().getLongitude();
    }

    public double getDistance() {
        return distance;
    }

    public String getAddress() {
        return address;
    }

    public GeoPoint getEnd() {
        return CoordTransform.wgs84ToBd09(endLat, endLng);
    }

    public double getEndLatitude() {
        return getEnd().getLatitude();
    }

    public double getEndLongitude() {
        return getEnd().getLongitude();
    }

    public int getCount() {
        return count;
    }

    public void setNotifyType(int notifyType) {
        this.notifyType = notifyType;
    }

    public int getNotifyType() {
        return notifyType;
    }
}
