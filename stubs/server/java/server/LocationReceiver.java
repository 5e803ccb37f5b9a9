/*
 * Stand-in for the back end's location socket: takes the app's TCP connections, cuts the byte
 * stream into 0x7E-framed messages, undoes the escaping, checks each checksum and decodes each
 * 0x0200 location report (layout in the app's protocol.BasePacket), keeping every report it got.
 * Run: java server.LocationReceiver [port=12000]
 */
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class LocationReceiver {
    /** One decoded location report. */
    public static class Report {
        public String deviceId, time;
        public int serial, session, altitude, heading, satellites;
        public double latitude, longitude, speed;

        @Override
        public String toString() {
            return "device " + deviceId + " #" + serial + " at " + latitude + "," + longitude + " " + speed + " km/h, "
                    + altitude + " m, heading " + heading + ", " + satellites + " satellites, " + time;
        }
    }

    private final List<Report> reports = new ArrayList<>();
    private final List<Socket> clients = new ArrayList<>();
    private ServerSocket socket;
    private Thread accept;

    public static void main(String[] args) throws IOException {
        new LocationReceiver().start(args.length > 0 ? Integer.parseInt(args[0]) : 12000);
    }

    /** Listens on the port (0: any free one, see getPort) until stop(). */
    public void start(int port) throws IOException {
        socket = new ServerSocket();
        socket.bind(new InetSocketAddress(port));
        accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = socket.accept();
                    synchronized (clients) {
                        clients.add(client);
                    }
                    new Thread(() -> read(client)).start();
                }
            } catch (IOException closed) {
                // stop()
            }
        });
        accept.setDaemon(true);
        accept.start();
        System.out.println("[locations] listening on port " + getPort());
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** Returns once the port is free again (the listening socket closes when its accept ends). */
    public void stop() throws IOException, InterruptedException {
        socket.close();
        accept.join();
        synchronized (clients) {
            for (Socket client : clients) client.close();
        }
    }

    public synchronized List<Report> reports() {
        return new ArrayList<>(reports);
    }

    private void read(Socket client) {
        try (Socket s = client; InputStream in = s.getInputStream()) {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            boolean escaped = false;
            for (int b; (b = in.read()) >= 0; ) {
                if (b == 0x7E) {
                    if (frame.size() > 0) decode(frame.toByteArray());
                    frame.reset();
                } else if (escaped) {
                    frame.write(b == 0x02 ? 0x7E : 0x7D);
                    escaped = false;
                } else if (b == 0x7D) {
                    escaped = true;
                } else {
                    frame.write(b);
                }
            }
        } catch (IOException e) {
            System.out.println("[locations] connection ended: " + e);
        }
    }

    private void decode(byte[] message) {
        int check = 0;
        for (byte b : message) check ^= b;
        ByteBuffer in = ByteBuffer.wrap(message);
        int id = in.getShort() & 0xFFFF, length = in.getShort() & 0x3FF;
        if (check != 0 || message.length != 12 + length + 1 || id != 0x0200) {
            System.out.println("[locations] dropped a frame: id " + id + ", " + message.length + " bytes, checksum " + (check == 0));
            return;
        }
        Report r = new Report();
        r.deviceId = bcd(in, 6);
        r.serial = in.getShort() & 0xFFFF;
        r.session = in.getInt();
        in.getInt(); // alarm flags
        int status = in.getInt();
        r.latitude = (in.getInt() & 0xFFFFFFFFL) / 1e6 * ((status & 0x04) != 0 ? -1 : 1);
        r.longitude = (in.getInt() & 0xFFFFFFFFL) / 1e6 * ((status & 0x08) != 0 ? -1 : 1);
        r.altitude = in.getShort() & 0xFFFF;
        r.speed = (in.getShort() & 0xFFFF) / 10.0;
        r.heading = in.getShort() & 0xFFFF;
        r.time = bcd(in, 6);
        while (in.remaining() > 3) {
            int item = in.get() & 0xFF, size = in.get() & 0xFF;
            if (item == 0x31 && size == 1) r.satellites = in.get() & 0xFF;
            else in.position(in.position() + size);
        }
        synchronized (this) {
            reports.add(r);
        }
        System.out.println("[locations] " + r);
    }

    private static String bcd(ByteBuffer in, int bytes) {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < bytes; i++) digits.append(String.format("%02x", in.get()));
        return digits.toString();
    }
}
