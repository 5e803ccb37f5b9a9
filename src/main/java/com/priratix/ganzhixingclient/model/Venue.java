/*
 * Holds driver and vehicle details (driver name, phone, head image URL, plate, model, brand and an
 * int color), a grade and order count, and a position; Trip stores one of these as its place. The
 * position is read through getLocation, which the latitude and longitude getters build on.
 */
package com.priratix.ganzhixingclient.model;

import com.priratix.ganzhixingclient.geo.CoordTransform;
import com.priratix.ganzhixingclient.geo.GeoPoint;

import java.io.Serializable;

/**
 * driverLatitude and driverLongitude are stored raw as set, but every location getter returns them
 * after CoordTransform.wgs84ToBd09, so a value read back is not the value written.
 */
public class Venue implements Serializable {

    private String driverName;

    private String headUrl;
    private String licensePlate;
    private String vehicleModel;

    /**
     * vehicleColor is an int code whose meaning is not defined in this class, unlike the String
     * brand and model.
     */
    private int    vehicleColor;
    private String vehicleBrand;
    /**
     * driverPhone is a String kept exactly as given, with no format check.
     */
    private String driverPhone;

    /**
     * driverGrade and orderCount are kept as given, with no unit or range check.
     */
    private double driverGrade;

    private int    orderCount;

    /**
     * Both coordinates default to 0.0, so before any setter runs, getLocation converts the point
     * (0.0, 0.0).
     */
    private double driverLongitude;

    private double driverLatitude;

    public void setDriverGrade(double driverGrade) {
        this.driverGrade = driverGrade;
    }

    public void setOrderCount(int orderCount) {
        this.orderCount = orderCount;
    }

    public double getDriverGrade() {
        return driverGrade;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public String getDriverName() {
        return driverName;
    }

    public void setDriverPhone(String driverPhone) {
        this.driverPhone = driverPhone;
    }

    public void setDriverLatitude(double driverLatitude) {
        this.driverLatitude = driverLatitude;
    }

    public void setVehicleColor(int vehicleColor) {
        this.vehicleColor = vehicleColor;
    }

    public String getDriverPhone() {
        return driverPhone;
    }

    public void setDriverLongitude(double driverLongitude) {
        this.driverLongitude = driverLongitude;
    }

    public void setHeadUrl(String headUrl) {
        this.headUrl = headUrl;
    }

    /**
     * Passes latitude before longitude, the same order Trip uses for its start and end points, and
     * caches nothing.
     */
    public GeoPoint getLocation() {

        return CoordTransform.wgs84ToBd09(driverLatitude, driverLongitude);
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public String getHeadUrl() {
        return headUrl;
    }

    public void setVehicleBrand(String vehicleBrand) {
        this.vehicleBrand = vehicleBrand;
    }

    /**
     * getDriverLatitude and getDriverLongitude each run the full conversion on their own, so reading
     * both converts twice.
     */
    public double getDriverLatitude() {
        return getLocation().getLatitude();
    }

    public void setVehicleModel(String vehicleModel) {
        this.vehicleModel = vehicleModel;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public double getDriverLongitude() {
        return getLocation().getLongitude();
    }

    public int getOrderCount() {
        return orderCount;
    }

    public String getVehicleBrand() {
        return vehicleBrand;
    }

    public int getVehicleColor() {
        return vehicleColor;
    }

    public String getVehicleModel() {
        return vehicleModel;
    }
}
