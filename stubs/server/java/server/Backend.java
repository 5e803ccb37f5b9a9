/*
 * Stand-in for the ride-hailing back end that the passenger app talks to: the web service's
 * methods (accounts, SMS codes, fares, orders, coupons, addresses, reviews, complaints), answered
 * from in-memory state that starts from seed.json and grows with the calls themselves, and the
 * driver's side of an order, played through the public control methods below. StubServer carries
 * it over HTTP/SOAP and publishes its MQTT messages.
 */
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

public abstract class Backend {
    /** Speed of the simulated cars, km/h; positions report it in tenths of km/h. */
    static final double SPEED_KMH = 30;
    private static final String WX_APP = "wx0000000000000000", WX_PARTNER = "1900000001", WX_KEY = "stand-in-key";
    private static final String ALIPAY_APP = "2016000000000000";

    private final Map<String, JSONObject> accounts = new LinkedHashMap<>(); // by phone
    private final Map<String, JSONObject> sessions = new HashMap<>(); // by token
    private final Map<String, String> codes = new HashMap<>(); // last code sent, by phone
    private final Set<String> verified = new HashSet<>();
    private final Map<String, JSONObject> coupons = new LinkedHashMap<>(); // owner is an AKEY
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final List<JSONObject> drivers = new ArrayList<>();
    private final JSONArray cars, complaints = new JSONArray();
    private final JSONObject cities, version;
    private final Random random = new Random();
    private int nextKey, nextOrder;
    private String lastOrder;

    /** A refusal: answered with a non-zero code and desc. */
    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String desc) {
            super(desc);
            this.code = code;
        }

        Fail(String desc) {
            this(1, desc);
        }
    }

    protected Backend(String seedPath) throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        JSONArray list = seed.getJSONArray("passengers");
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            put(a, "password", base64(a.getString("password")), "AKEY", "P" + (++nextKey), "addresses", new JSONArray());
            accounts.put(a.getString("phone"), a);
        }
        list = seed.getJSONArray("drivers");
        for (int i = 0; i < list.length(); i++) {
            drivers.add(put(list.getJSONObject(i), "AKEY", "D" + (i + 1), "speed", 0, "direction", 0));
        }
        list = seed.getJSONArray("coupons");
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            put(c, "owner", accounts.get(c.remove("owner")).getString("AKEY"),
                    "expiredDate", LocalDate.now().plusDays(c.getInt("days")).toString());
            c.remove("days");
            coupons.put(c.getString("couponNumber"), c);
        }
        cars = seed.getJSONArray("cars");
        cities = seed.getJSONObject("cities");
        version = seed.getJSONObject("version");
    }

    /** Sends one MQTT message (GBK payload); a broker that can't be reached is only logged. */
    protected abstract void publish(String topic, String payload);

    /** Answers one web-service call with {"code", "desc", "data": JSON array text}. */
    public synchronized JSONObject handle(String method, JSONObject p) {
        try {
            for (java.util.Iterator<String> keys = p.keys(); keys.hasNext(); ) {
                if (p.isNull(keys.next())) keys.remove(); // a null parameter counts as absent
            }
            return obj("code", 0, "desc", "成功", "data", String.valueOf(call(method, p)));
        } catch (Fail f) {
            return obj("code", f.code, "desc", f.getMessage(), "data", "[]");
        } catch (JSONException | RuntimeException e) {
            log(method + " failed: " + e);
            return obj("code", 1, "desc", "请求参数错误", "data", "[]");
        }
    }

    private Object call(String m, JSONObject p) throws JSONException {
        String phone = p.optString("phone");
        JSONObject a;
        switch (m) {
            case "passengerLogin":
                return login(p);
            case "sendRandcode":
                if (!phone.matches("1\\d{10}")) throw new Fail("手机号格式不正确");
                codes.put(phone, String.format(Locale.US, "%04d", random.nextInt(10000)));
                log("SMS code for " + phone + ": " + codes.get(phone));
                return new JSONArray();
            case "verifyRandcode":
                checkCode(phone, p.optString("randcode"));
                verified.add(phone);
                return new JSONArray();
            case "passengerRegister":
                if (accounts.containsKey(phone)) throw new Fail("该手机号已注册");
                if (!verified.remove(phone)) throw new Fail("请先验证手机号");
                codes.remove(phone);
                accounts.put(phone, obj("phone", phone, "password", p.optString("password"), "AKEY", "P" + (++nextKey),
                        "nickName", "", "sex", 0, "age", 0, "sign", "", "industry", 0, "company", "", "occupation", "",
                        "headUrl", "", "addresses", new JSONArray()));
                return new JSONArray();
            case "forgetPassword":
                a = accounts.get(phone);
                if (a == null) throw new Fail("该手机号尚未注册");
                checkCode(phone, p.optString("randcode"));
                codes.remove(phone);
                put(a, "password", p.optString("password"));
                return new JSONArray();
            case "passengerUnregister":
                a = me(p);
                accounts.remove(a.optString("phone"));
                sessions.remove(a.optString("token"));
                return new JSONArray();
            case "editPassword":
                a = me(p);
                if (!a.optString("password").equals(p.optString("oldPassword"))) throw new Fail("原密码错误");
                put(a, "password", p.optString("newPassword"));
                return new JSONArray();
            case "replacePhone":
                a = me(p);
                if (accounts.containsKey(phone)) throw new Fail("该手机号已注册");
                checkCode(phone, p.optString("randcode"));
                codes.remove(phone);
                accounts.remove(a.optString("phone"));
                accounts.put(phone, put(a, "phone", phone));
                return new JSONArray();
            case "editPersonalInfo":
                return editInfo(p);
            case "getCouponStatus":
                return couponStatus(p);
            case "travelQuery":
                return travelQuery(p);
            case "priceEstimate":
                return priceEstimate(p);
            case "placeOrder":
                return placeOrder(p);
            case "queryNearVehicle":
                return nearVehicles(p);
            case "getRequiredVersion":
                return arr(version);
            case "pTraveldetailQuery":
                return arr(detail(myOrder(p)));
            case "cancelOrder":
                return cancelOrder(p);
            case "paySuccess":
                return paySuccess(p);
            case "queryDriverPosition":
                return driverPosition(p);
            case "evaluation":
                return evaluation(p);
            case "complaint":
                complaints.put(obj("phone", me(p).optString("phone"), "orderNumber", p.opt("orderNumber"),
                        "title", p.opt("title"), "content", p.optString("content"), "time", now()));
                return new JSONArray();
            case "addressQuery":
                return me(p).optJSONArray("addresses");
            case "editAddress":
                return editAddress(p);
            case "passengerPay":
                return pay(p);
            case "queryTrackTrip":
                return trackTrip(p);
            case "queryTrack":
                return advance(myOrder(p)).optJSONArray("track");
            case "transInCoupon":
                return transIn(p);
            case "queryCouponInfo":
                return page(myCoupons(me(p), Double.MAX_VALUE), p);
            case "getAvailableCoupon": {
                JSONObject o = myOrder(p);
                return listOf(myCoupons(me(p), receivable(o)));
            }
            case "useCoupon":
                return useCoupon(p);
            case "tranOutCouponToSpecific":
                return transOutTo(p);
            case "transOutCoupon":
                giftable(p.optString("couponNumber"), me(p));
                return new JSONArray();
            case "queryRulesDetail":
                return rule(p.optString("city")).optJSONArray("fees");
            case "passengerBill":
                return bill(p);
            default:
                throw new Fail("未知的接口: " + m);
        }
    }

    // ---- accounts ----

    private JSONArray login(JSONObject p) {
        JSONObject a = accounts.get(p.optString("phone"));
        if (a == null) throw new Fail("该手机号尚未注册");
        if (!a.optString("password").equals(p.optString("password"))) throw new Fail("密码错误");
        sessions.remove(a.optString("token"));
        String token = UUID.randomUUID().toString().replace("-", "");
        put(a, "token", token, "clientid", "p" + a.optString("phone") + "_" + token.substring(0, 6),
                "passwd", UUID.randomUUID().toString().substring(0, 8));
        sessions.put(token, a);
        JSONObject d = new JSONObject();
        for (String k : new String[] {"AKEY", "occupation", "sex", "headUrl", "sign", "nickName", "industry", "company",
                "age", "token", "clientid", "passwd"}) {
            put(d, k, a.opt(k));
        }
        return arr(d);
    }

    private void checkCode(String phone, String code) {
        if (!code.equals(codes.get(phone))) throw new Fail("验证码错误");
    }

    private JSONObject me(JSONObject p) {
        JSONObject a = sessions.get(p.optString("token"));
        if (a == null) throw new Fail(2, "登录已失效,请重新登录");
        return a;
    }

    private JSONObject accountByKey(String key) {
        for (JSONObject a : accounts.values()) if (a.optString("AKEY").equals(key)) return a;
        return null;
    }

    private JSONArray editInfo(JSONObject p) throws JSONException {
        JSONObject a = me(p);
        String[] keys = {null, "headUrl", "nickName", "sex", "age", "sign", "industry", "company", "occupation"};
        JSONArray info = list(p, "info");
        for (int i = 0; i < info.length(); i++) {
            JSONObject e = info.getJSONObject(i);
            int type = e.optInt("editType");
            if (type < 1 || type > 8) throw new Fail("未知的修改项: " + type);
            // the avatar (Base64 JPEG) is kept as a data URI, which the next login hands back as headUrl
            put(a, keys[type], type == 1 ? "data:image/jpeg;base64," + e.optString("editData") : e.opt("editData"));
        }
        return new JSONArray();
    }

    private JSONArray editAddress(JSONObject p) {
        JSONObject a = me(p);
        int label = p.optInt("label");
        JSONArray old = a.optJSONArray("addresses"), kept = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            if (old.optJSONObject(i).optInt("label") != label) kept.put(old.optJSONObject(i));
        }
        kept.put(obj("label", label, "lat", p.optDouble("lat", 0), "long", p.optDouble("long", 0), "province",
                p.optString("province"), "city", p.optString("city"), "county", p.optString("county"),
                "details", p.optString("details")));
        put(a, "addresses", kept);
        return new JSONArray();
    }

    // ---- fares and orders ----

    private JSONObject rule(String city) {
        JSONObject r = cities.optJSONObject(city);
        if (r == null) throw new Fail("该城市暂未开通服务");
        return r;
    }

    private static double baseFare(JSONObject r, double km, double minutes) {
        return Math.max(r.optDouble("minimum"), r.optDouble("start")
                + r.optDouble("perKm") * Math.max(0, km - r.optDouble("startKm")) + r.optDouble("perMinute") * minutes);
    }

    /** The fare of the order's class: express, special (callVehicleLevel 6) or pool (ordertype 1). */
    private double fare(JSONObject o, double km, double minutes) {
        JSONObject r = rule(o.optString("depCity"));
        double rate = o.optInt("ordertype") == 1 ? r.optDouble("poolRate")
                : o.optInt("callVehicleLevel") == 6 ? r.optDouble("specialRate") : 1;
        return round(baseFare(r, km, minutes) * rate);
    }

    private JSONArray priceEstimate(JSONObject p) {
        double km = p.optDouble("estimateTralvelDistance", 0);
        JSONObject r = rule(p.optString("depCity"));
        double base = baseFare(r, km, km / SPEED_KMH * 60);
        return arr(obj("pricekc", money(base), "pricezc", money(base * r.optDouble("specialRate")),
                "pricepc", money(base * r.optDouble("poolRate"))));
    }

    private JSONArray placeOrder(JSONObject p) throws JSONException {
        JSONObject me = me(p), o = new JSONObject(p.toString());
        String no = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date())
                + String.format(Locale.US, "%03d", ++nextOrder % 1000);
        o.remove("token");
        put(o, "orderNumber", no, "owner", me.optString("AKEY"), "state", 0, "orderTime", now(),
                "dep", place(p, "dep"), "des", place(p, "des"), "track", new JSONArray());
        orders.put(no, o);
        lastOrder = no;
        log("order " + no + " placed: " + o.optString("dep") + " -> " + o.optString("des"));
        return arr(obj("orderNumber", no));
    }

    private static String place(JSONObject p, String side) {
        StringBuilder name = new StringBuilder();
        for (String part : new String[] {"Province", "City", "County", "Details"}) {
            String s = p.optString(side + part);
            if (name.indexOf(s) < 0) name.append(s);
        }
        return name.toString();
    }

    private JSONObject myOrder(JSONObject p) {
        JSONObject o = orders.get(p.optString("orderNumber"));
        if (o == null || !o.optString("owner").equals(me(p).optString("AKEY"))) throw new Fail("订单不存在");
        return o;
    }

    private static double receivable(JSONObject o) {
        return o.has("fare") ? o.optDouble("fare") : o.optDouble("price", 0);
    }

    private static double actual(JSONObject o) {
        return o.has("paid") ? o.optDouble("paid") : o.has("payable") ? o.optDouble("payable") : receivable(o);
    }

    private JSONArray travelQuery(JSONObject p) {
        String me = me(p).optString("AKEY");
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject o : orders.values()) {
            if (!me.equals(o.optString("owner"))) continue;
            mine.add(0, obj("orderNumber", o.optString("orderNumber"), "orderTime", o.optString("orderTime"),
                    "dep", o.optString("dep"), "des", o.optString("des"), "actualMoney", money(actual(o)),
                    "receivableMoney", money(receivable(o)), "state", o.optInt("state"), "bookTime", o.opt("bookTime")));
        }
        return page(mine, p);
    }

    private JSONObject detail(JSONObject o) {
        advance(o);
        JSONObject d = driverOf(o) != null ? driverOf(o) : new JSONObject();
        return obj("receivableMoney", money(receivable(o)), "actualMoney", money(actual(o)),
                "orderGrade", o.optDouble("grade", 0), "content", o.optString("content"), "state", o.optInt("state"),
                "startLong", o.optDouble("depLong", 0), "startLat", o.optDouble("depLat", 0),
                "endLong", o.optDouble("desLong", 0), "endLat", o.optDouble("desLat", 0), "bookTime", o.opt("bookTime"),
                "driverName", d.optString("name"), "headUrl", d.optString("headUrl"), "licensePlate", d.optString("plate"),
                "vehicleModel", d.optString("model"), "vehicleColor", d.optInt("color"), "vehicleBrand", d.optString("brand"),
                "driverPhone", d.optString("phone"), "driverGrade", d.optDouble("grade", 0),
                "orderCount", d.optInt("orderCount"), "driverLat", d.optDouble("lat", 0), "driverLong", d.optDouble("long", 0));
    }

    private JSONArray cancelOrder(JSONObject p) {
        JSONObject o = myOrder(p), d = driverOf(o);
        int state = o.optInt("state");
        if (state != 0 && state != 1 && state != 2 && state != 13) throw new Fail("行程已开始,无法取消订单");
        if (d != null) {
            advance(o).remove("leg");
            put(d, "speed", 0).remove("order");
        }
        put(o, "state", 7, "reason", p.optString("reason"));
        return new JSONArray();
    }

    private JSONArray nearVehicles(JSONObject p) {
        double lat1 = p.optDouble("letfTopLat"), lat2 = p.optDouble("rightDownLat");
        double lng1 = p.optDouble("leftTopLong"), lng2 = p.optDouble("rightDownLong");
        JSONArray out = new JSONArray();
        for (int i = 0; i < cars.length(); i++) {
            JSONObject c = cars.optJSONObject(i);
            double lat = c.optDouble("lat"), lng = c.optDouble("long");
            if (lat >= Math.min(lat1, lat2) && lat <= Math.max(lat1, lat2)
                    && lng >= Math.min(lng1, lng2) && lng <= Math.max(lng1, lng2)) {
                out.put(obj("lat", lat, "long", lng));
            }
        }
        return out;
    }

    private JSONArray driverPosition(JSONObject p) {
        JSONObject o = myOrder(p), d = driverOf(o);
        if (d == null) throw new Fail("司机尚未接单");
        advance(o);
        return arr(obj("long", d.optDouble("long"), "lat", d.optDouble("lat"), "speed", d.optDouble("speed"),
                "direction", d.optInt("direction")));
    }

    private JSONArray trackTrip(JSONObject p) {
        JSONObject o = advance(myOrder(p));
        JSONArray track = o.optJSONArray("track");
        double km = pathKm(track);
        double price = o.has("fare") ? o.optDouble("fare")
                : track.length() == 0 ? 0 : fare(o, km, (System.currentTimeMillis() - o.optLong("startMs")) / 60000.0);
        return arr(obj("point", track, "distance", round(km), "price", price));
    }

    private JSONArray evaluation(JSONObject p) {
        JSONObject o = myOrder(p);
        if (o.optInt("state") != 6) throw new Fail("订单尚未完成,无法评价");
        if (o.has("grade")) throw new Fail("该订单已评价");
        put(o, "grade", p.optDouble("grade", 5), "content", p.optString("content"));
        return new JSONArray();
    }

    private JSONArray bill(JSONObject p) {
        JSONObject o = myOrder(p);
        if (!o.has("fare")) throw new Fail("行程尚未结束");
        double fare = o.optDouble("fare");
        return arr(obj("orderNumber", o.optString("orderNumber"), "tripFee", fare, "highwayFee", 0.0, "bridgeFee", 0.0,
                "parkFee", 0.0, "others", 0.0, "totalFee", fare, "mileage", o.optDouble("distance"),
                "duration", o.optInt("duration")));
    }

    // ---- coupons and payment ----

    private static boolean valid(JSONObject c) {
        return !c.optBoolean("used") && c.optString("expiredDate").compareTo(LocalDate.now().toString()) >= 0;
    }

    /** The account's usable coupons whose spending limit the fare reaches, as the app reads them. */
    private List<JSONObject> myCoupons(JSONObject a, double fare) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : coupons.values()) {
            if (c.optString("owner").equals(a.optString("AKEY")) && valid(c) && c.optDouble("useLimit", 0) <= fare) {
                JSONObject shown = obj();
                for (String k : new String[] {"couponNumber", "expiredDate", "canTrans", "useLimit", "type", "cash",
                        "accumulate", "discountRate", "discountMax"}) {
                    put(shown, k, c.opt(k));
                }
                out.add(shown);
            }
        }
        return out;
    }

    private JSONArray couponStatus(JSONObject p) {
        List<JSONObject> mine = myCoupons(me(p), Double.MAX_VALUE);
        String soon = LocalDate.now().plusDays(10).toString();
        int expiring = 0;
        for (JSONObject c : mine) if (c.optString("expiredDate").compareTo(soon) <= 0) expiring++;
        return arr(obj("couponNumber", mine.size(), "expiringNumber", expiring));
    }

    /** The coupons of couponList, each the caller's own and usable. */
    private List<JSONObject> chosen(JSONObject p) throws JSONException {
        String me = me(p).optString("AKEY");
        JSONArray list = list(p, "couponList");
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = coupons.get(list.getJSONObject(i).optString("couponNumber"));
            if (c == null || !c.optString("owner").equals(me) || !valid(c)) throw new Fail("优惠券不存在或已失效");
            out.add(c);
        }
        return out;
    }

    /** The fare after the coupons: one discount or non-stackable coupon alone, or stackable cash ones. */
    private static double afterCoupons(JSONObject o, List<JSONObject> chosen) {
        double fare = receivable(o), price = fare;
        for (JSONObject c : chosen) {
            if (chosen.size() > 1 && !(c.optInt("type") == 1 && c.optBoolean("accumulate"))) {
                throw new Fail("所选优惠券不能叠加使用");
            }
            if (fare < c.optDouble("useLimit", 0)) throw new Fail("车费未满足优惠券使用条件");
            price -= c.optInt("type") == 1 ? c.optDouble("cash", 0)
                    : Math.min(fare * (100 - c.optInt("discountRate")) / 100, c.optDouble("discountMax", 0));
        }
        return round(Math.max(0, price));
    }

    private JSONArray useCoupon(JSONObject p) throws JSONException {
        JSONObject o = myOrder(p);
        double price = afterCoupons(o, chosen(p));
        put(o, "payable", price);
        return arr(obj("price", money(price)));
    }

    private Object pay(JSONObject p) throws JSONException {
        JSONObject o = myOrder(p);
        if (o.optInt("state") != 5) throw new Fail("订单不在待支付状态");
        double price = afterCoupons(o, chosen(p));
        put(o, "payable", price);
        if (price <= 0) return "";
        String no = o.optString("orderNumber"), amount = money(price);
        if ("zfb".equals(p.optString("payType"))) {
            // Alipay's app payment expects an order string signed with the merchant's private key,
            // with the amount and subject carried inside biz_content. This string puts them at the
            // top level and has no sign or sign_type field.
            return arr(obj("orderStr", "app_id=" + ALIPAY_APP + "&method=alipay.trade.app.pay&out_trade_no=" + no
                    + "&total_amount=" + amount + "&subject=" + encode("车费 " + o.optString("dep") + " - " + o.optString("des"))
                    + "&timestamp=" + encode(now())));
        }
        if (!"wx".equals(p.optString("payType"))) throw new Fail("不支持的支付方式");
        String nonce = Long.toHexString(random.nextLong()), time = String.valueOf(System.currentTimeMillis() / 1000);
        // WeChat Pay issues the prepay id from its own unified-order call. Here it is built from
        // the order number and the amount in fen, under fixed app, partner and key values. The
        // sign that follows does keep WeChat's app-pay rule: the six fields in ASCII order, with
        // &key= appended, then MD5 in upper-case hex.
        String prepay = "wx" + no + (int) (price * 100);
        String signed = "appid=" + WX_APP + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + WX_PARTNER
                + "&prepayid=" + prepay + "&timestamp=" + time + "&key=" + WX_KEY;
        return arr(obj("orderStr", obj("appid", WX_APP, "partnerid", WX_PARTNER, "prepayid", prepay, "noncestr", nonce,
                "timestamp", time, "package", "Sign=WXPay", "sign", md5(signed)).toString()));
    }

    private JSONArray paySuccess(JSONObject p) throws JSONException {
        JSONObject o = myOrder(p);
        if (o.optInt("state") != 5) throw new Fail("订单不在待支付状态");
        List<JSONObject> used = chosen(p);
        double price = afterCoupons(o, used);
        for (JSONObject c : used) put(c, "used", true);
        put(o, "state", 6, "paid", price, "couponList", list(p, "couponList"));
        return new JSONArray();
    }

    private JSONObject giftable(String couponNumber, JSONObject owner) {
        JSONObject c = coupons.get(couponNumber);
        if (c == null || !c.optString("owner").equals(owner.optString("AKEY")) || !valid(c)) {
            throw new Fail("优惠券不存在或已失效");
        }
        if (!c.optBoolean("canTrans")) throw new Fail("该优惠券不可转赠");
        return c;
    }

    private JSONArray transIn(JSONObject p) {
        JSONObject me = me(p), from = sessions.get(p.optString("fromToken"));
        if (from == null) throw new Fail("转出方登录已失效");
        if (from == me) throw new Fail("不能转给自己");
        put(giftable(p.optString("couponNumber"), from), "owner", me.optString("AKEY"));
        return new JSONArray();
    }

    private JSONArray transOutTo(JSONObject p) {
        JSONObject me = me(p), c = giftable(p.optString("couponNumber"), me), to = null;
        String phone = p.optString("phoneNumber");
        if (p.optInt("type") == 1) {
            for (JSONObject d : drivers) if (d.optString("phone").equals(phone)) to = d;
        } else {
            to = accounts.get(phone);
        }
        if (to == null) throw new Fail("该用户不存在");
        if (to == me) throw new Fail("不能转给自己");
        put(c, "owner", to.optString("AKEY"));
        return new JSONArray();
    }

    // ---- the driver (control API) ----

    /** Publishes how many drivers the order has been offered to. */
    public synchronized void dispatch(String orderNumber, int notified) {
        JSONObject o = orderIn(orderNumber, 0);
        put(o, "notified", notified);
        publishFor(o, "/order/dispatch/status", obj("notified", notified, "ordernumber", orderNumber));
    }

    /** The nearest free seed driver takes the order and heads for the pickup: state 1, or 13 when booked. */
    public synchronized void accept(String orderNumber) {
        JSONObject o = orderIn(orderNumber, 0), best = null;
        for (JSONObject d : drivers) {
            if (!d.has("order") && (best == null || km(d, o, "dep") < km(best, o, "dep"))) best = d;
        }
        if (best == null) throw new IllegalStateException("no free driver");
        put(best, "order", orderNumber);
        put(o, "driver", drivers.indexOf(best));
        leg(o, best, "dep");
        status(o, o.has("bookTime") ? 13 : 1);
    }

    /** The driver is at the pickup: state 2. */
    public synchronized void arrive(String orderNumber) {
        JSONObject o = orderIn(orderNumber, 1, 13);
        put(driverOf(o), "lat", o.optDouble("depLat"), "long", o.optDouble("depLong"), "speed", 0);
        o.remove("leg");
        status(o, 2);
    }

    /** The trip begins at the pickup and heads for the destination: state 4. */
    public synchronized void start(String orderNumber) {
        JSONObject o = orderIn(orderNumber, 2);
        put(o, "startMs", System.currentTimeMillis(), "track", new JSONArray());
        addPoint(o, o.optDouble("depLat"), o.optDouble("depLong"));
        leg(o, driverOf(o), "des");
        status(o, 4);
    }

    /** The car reaches the destination; the fare follows the distance driven and the time: state 5. */
    public synchronized void end(String orderNumber) {
        JSONObject o = advance(orderIn(orderNumber, 4)), d = driverOf(o);
        o.remove("leg");
        addPoint(o, o.optDouble("desLat"), o.optDouble("desLong"));
        put(d, "lat", o.optDouble("desLat"), "long", o.optDouble("desLong"), "speed", 0,
                "orderCount", d.optInt("orderCount") + 1);
        d.remove("order");
        double km = round(pathKm(o.optJSONArray("track")));
        double minutes = Math.max((System.currentTimeMillis() - o.optLong("startMs")) / 60000.0, km / SPEED_KMH * 60);
        put(o, "distance", km, "duration", (int) Math.round(minutes), "fare", fare(o, km, minutes));
        status(o, 5);
    }

    private JSONObject orderIn(String orderNumber, int... states) {
        JSONObject o = orders.get(orderNumber);
        if (o == null) throw new IllegalArgumentException("no order " + orderNumber);
        for (int s : states) if (o.optInt("state") == s) return o;
        throw new IllegalStateException("order " + orderNumber + " is in state " + o.optInt("state"));
    }

    private void status(JSONObject o, int state) {
        put(o, "state", state);
        publishFor(o, "/order/status", obj("status", state, "ordernumber", o.optString("orderNumber")));
    }

    private void publishFor(JSONObject o, String topic, JSONObject payload) {
        JSONObject a = accountByKey(o.optString("owner"));
        if (a == null || !sessions.containsValue(a)) {
            log("order " + o.optString("orderNumber") + ": passenger not logged in, nothing published");
        } else {
            publish("htyc/platform/" + a.optString("token") + topic, payload.toString());
        }
    }

    private JSONObject driverOf(JSONObject o) {
        int i = o.optInt("driver", -1);
        return i < 0 ? null : drivers.get(i);
    }

    private void leg(JSONObject o, JSONObject d, String side) {
        double lat = o.optDouble(side + "Lat"), lng = o.optDouble(side + "Long");
        put(o, "leg", obj("fromLat", d.optDouble("lat"), "fromLong", d.optDouble("long"), "toLat", lat, "toLong", lng,
                "t", System.currentTimeMillis()));
        put(d, "speed", SPEED_KMH * 10, "direction", bearing(d.optDouble("lat"), d.optDouble("long"), lat, lng));
    }

    /** Moves the order's driver along the current leg by the time since it began; a trip records the point. */
    private JSONObject advance(JSONObject o) {
        JSONObject leg = o.optJSONObject("leg"), d = driverOf(o);
        if (leg == null || d == null) return o;
        double lat1 = leg.optDouble("fromLat"), lng1 = leg.optDouble("fromLong");
        double lat2 = leg.optDouble("toLat"), lng2 = leg.optDouble("toLong"), km = km(lat1, lng1, lat2, lng2);
        double f = km <= 0 ? 1 : Math.min(1, (System.currentTimeMillis() - leg.optLong("t")) / 3.6e6 * SPEED_KMH / km);
        put(d, "lat", lat1 + (lat2 - lat1) * f, "long", lng1 + (lng2 - lng1) * f, "speed", f < 1 ? SPEED_KMH * 10 : 0);
        if (o.optInt("state") == 4) addPoint(o, d.optDouble("lat"), d.optDouble("long"));
        return o;
    }

    private static void addPoint(JSONObject o, double lat, double lng) {
        JSONArray track = o.optJSONArray("track");
        JSONObject last = track.optJSONObject(track.length() - 1);
        if (last == null || last.optDouble("lat") != lat || last.optDouble("long") != lng) {
            track.put(obj("long", lng, "lat", lat));
        }
    }

    private static double pathKm(JSONArray track) {
        double km = 0;
        for (int i = 1; i < track.length(); i++) {
            JSONObject a = track.optJSONObject(i - 1), b = track.optJSONObject(i);
            km += km(a.optDouble("lat"), a.optDouble("long"), b.optDouble("lat"), b.optDouble("long"));
        }
        return km;
    }

    private static double km(JSONObject d, JSONObject o, String side) {
        return km(d.optDouble("lat"), d.optDouble("long"), o.optDouble(side + "Lat"), o.optDouble(side + "Long"));
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    /** Heading in degrees clockwise from north. */
    private static int bearing(double lat1, double lng1, double lat2, double lng2) {
        double deg = Math.toDegrees(Math.atan2((lng2 - lng1) * Math.cos(Math.toRadians(lat1)), lat2 - lat1));
        return (int) Math.round((deg + 360) % 360);
    }

    // ---- what the stand-in kept, for tests ----

    /** The last code sent to the phone, or null. */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    /** The account as kept (password in Base64, headUrl, addresses, token...), or null. */
    public synchronized JSONObject account(String phone) {
        return accounts.containsKey(phone) ? copy(accounts.get(phone)) : null;
    }

    /** The order as kept (the placeOrder params plus state, reason, driver, track, fare...), or null. */
    public synchronized JSONObject order(String orderNumber) {
        return orders.containsKey(orderNumber) ? copy(orders.get(orderNumber)) : null;
    }

    /** Requires a new version of the passenger app from now on, as getRequiredVersion answers. */
    public synchronized void release(int versionCode, String versionName, String versionDesc) {
        put(version, "versionCode", versionCode, "versionName", versionName, "versionDesc", versionDesc);
    }

    public synchronized String lastOrderNumber() {
        return lastOrder;
    }

    /** The coupon as kept: its owner is the AKEY of an account or a driver (D1..), used once paid with. */
    public synchronized JSONObject coupon(String couponNumber) {
        return coupons.containsKey(couponNumber) ? copy(coupons.get(couponNumber)) : null;
    }

    public synchronized JSONArray complaints() {
        try {
            return new JSONArray(complaints.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers ----

    static JSONObject put(JSONObject o, Object... keysAndValues) {
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject obj(Object... keysAndValues) {
        return put(new JSONObject(), keysAndValues);
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray arr(JSONObject item) {
        return new JSONArray().put(item);
    }

    private static JSONArray listOf(List<JSONObject> items) {
        JSONArray out = new JSONArray();
        for (JSONObject o : items) out.put(o);
        return out;
    }

    /** The page `page` (from 0) of `pageSize` items. */
    private static JSONArray page(List<JSONObject> items, JSONObject p) {
        int size = Math.max(1, p.optInt("pageSize", 10)), from = Math.max(0, p.optInt("page")) * size;
        return listOf(items.subList(Math.min(from, items.size()), Math.min(from + size, items.size())));
    }

    /** A parameter that holds a JSON array, as an array or as its text; empty when absent. */
    private static JSONArray list(JSONObject p, String key) throws JSONException {
        Object v = p.opt(key);
        return v instanceof JSONArray ? (JSONArray) v : v == null || v == JSONObject.NULL ? new JSONArray()
                : new JSONArray(v.toString());
    }

    private static String base64(String plain) {
        return Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String money(double v) {
        return String.format(Locale.US, "%.2f", v);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static void log(String line) {
        System.out.println("[server] " + line);
    }
}
