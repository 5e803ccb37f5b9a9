package com.priratix.ganzhixingclient.geo;

/**
 * Hex text to bytes: "013800138000" gives the six BCD bytes of the device id.
 */
public class ByteUtils {

    public static byte[] hexToBytes(String hex) {
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
