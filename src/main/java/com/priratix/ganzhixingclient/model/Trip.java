/*
 * Holds one trip: an optional Venue, start and end coordinates, money and booking time as strings,
 * an order number, a grade, a state and a notify type. Coordinates are stored as set, but every
 * coordinate getter converts them through CoordTransform.wgs84ToBd09 on each call, so values read
 * back differ from values written.
 */
package com.priratix.ganzhixingclient.model;

import com.priratix.ganzhixingclient.geo.CoordTransform;
import com.priratix.ganzhixingclient.geo.GeoPoint;

import java.io.Serializable;

/**
 * 旅行实体类
 */
public class Trip implements Serializable{

    private Venue place;

    /**
     * startLat, startLng, endLat and endLng are written by setStartLatitude, setStartLongitude,
     * setEndLatitude and setEndLongitude, and all default to 0.0.
     */
    private double startLat;
    private double startLng;

    private double endLat;
    private double endLng;

    /**
     * actualMoney and bookTime are Strings kept as given, with no parsing of the amount or the
     * time.
     */
    private String actualMoney;
    private String bookTime;

    private String orderNumber;
    /**
     * place is null until setPlace, and orderGrade and state are returned exactly as set.
     */
    private double orderGrade;

    private int state;

    private int notifyType;

    public String getActualMoney() {
        return actualMoney;
    }

    public void setStartLatitude(double startLatitude) {
        this.startLat = startLatitude;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setPlace(Venue place) {
        this.place = place;
    }

    public void setActualMoney(String actualMoney) {
        this.actualMoney = actualMoney;
    }

    public String getBookTime() {
        return bookTime;
    }

    public void setStartLongitude(double startLongitude) {
        this.startLng = startLongitude;
    }

    public void setBookTime(String bookTime) {
        this.bookTime = bookTime;
    }

    public Venue getPlace() {
        return place;
    }

    public void setOrderGrade(double orderGrade) {
        this.orderGrade = orderGrade;
    }

    public void setContent(String content) {

    }

    /**
     * Builds the point from both raw start values, latitude first. Nothing is cached, so each call
     * converts again.
     */
    public GeoPoint getStart() {
        return CoordTransform.wgs84ToBd09(startLat, startLng);
    }

    public void setEndLatitude(double endLatitude) {
        this.endLat = endLatitude;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    /**
     * Converts the whole start point just to return its latitude, so the value comes from both
     * startLat and startLng as passed to wgs84ToBd09.
     */
    public double getStartLatitude() {
        return getStart().getLatitude();
    }

    public void setEndLongitude(double endLongitude) {
        this.endLng = endLongitude;
    }

    public void setReceivableMoney(String receivableMoney) {

    }

    public double getStartLongitude() {
        return getStart().getLongitude();
    }

    public double getOrderGrade() {
        return orderGrade;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    /**
     * Applies the same conversion as getStart to endLat and endLng.
     */
    public GeoPoint getEnd() {
        return CoordTransform.wgs84ToBd09(endLat, endLng);
    }

    public double getEndLatitude() {
        return getEnd().getLatitude();
    }

    public double getEndLongitude() {
        return getEnd().getLongitude();
    }

    public int getState() {
        return state;
    }

    public void setNotifyType(int notifyType) {
        this.notifyType = notifyType;
    }

    public int getNotifyType() {
        return notifyType;
    }
}
