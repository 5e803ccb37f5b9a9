package com.priratix.ganzhixingclient.model;

import com.priratix.ganzhixingclient.geo.CoordTransform;
import com.priratix.ganzhixingclient.geo.GeoPoint;

import java.io.Serializable;

/**
 * Latitude and longitude are stored raw as set, but every location getter returns them after
 * CoordTransform.wgs84ToBd09, so a value read back is not the value written.
 */
public class Venue implements Serializable {

    private String id;

    private String name;
    private String address;
    private String phone;

    private int    type;
    private String logo;
    private String cover;

    /**
     * distance and count are kept as given, with no unit or range check.
     */
    private double distance;

    private int    count;

    private double longitude;

    private double latitude;

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public double getDistance() {
        return distance;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setCover(String cover) {
        this.cover = cover;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCover() {
        return cover;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A new GeoPoint is computed on each call, and the stored fields are never changed by it.
     */
    public GeoPoint getLocation() {

        return CoordTransform.wgs84ToBd09(latitude, longitude);
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    /**
     * getLatitude and getLongitude each run the full conversion on their own, so reading both
     * converts twice.
     */
    public double getLatitude() {
        return getLocation().getLatitude();
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public double getLongitude() {
        return getLocation().getLongitude();
    }

    public int getCount() {
        return count;
    }

    public String getLogo() {
        return logo;
    }

    public int getType() {
        return type;
    }

    public String getPhone() {
        return phone;
    }
}
