package com.priratix.ganzhixingclient.protocol;

import java.io.ByteArrayOutputStream;

/**
 * A location report as the authenticated terminal sends it: the session number followed by the
 * location body, framed with the device id and a serial number (see BasePacket).
 */
public class AuthPacket extends BasePacket {

    private static final int LOCATION_REPORT = 0x0200;

    public void setup(int session, LocationPacket location) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeInt(out, session, 4);
        out.write(location.body, 0, location.body.length);
        body = out.toByteArray();
    }

    /** The frame to send; serial numbers the message, needReply asks the server to answer. */
    public byte[] encode(int serial, boolean needReply) {
        return frame(LOCATION_REPORT, serial, needReply);
    }
}
