package com.priratix.ganzhixingclient.model;

import java.io.Serializable;

/**
 * Serializable, so renaming or retyping a field changes the serialized form that stored or passed
 * instances are read back with.
 */
public class UserBrief implements Serializable {

    /**
     * 用户ID
     */
    private int    id;

    /**
     * 用户姓名
     */
    private String name;

    /**
     * 用户头像地址
     */
    private String avatar;

    /**
     * 用户所在城市
     */
    private String city;

    /**
     * 用户签名
     */
    private String signature;

    /**
     * 用户经度
     */
    private double longitude;

    /**
     * 用户纬度
     */
    private double latitude;
    /**
     * Coordinates here are returned exactly as set, with no conversion, unlike Venue and Trip.
     */
    private String company;

    public String getName() {
        return name;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCity() {
        return city;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public int getId() {
        return id;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getAvatar() {
        return avatar;
    }
}
