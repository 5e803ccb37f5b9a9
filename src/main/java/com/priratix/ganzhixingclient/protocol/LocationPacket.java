package com.priratix.ganzhixingclient.protocol;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * One location fix. populate() turns the public fields and the current time into the body of a
 * 0x0200 location report (see BasePacket for the layout).
 */
public class LocationPacket extends BasePacket {

    public double latitude;
    public double longitude;
    /** km/h */
    public int speed;
    /** metres */
    public int altitude;
    /** degrees clockwise from north */
    public int heading;
    /** satellites in use */
    public int satellites;

    public void populate() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int status = 0;
        if (latitude != 0 || longitude != 0) {
            status |= 0x02;
        }
        if (latitude < 0) {
            status |= 0x04;
        }
        if (longitude < 0) {
            status |= 0x08;
        }
        writeInt(out, 0, 4);
        writeInt(out, status, 4);
        writeInt(out, Math.round(Math.abs(latitude) * 1000000), 4);
        writeInt(out, Math.round(Math.abs(longitude) * 1000000), 4);
        writeInt(out, altitude, 2);
        writeInt(out, speed * 10L, 2);
        writeInt(out, heading, 2);

        Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        writeBcd(out, now.get(Calendar.YEAR) % 100);
        writeBcd(out, now.get(Calendar.MONTH) + 1);
        writeBcd(out, now.get(Calendar.DAY_OF_MONTH));
        writeBcd(out, now.get(Calendar.HOUR_OF_DAY));
        writeBcd(out, now.get(Calendar.MINUTE));
        writeBcd(out, now.get(Calendar.SECOND));

        out.write(0x31);
        out.write(1);
        out.write(satellites & 0xFF);
        body = out.toByteArray();
    }
}
