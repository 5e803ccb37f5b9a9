package com.priratix.ganzhixingclient.protocol;

import java.io.ByteArrayOutputStream;

/**
 * The location upload protocol, a terminal report in the manner of JT/T 808. All numbers are
 * big-endian and unsigned.
 *
 * Frame:   0x7E | escaped(message | checksum) | 0x7E
 *          Inside the frame 0x7E is sent as 0x7D 0x02 and 0x7D as 0x7D 0x01. The checksum is one
 *          byte, the XOR of every byte of the message.
 * Message: message id (2) | properties (2) | device id (6, BCD) | serial number (2) | body
 *          properties: bits 0-9 the body length, bit 15 set when the terminal asks for a reply.
 *          device id: the 12 BCD digits of "0" + the 11-digit phone number.
 * 0x0200 location report, body:
 *          session (4): the number the terminal was given when it authenticated, 0 before that
 *          alarm flags (4): always 0
 *          status (4): bit 1 located, bit 2 south latitude, bit 3 west longitude
 *          latitude (4), longitude (4): absolute degrees x 1,000,000
 *          altitude (2): metres; speed (2): 0.1 km/h; heading (2): degrees clockwise from north
 *          time (6, BCD): yyMMddHHmmss in GMT+8
 *          extra item: id 0x31 (satellites in use), length 1, the count
 */
public class BasePacket {

    /** The device id as 6 BCD bytes, shared by every packet of this process. */
    private static byte[] deviceId = new byte[6];

    /** The message body, built by the subclass. */
    protected byte[] body = new byte[0];

    /**
     * Keeps the 6-byte BCD device id, for example the bytes of "013800138000". A shorter id is
     * padded with zero bytes in front.
     */
    public static void setDeviceId(byte[] id) {
        byte[] copy = new byte[6];
        int length = Math.min(id.length, 6);
        System.arraycopy(id, id.length - length, copy, 6 - length, length);
        deviceId = copy;
    }

    protected static void writeInt(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = bytes - 1; i >= 0; i--) {
            out.write((int) (value >> (8 * i)) & 0xFF);
        }
    }

    /** Writes a two-digit number, 0 to 99, as one BCD byte. */
    protected static void writeBcd(ByteArrayOutputStream out, int value) {
        out.write(((value / 10) << 4) | (value % 10));
    }

    /**
     * Builds the whole frame for this packet's body: header, checksum, escaping and the 0x7E
     * marks.
     */
    protected byte[] frame(int messageId, int serial, boolean needReply) {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        writeInt(message, messageId, 2);
        writeInt(message, (body.length & 0x3FF) | (needReply ? 0x8000 : 0), 2);
        message.write(deviceId, 0, deviceId.length);
        writeInt(message, serial, 2);
        message.write(body, 0, body.length);

        byte[] bytes = message.toByteArray();
        int checksum = 0;
        for (byte b : bytes) {
            checksum ^= b;
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x7E);
        for (int i = 0; i <= bytes.length; i++) {
            int b = (i < bytes.length ? bytes[i] : checksum) & 0xFF;
            if (b == 0x7E) {
                out.write(0x7D);
                out.write(0x02);
            } else if (b == 0x7D) {
                out.write(0x7D);
                out.write(0x01);
            } else {
                out.write(b);
            }
        }
        out.write(0x7E);
        return out.toByteArray();
    }
}
