/*
 * Holds a user's int id, name, an address split into province, city and county, free-text details,
 * and a longitude and latitude. Unlike Trip and Venue, the coordinates come back exactly as set,
 * with no conversion. Every field keeps its default of 0, 0.0 or null until its setter runs.
 */
package com.priratix.ganzhixingclient.model;

import java.io.Serializable;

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
     * 所在省份
     */
    private String province;

    /**
     * 用户所在城市
     */
    private String city;

    /**
     * 所在区县
     */
    private String county;

    /**
     * 用户经度
     */
    private double longitude;

    /**
     * 用户纬度
     */
    private double latitude;
    /**
     * details has no format imposed here and is separate from the province, city and county
     * fields.
     */
    private String details;

    public String getName() {
        return name;
    }

    /**
     * Longitude and latitude have separate setters with no range check, so a caller can set one
     * without the other.
     */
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

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getDetails() {
        return details;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public int getId() {
        return id;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public String getProvince() {
        return province;
    }
}
