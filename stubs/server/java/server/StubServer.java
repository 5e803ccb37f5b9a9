/*
 * Stand-in for the ride-hailing back end's network side, as the passenger app meets it: the SOAP
 * web service (HTTP POST, SOAP 1.1, operations getdata/setdata/transformdata carrying one JSON
 * string each way) over Backend's state, the MQTT messages on order status it pushes through the
 * broker, and GET /control/<action>?orderNumber=..&notified=..&phone=.. through which a person
 * plays the driver (code, dispatch, accept, arrive, start, end; the newest order when orderNumber
 * is left out). Run: java server.StubServer [port=8082 [mqttHost=127.0.0.1 [mqttPort=1883
 * [seed=stubs/server/seed.json]]]]; it also runs the update host (UpdateFtp) on port 21, offering
 * version 2, and the location socket (LocationReceiver) on port 12000.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

public class StubServer extends Backend {
    public static final String SEED = "stubs/server/seed.json";
    private final String broker;
    private MqttClient mqtt;
    private HttpServer http;
    private ExecutorService pool;
    private UpdateFtp ftp;

    public StubServer(String seedPath, String mqttHost, int mqttPort) throws IOException, JSONException {
        super(seedPath);
        broker = "tcp://" + mqttHost + ":" + mqttPort;
    }

    public StubServer() throws IOException, JSONException {
        this(SEED, "127.0.0.1", 1883);
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(args.length > 3 ? args[3] : SEED, args.length > 1 ? args[1] : "127.0.0.1",
                args.length > 2 ? Integer.parseInt(args[2]) : 1883);
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8082);
        server.startFtp(21).publish(2, 512 * 1024);
        new LocationReceiver().start(12000);
    }

    /** Listens on the port (0: any free one, see getPort) until stop(). */
    public synchronized void start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(port), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::serve);
        http.start();
        log("listening on port " + getPort() + ", MQTT broker " + broker);
    }

    /** Runs the update host on the port (21 as the app has it) until stop(). */
    public synchronized UpdateFtp startFtp(int port) throws Exception {
        return ftp = new UpdateFtp(port);
    }

    public synchronized int getPort() {
        return http.getAddress().getPort();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (pool != null) pool.shutdownNow();
        if (ftp != null) ftp.stop();
        try {
            if (mqtt != null && mqtt.isConnected()) mqtt.disconnect();
            if (mqtt != null) mqtt.close();
        } catch (MqttException e) {
            log("MQTT close: " + e);
        }
        http = null;
        pool = null;
        mqtt = null;
    }

    @Override
    protected synchronized void publish(String topic, String payload) {
        try {
            if (mqtt == null) {
                mqtt = new MqttClient(broker, "stubsrv" + System.nanoTime() % 1000000, new MemoryPersistence());
                mqtt.setTimeToWait(5000);
            }
            if (!mqtt.isConnected()) {
                MqttConnectOptions options = new MqttConnectOptions();
                options.setConnectionTimeout(3);
                mqtt.connect(options);
            }
            mqtt.publish(topic, payload.getBytes(Charset.forName("GBK")), 1, false);
            log("published " + topic + " " + payload);
        } catch (MqttException e) {
            log("MQTT broker " + broker + " not reached, not published " + topic + " " + payload + ": " + e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "text/xml; charset=utf-8", body;
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/control/")) {
                type = "text/plain; charset=utf-8";
                body = control(path.substring("/control/".length()), query(exchange.getRequestURI().getRawQuery()));
            } else if (path.equals("/agreement.html")) {
                // the page the app's agreement links open
                type = "text/html; charset=utf-8";
                body = "<html><body><h1>服务协议和隐私政策</h1><p>本服务仅用于为乘客提供叫车服务。</p></body></html>";
            } else {
                body = soap(exchange.getRequestBody());
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            status = 409;
            type = "text/plain; charset=utf-8";
            body = e.getMessage();
        } catch (Exception e) {
            status = 400;
            type = "text/plain; charset=utf-8";
            body = "not a SOAP request: " + e;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers the envelope's one <input> JSON under the operation it came in. */
    private String soap(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element input = (Element) factory.newDocumentBuilder().parse(in).getElementsByTagNameNS("*", "input").item(0);
        String op = input.getParentNode().getLocalName();
        JSONObject request = new JSONObject(input.getTextContent());
        JSONObject params = request.optJSONObject("params");
        String method = request.optString("method");
        JSONObject answer = handle(method, params != null ? params : new JSONObject());
        log(op + " " + method + " -> " + answer.optInt("code") + " " + answer.optString("desc"));
        String result = answer.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><" + op + "Response xmlns=\"http://tempuri.org/\"><" + op + "Result>" + result + "</" + op
                + "Result></" + op + "Response></soap:Body></soap:Envelope>";
    }

    private String control(String action, Map<String, String> q) {
        String no = q.containsKey("orderNumber") ? q.get("orderNumber") : lastOrderNumber();
        switch (action) {
            case "code":
                return String.valueOf(lastCode(q.get("phone")));
            case "dispatch":
                dispatch(no, Integer.parseInt(q.containsKey("notified") ? q.get("notified") : "1"));
                break;
            case "accept":
                accept(no);
                break;
            case "arrive":
                arrive(no);
                break;
            case "start":
                start(no);
                break;
            case "end":
                end(no);
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
        return String.valueOf(order(no));
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
        return q;
    }
}
