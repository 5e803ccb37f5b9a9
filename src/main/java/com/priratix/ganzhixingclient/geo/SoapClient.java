/*
 * buildInputData assembles the request JSON, and the public call methods differ only in how a
 * transport error is reported. All of them go through call, which runs post on an I/O thread and
 * hands the parsed reply to the listener on the main thread. post wraps the JSON in an envelope,
 * sends it to the static endpoint and extracts the text of the operationResult element. The
 * endpoint comes from PrefsManager and is cached for the rest of the process.
 */
package com.priratix.ganzhixingclient.geo;

import android.content.Intent;
import android.util.Log;
import android.util.Xml;

import com.priratix.ganzhixingclient.MyApplication;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Calls the back end's web service. A request is the JSON of {@link #buildInputData}, sent in a
 * SOAP 1.1 envelope whose operation is the call's type (getdata, setdata, transformdata); the
 * reply is one string holding {"code":int,"desc":String,"data":String}. The call runs off the main
 * thread and its listener is called on the main thread. Transport errors are broadcast as
 * "soap_quest_action" with the extra "exception" (and "requestCode" for the calls that carry one).
 */
public class SoapClient {
    private static final String TAG = "SoapClient";
    private static final String NAMESPACE = "http://tempuri.org/";
    /**
     * Null until configureEndpoint runs; post fills it lazily, so a request works even if start-up
     * has not configured it. The field is static, so every instance shares it.
     */
    private static String endpoint;

    /**
     * Reads the server address from the settings (ModifyServerActivity edits them); called once at
     * start-up, so a change takes effect at the next start.
     */
    public static void configureEndpoint() {
        PrefsManager prefs = PrefsManager.getDefaultPrefs();
        // The isJAVA flag picks one of the two service paths, which is appended to the host and
        // port from getServerUrl.
        endpoint = getServerUrl() + (prefs.getBoolean("isJAVA", false) ? "/services/PassengerService" : "/PassengerService.asmx");
    }

    /** The web service's host, "http://ip:port". */
    public static String getServerUrl() {
        PrefsManager prefs = PrefsManager.getDefaultPrefs();
        // Falls back to a built-in host and port 8082 when none has been saved.
        return "http://" + prefs.getString("wsIP", "203.0.113.10") + ":" + prefs.getInt("wsPort", 8082);
    }

    public JSONObject buildInputData(String method, String type, Map<String, Object> params) {
        JSONObject input = new JSONObject();
        try {
            JSONObject values = new JSONObject();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // JSONObject.put with a null value would drop the key, so null becomes
                // JSONObject.NULL and is sent as an explicit null. For example, {"a":1,"b":null}
                // stays {"a":1,"b":null} under "params".
                values.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
            }
            input.put("method", method);
            input.put("type", type);
            input.put("params", values);
        } catch (JSONException e) {
            Log.e(TAG, "buildInputData: ", e);
        }
        return input;
    }

    public void callSoapJson(JSONObject input, Action1<JSONObject> listener) {
        // Integer.MIN_VALUE marks that there is no request code, so the error broadcast then
        // carries no requestCode extra.
        call(input.toString(), listener, null, true, Integer.MIN_VALUE);
    }

    /**
     * With broadcastOnError false, a transport error is only logged.
     */
    public void callSoapJsonBroadcastOnError(JSONObject input, Action1<JSONObject> listener, boolean broadcastOnError) {
        call(input.toString(), listener, null, broadcastOnError, Integer.MIN_VALUE);
    }

    /**
     * Takes the JSON already as text; it must still hold a "type" field, because post reads the
     * operation from it.
     */
    public void callSoapJsonWithRequestCode(String input, Action1<JSONObject> listener, int requestCode) {
        call(input, listener, null, true, requestCode);
    }

    /**
     * Like callSoapJson, but a transport error goes to onError instead of being broadcast.
     */
    public void request(JSONObject input, Action1<JSONObject> onResult, Action1<Throwable> onError) {
        call(input.toString(), onResult, onError, false, Integer.MIN_VALUE);
    }

    /**
     * Only a transport or parsing failure reaches the error handler. A reply with a non-zero code
     * still goes to the listener, which must check it.
     */
    private void call(final String input, Action1<JSONObject> listener, final Action1<Throwable> onError,
                      final boolean broadcast, final int requestCode) {
        Observable.fromCallable(new Callable<JSONObject>() {
            @Override
            public JSONObject call() throws Exception {
                return post(input);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(listener, new Action1<Throwable>() {
            @Override
            public void call(Throwable e) {
                Log.e(TAG, "call failed: " + input, e);
                // onError takes priority over broadcasting; with neither, the error is only
                // logged.
                if (onError != null) {
                    onError.call(e);
                } else if (broadcast) {
                    Intent intent = new Intent("soap_quest_action");
                    // String.valueOf turns a missing message into the text "null" instead of a
                    // null extra.
                    intent.putExtra("exception", String.valueOf(e.getMessage()));
                    if (requestCode != Integer.MIN_VALUE) {
                        intent.putExtra("requestCode", requestCode);
                    }
                    MyApplication.getAppContext().sendBroadcast(intent);
                }
            }
        });
    }

    private JSONObject post(String input) throws Exception {
        if (endpoint == null) {
            configureEndpoint();
        }
        // The operation comes from the request's own "type", so a request without it fails here
        // with a JSONException, which takes the error path. For example, type "getdata" produces a
        // getdata element in NAMESPACE and expects getdataResult back.
        String operation = new JSONObject(input).getString("type");
        // The whole JSON text becomes the escaped text of a single input element.
        String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + operation + " xmlns=\"" + NAMESPACE + "\"><input>" + escape(input) + "</input></" + operation + ">"
                + "</soap:Body></soap:Envelope>";
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            // The connection must open within 10 s and each read must complete within 20 s;
            // otherwise the call fails with a timeout exception.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            // SOAP 1.1 routes the call by this quoted header, which is the namespace plus the
            // operation.
            connection.setRequestProperty("SOAPAction", "\"" + NAMESPACE + operation + "\"");
            OutputStream out = connection.getOutputStream();
            out.write(envelope.getBytes(StandardCharsets.UTF_8));
            out.close();
            // Any status other than 200 becomes an exception and takes the error path; the body of
            // such a reply is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode());
            }
            // The result text must itself be JSON, or a JSONException follows.
            return new JSONObject(readResult(connection.getInputStream(), operation + "Result"));
        } finally {
            // disconnect runs on success and on failure alike.
            connection.disconnect();
        }
    }

    private static String readResult(InputStream in, String resultTag) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Buffers the whole reply before parsing, so that it is decoded as UTF-8 in one piece.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getName returns the local name, so the result element matches
        // whatever prefix the server uses.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(bytes.toString("UTF-8")));
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && resultTag.equals(parser.getName())) {
                // Returns the text of the first matching element, with entities such as &amp;
                // decoded back to characters.
                return parser.nextText();
            }
        }
        throw new Exception("no " + resultTag + " in the reply");
    }

    private static String escape(String text) {
        // "&" is replaced first so the ampersands of the entities added after it are not escaped
        // again; quotes need no escaping inside element text.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
