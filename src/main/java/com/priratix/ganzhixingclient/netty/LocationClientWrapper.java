/*
 * Exposes one public static int field, shared across the whole process.
 */
package com.priratix.ganzhixingclient.netty;

public class LocationClientWrapper {
    public static int serialNumber;
}
