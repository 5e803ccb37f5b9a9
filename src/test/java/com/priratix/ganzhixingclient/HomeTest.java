/*
 * Exercises the home screen with its Baidu map, the place picker and the order options against the
 * StubServer. Most tests start from homeWithFix, which logs in, starts PushService by hand and
 * feeds in one GPS fix, then waits for the reverse-geocoded departure and a car marker. From
 * there, priced picks a destination through PoiActivity and waits for the price footer, and
 * orderParams reads the placeOrder request that the call button hands to CallingCarActivity.
 * Dialogs, toasts and started intents are read through Robolectric shadows, and assertExits
 * catches System.exit with a temporary SecurityManager.
 */
package com.priratix.ganzhixingclient;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.priratix.ganzhixingclient.activity.CallingCarActivity;
import com.priratix.ganzhixingclient.activity.DrawerActivity;
import com.priratix.ganzhixingclient.activity.MessageTypeActivity;
import com.priratix.ganzhixingclient.activity.PoiActivity;
import com.priratix.ganzhixingclient.activity.ScheduleActivity;
import com.priratix.ganzhixingclient.activity.SettingActivity;
import com.priratix.ganzhixingclient.activity.UserInfoActivity;
import com.priratix.ganzhixingclient.activity.WalletActivity;
import com.priratix.ganzhixingclient.adapter.model.CityItem;
import com.priratix.ganzhixingclient.db.MessageDao;
import com.priratix.ganzhixingclient.geo.CoordTransform;
import com.priratix.ganzhixingclient.geo.GeoPoint;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.model.LoginInfo;
import com.priratix.ganzhixingclient.model.Message2;
import com.priratix.ganzhixingclient.model.UserBrief;
import com.priratix.ganzhixingclient.service.PushService;
import com.priratix.ganzhixingclient.view.PickerView;
import com.priratix.ganzhixingclient.view.stickylistview.lettersidebar.LetterSideBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen and the place picker it opens. */
public class HomeTest extends AppTest {
    /** The device's GPS fix (WGS-84): where one of the server's cars stands, near Tiananmen. */
    private static final double LAT = 39.9120, LNG = 116.4010;
    /**
     * Set by each test, through homeWithFix or loginToHome, before any helper that reads its
     * views.
     */
    private DrawerActivity home;

    @Before
    public void forgetLastFix() {
        // PushService keeps the last fix in a static field; clearing it keeps an earlier test's
        // fix from centring this map.
        PushService.lastLocation = null;
        // GPS starts on; the GPS-off test switches it off again.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    private BaiduMap map() {
        return ((MapView) home.findViewById(R.id.mapView)).getMap();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private int shown(int id) {
        return home.findViewById(id).getVisibility();
    }

    private int count(Class<? extends Overlay> type) {
        int n = 0;
        for (Overlay overlay : map().getOverlays()) {
            n += type.isInstance(overlay) ? 1 : 0;
        }
        return n;
    }

    /**
     * A tolerance of 1e-9 degrees is far below any real distance, so the two points must match in
     * value.
     */
    private static void assertAt(LatLng expected, LatLng actual) {
        assertEquals(expected.latitude, actual.latitude, 1e-9);
        assertEquals(expected.longitude, actual.longitude, 1e-9);
    }

    private static LatLng fix() {
        // Only valid once a fix has arrived; before that, lastLocation is null and this throws.
        return new LatLng(PushService.lastLocation.getLatitude(), PushService.lastLocation.getLongitude());
    }

    /** Logs in, runs the location service that the login started, and gives the device its GPS fix. */
    private void homeWithFix() {
        home = loginToHome();
        Intent service;
        // Login may start other services before PushService, so earlier ones are skipped; if
        // PushService was never started, the loop reaches a null intent and fails.
        do {
            service = shadowOf(app).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(PushService.class.getName()));
        // Robolectric does not run started services on its own, so the service is created and
        // given a single start command here.
        Robolectric.buildService(PushService.class, service).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LNG);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The reverse-geocoded departure, and the one car in sight at the close zoom of a first fix.
        waitUntil(() -> text(R.id.tv_dep).endsWith("附近)") && count(Marker.class) == 1);
    }

    private PoiActivity openPicker(int field) {
        home.findViewById(field).performClick();
        PoiActivity poi = next(home, PoiActivity.class);
        ListView list = poi.findViewById(R.id.lv_poi);
        // The picker is ready once its single header is in place and at least one row follows it.
        waitUntil(() -> list.getHeaderViewsCount() == 1 && list.getCount() > 1);
        return poi;
    }

    /** Searches the keyword in the picker and picks the result at `index`; returns where that place is. */
    private static LatLng search(PoiActivity poi, String keyword, int index) {
        ((EditText) poi.findViewById(R.id.et_search)).setText(keyword);
        ListView list = poi.findViewById(R.id.lv_poi);
        // Header rows come first, so every result index is offset by the header count.
        int first = list.getHeaderViewsCount();
        // The first result must contain the keyword, so the default list or an earlier search
        // never counts as this search's answer.
        waitUntil(() -> list.getCount() > first + index && ((UserBrief) list.getItemAtPosition(first)).getName().contains(keyword));
        UserBrief place = (UserBrief) list.getItemAtPosition(first + index);
        // Clicking a result picks it and finishes the picker.
        list.performItemClick(null, first + index, 0);
        waitUntil(poi::isFinishing);
        // The picker keeps the latitude in the longitude field and the longitude in the latitude field.
        return new LatLng(place.getLongitude(), place.getLatitude());
    }

    /** Hands the picker's answer back to the screen that opened it. */
    private static void answer(Activity from, Intent request, Activity picker) {
        shadowOf(from).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Picks the destination through the picker and waits for the price; returns where it is. */
    private LatLng priced() {
        PoiActivity poi = openPicker(R.id.tv_des);
        // Takes the fifth result, at index 4, for the keyword.
        LatLng place = search(poi, "大学", 4);
        answer(home, poi.getIntent(), poi);
        // The footer holds the prices, and the info window holds the trip duration.
        waitUntil(() -> shown(R.id.ll_footer) == View.VISIBLE && map().getInfoWindow() != null);
        return place;
    }

    /**
     * findViewsWithText matches substrings regardless of case, so only an exact text match is
     * returned; a missing label fails the test.
     */
    private static View labelled(View root, String label) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(label)) {
                return view;
            }
        }
        throw new AssertionError("no " + label);
    }

    private static void click(Dialog dialog, String label) {
        labelled(dialog.getWindow().getDecorView(), label).performClick();
        // Idling runs whatever the click posted, such as the dialog closing.
        shadowOf(getMainLooper()).idle();
    }

    private Dialog dialogSaying(String text) {
        // The latest dialog must be showing and must contain the text, so a dismissed earlier
        // dialog does not match.
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing() && texts(latestDialog().getWindow().getDecorView()).contains(text));
        return latestDialog();
    }

    private Intent started() {
        // Each call removes the intent it returns, so the next call sees the following one.
        return shadowOf(home).getNextStartedActivity();
    }

    private JSONObject orderParams() throws Exception {
        home.findViewById(R.id.btn_call).performClick();
        Intent calling = started();
        assertEquals(CallingCarActivity.class.getName(), calling.getComponent().getClassName());
        // The whole request travels as a JSON string extra; only its params object is returned.
        JSONObject request = new JSONObject(calling.getStringExtra("order_str"));
        assertEquals("placeOrder", request.getString("method"));
        return request.getJSONObject("params");
    }

    private void back() {
        // Only ACTION_DOWN is sent, because the screen handles back in onKeyDown.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Runs what must end the app, with the JVM's exit stopped by an exception. */
    private static void assertExits(Runnable action) {
        // The status stays at -1 unless exit is attempted, in which case it holds the exit code.
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing stops the JVM from exiting, and the exception unwinds out of the
                // action.
                throw new SecurityException("exit " + code);
            }
        });
        try {
            action.run();
        } catch (RuntimeException e) {
            // Only an exception that came without an exit attempt is rethrown; the one raised by
            // checkExit is expected.
            if (status[0] == -1) {
                throw e;
            }
        } finally {
            // Restored in finally, so later tests run without the manager even if the action
            // fails.
            System.setSecurityManager(null);
        }
        // Exit must have been attempted, and with status 0.
        assertEquals(0, status[0]);
    }

    @Test
    public void theFixCentresTheMapAndNamesTheDeparture() {
        homeWithFix();
        assertAt(fix(), map().getMapStatus().target);
        assertEquals(fix().latitude, map().getLocationData().latitude, 1e-9);
        assertEquals("东城区(东城区中心东北", text(R.id.tv_dep).substring(0, 11));
        // Moving the map away from the fix shows the locate button, and clicking it recentres the
        // map on the fix.
        map().animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(new LatLng(39.95, 116.45)).build()));
        assertEquals(View.VISIBLE, shown(R.id.iv_location));
        home.findViewById(R.id.iv_location).performClick();
        assertAt(fix(), map().getMapStatus().target);
    }

    @Test
    public void gpsOffAsksToOpenTheLocationSettings() {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        home = loginToHome();
        click(dialogSaying("请打开GPS连接"), "设置");
        // The dialog's settings button opens the system location settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());
    }

    @Test
    public void draggingTheMapMovesTheDepartureAndShowsTheCarsInSight() {
        homeWithFix();
        String before = text(R.id.tv_dep);
        // A drag ends with the map a little south-west and zoomed out: all six cars of the server are in sight.
        map().animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(new LatLng(39.905, 116.395)).zoom(14).build()));
        // Right after the move, the departure shows the loading text until the new reverse geocode
        // arrives.
        assertEquals(home.getString(R.string.loading_location), text(R.id.tv_dep));
        waitUntil(() -> text(R.id.tv_dep).endsWith("附近)") && count(Marker.class) == 6);
        assertNotEquals(before, text(R.id.tv_dep));
    }

    @Test
    public void aSearchedDestinationIsPricedAndRoutedAndBackResets() throws Exception {
        homeWithFix();
        LatLng place = priced();
        double km = DistanceUtil.getDistance(fix(), place) / 1000;
        // The expected prices come from the server's own priceEstimate for the same city and
        // straight-line distance, so the screen must price by that distance.
        JSONObject estimate = new JSONArray(server.handle("priceEstimate", new JSONObject().put("depCity", "北京市")
                .put("estimateTralvelDistance", km)).getString("data")).getJSONObject(0);
        assertEquals("快车\n预估" + estimate.getString("pricekc") + "元", text(R.id.rb_kc));
        assertEquals("专车\n预估" + estimate.getString("pricezc") + "元", text(R.id.rb_zc));
        assertEquals("接受拼车，拼成一口价" + estimate.getString("pricepc") + "元", text(R.id.cb_pc));
        assertTrue(text(R.id.tv_des).startsWith("东城区"));
        InfoWindow duration = map().getInfoWindow();
        assertAt(place, duration.getPosition());
        // The duration assumes 30 km/h: for 3 km, 3000 / (30 / 3.6) = 360 s, which rounds to 360
        // and then divides by 60 into 6 minutes, with integer division dropping any part minute.
        assertEquals(Math.round(km * 1000 / (30 / 3.6)) / 60 + "分钟", ((TextView) duration.getView()).getText().toString());
        assertEquals(1, count(Polyline.class));
        // the back arrow, then the back key, return to picking
        home.findViewById(R.id.iv_drawer).performClick();
        // The back arrow returns to picking: the bottom bar is back, the footer is gone, the
        // destination is cleared and every overlay is removed.
        assertEquals(View.VISIBLE, shown(R.id.ll_bottom));
        assertEquals(View.GONE, shown(R.id.ll_footer));
        assertEquals(home.getString(R.string.where_will_you_go), text(R.id.tv_des));
        assertTrue(map().getOverlays().isEmpty());
        priced();
        back();
        assertEquals(View.VISIBLE, shown(R.id.ll_bottom));
        // With prices showing, the back key also returns to picking and does not open the drawer.
        assertFalse(((DrawerLayout) home.findViewById(R.id.drawerLayout)).isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void aSavedHomeIsOfferedAndLandsWhereItIs() throws Exception {
        homeWithFix();
        PoiActivity poi = openPicker(R.id.tv_dep);
        // no home yet: the header opens a picker for it, and the pick is saved
        poi.findViewById(R.id.ll_home).performClick();
        // The request is peeked before next takes it, because answer needs it to deliver the
        // result.
        Intent request = shadowOf(poi).peekNextStartedActivityForResult().intent;
        PoiActivity forHome = next(poi, PoiActivity.class);
        LatLng park = search(forHome, "公园", 2);
        answer(poi, request, forHome);
        waitUntil(() -> ((TextView) poi.findViewById(R.id.tv_home)).getText().toString().startsWith("东城区"));
        // The saved home is the account's first address, with label 0 and the picked coordinates
        // under lat and long.
        JSONObject saved = server.account(PHONE).getJSONArray("addresses").getJSONObject(0);
        assertEquals(0, saved.getInt("label"));
        assertEquals(park.latitude, saved.getDouble("lat"), 1e-9);
        assertEquals(park.longitude, saved.getDouble("long"), 1e-9);
        // a new picker lists it from addressQuery
        answer(home, poi.getIntent(), poi);
        PoiActivity again = openPicker(R.id.tv_dep);
        // A fresh picker reads the saved home back from the server and shows its details text.
        assertEquals(saved.getString("details"), ((TextView) again.findViewById(R.id.tv_home)).getText().toString());
        again.findViewById(R.id.ll_home).performClick();
        // With a home saved, tapping it answers the picker at once, and the map recentres on the
        // park.
        answer(home, again.getIntent(), again);
        assertAt(park, map().getMapStatus().target);
        waitUntil(() -> text(R.id.tv_dep).endsWith("附近)"));
    }

    @Test
    public void theCityListFiltersByPinyinAndTheSearchGoesToThePickedCity() {
        homeWithFix();
        PoiActivity poi = openPicker(R.id.tv_des);
        EditText city = poi.findViewById(R.id.et_city);
        city.requestFocus();
        waitUntil(() -> poi.findViewById(R.id.stickyListView) != null);
        ListView cities = poi.findViewById(R.id.stickyListView);
        assertEquals(45, cities.getCount());
        assertEquals("当前定位城市：北京市", ((TextView) poi.findViewById(R.id.tv_city)).getText().toString());
        // the side bar jumps to the first city under its letter
        LetterSideBar bar = poi.findViewById(R.id.letterSideBar);
        // Touches the 27-slot bar in the middle of its third slot, 2.5/27 of its height down; the
        // list must then scroll to its first C city.
        float y = bar.getHeight() * 2.5f / 27;
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        int firstC = 0;
        while (!((CityItem) cities.getItemAtPosition(firstC)).getSortLetter().equals("C")) {
            firstC++;
        }
        assertTrue(firstC > 0);
        assertEquals(firstC, cities.getFirstVisiblePosition());
        // Typing pinyin narrows the list to the matching cities.
        city.setText("shang");
        waitUntil(() -> cities.getCount() == 1);
        assertEquals("上海市", ((CityItem) cities.getItemAtPosition(0)).getName());
        cities.performItemClick(null, 0, 0);
        // Picking a city writes its name into the field without the trailing city character.
        assertEquals("上海", city.getText().toString());
        ListView list = poi.findViewById(R.id.lv_poi);
        // The search follows the picked city: the first result after the header then starts with
        // that city's name.
        waitUntil(() -> ((UserBrief) list.getItemAtPosition(1)).getName().startsWith("上海"));
    }

    @Test
    public void carOptionsRedrawTheRouteAndGoIntoTheOrder() throws Exception {
        homeWithFix();
        priced();
        // The digits and point of the pool label give the fixed price that the order must carry.
        String pool = text(R.id.cb_pc).replaceAll("[^0-9.]", "");
        home.findViewById(R.id.cb_pc).performClick();
        // a pool ride shows its two ends without a driving route
        assertEquals(View.VISIBLE, shown(R.id.ll_pc));
        // A pool ride shows its two ends without a route line or a duration window.
        assertEquals(0, count(Polyline.class));
        assertNull(map().getInfoWindow());
        home.findViewById(R.id.ll_num).performClick();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 2, 0);
        home.findViewById(R.id.ll_other).performClick();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 1, 0);
        assertEquals("携带宠物不建议拼车", ShadowToast.getTextOfLatestToast());
        assertEquals("3人 >", text(R.id.tv_num));
        JSONObject order = orderParams();
        // The order carries the pool type, the three passengers, the chosen extra and the pool's
        // fixed price, while callVehicleLevel stays 5 as for express.
        assertEquals(1, order.getInt("ordertype"));
        assertEquals(5, order.getInt("callVehicleLevel"));
        assertEquals(3, order.getInt("passengerNumber"));
        assertEquals(1, order.getInt("orderaddition"));
        assertEquals(pool, order.getString("price"));
    }

    @Test
    public void specialAfterPoolIsOrderedAsSpecial() throws Exception {
        homeWithFix();
        priced();
        home.findViewById(R.id.cb_pc).performClick();
        home.findViewById(R.id.rb_zc).performClick();
        // Choosing special unticks the pool, and the route and duration window come back.
        assertFalse(((CheckBox) home.findViewById(R.id.cb_pc)).isChecked());
        waitUntil(() -> count(Polyline.class) == 1 && map().getInfoWindow() != null);
        JSONObject order = orderParams();
        // Special is sent as level 6 with ordertype 0, at the special price shown on its button.
        assertEquals(6, order.getInt("callVehicleLevel"));
        assertEquals(0, order.getInt("ordertype"));
        assertEquals(text(R.id.rb_zc).replaceAll("[^0-9.]", ""), order.getString("price"));
    }

    @Test
    public void callingOpensTheCallingScreenWithThePlaceOrderRequest() throws Exception {
        homeWithFix();
        LatLng place = priced();
        String express = text(R.id.rb_kc).replaceAll("[^0-9.]", "");
        JSONObject order = orderParams();
        assertEquals(PrefsManager.getDefaultPrefs().getString("token", ""), order.getString("token"));
        assertEquals(5, order.getInt("callVehicleLevel"));
        assertEquals(0, order.getInt("ordertype"));
        assertEquals(express, order.getString("price"));
        // The departure comes back to the fix's values within 1e-4 degrees, a looser bound than
        // the destination's.
        assertEquals(LAT, order.getDouble("depLat"), 1e-4);
        assertEquals(LNG, order.getDouble("depLong"), 1e-4);
        // The destination was picked in BD-09, so its expected values come from
        // CoordTransform.fromBd09.
        GeoPoint des = CoordTransform.fromBd09(place.latitude, place.longitude);
        assertEquals(des.getLatitude(), order.getDouble("desLat"), 1e-9);
        assertEquals(des.getLongitude(), order.getDouble("desLong"), 1e-9);
        assertEquals("北京市", order.getString("desCity"));
        // An immediate order has no bookTime.
        assertFalse(order.has("bookTime"));
        assertEquals(View.VISIBLE, shown(R.id.ll_bottom));
    }

    @Test
    public void aBookedTimeGoesIntoThePriceAndTheOrder() throws Exception {
        homeWithFix();
        home.findViewById(R.id.rb_appoint).performClick();
        assertEquals(View.VISIBLE, shown(R.id.tv_time));
        home.findViewById(R.id.tv_time).performClick();
        Dialog picker = latestDialog();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // turn the day wheel on by one: the same time tomorrow
        PickerView dayWheel = find(picker.getWindow().getDecorView());
        // Treats the wheel as 18 equal parts, with a row 2.8 parts high; dragging up by a little
        // over one row moves the day on by one.
        float row = dayWheel.getHeight() / 18f * 2.8f;
        dayWheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 2 * row, 0));
        dayWheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, row - 2, 0));
        dayWheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, row - 2, 0));
        waitUntil(() -> dayWheel.getSelect() == 1);
        click(picker, "确定");
        String time = text(R.id.tv_time);
        // The picked time is parsed back in the screen's format; it must lie more than 86,000,000
        // ms (about 23.9 hours) and less than two days ahead.
        long millis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
        long now = new Date().getTime();
        assertTrue(time, millis > now + 86_000_000L && millis < now + 2 * 86_400_000L);
        priced();
        assertEquals(time, text(R.id.tv_order_time));
        // A booking hides the pool option and shows the booked time in the footer.
        assertEquals(View.GONE, shown(R.id.cb_pc));
        assertEquals(time, orderParams().getString("bookTime"));
    }

    private static PickerView find(View view) {
        if (view instanceof PickerView) {
            return (PickerView) view;
        }
        // Searches depth-first and returns the first PickerView found, or null if there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            PickerView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aBookingWithoutATimeIsNotPriced() {
        homeWithFix();
        home.findViewById(R.id.rb_appoint).performClick();
        PoiActivity poi = openPicker(R.id.tv_des);
        search(poi, "大学", 0);
        answer(home, poi.getIntent(), poi);
        // Without a booked time, picking a destination only raises a toast, and no price is shown.
        assertEquals("请选择预约时间", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, shown(R.id.ll_footer));
    }

    @Test
    public void aNewerRequiredVersionOnlyLetsTheUserUpdate() {
        // Publishes a newer release with notes separated by semicolons; the dialog must list them
        // one per line.
        server.release(2, "2.0", "更快;更稳");
        home = loginToHome();
        Dialog update = dialogSaying("版本更新:2.0");
        assertTrue(texts(update.getWindow().getDecorView()).contains("更快\n更稳"));
        // The dialog cannot be cancelled, so updating is the only way on.
        assertFalse(shadowOf(update).isCancelable());
        // Updating opens the market page and exits with status 0, and the login flag stays set.
        assertExits(() -> click(update, "立即更新"));
        assertEquals("market://details?id=com.priratix.ganzhixingclient", started().getDataString());
        assertTrue(PrefsManager.getDefaultPrefs().getBoolean("is_login", false));
    }

    @Test
    public void withoutAnAppMarketTheUpdateOpensTheBrowser() {
        server.release(2, "2.0", "更快");
        // With activity checking on, an intent that nothing can resolve fails, so the market link
        // finds no handler and only the browser registered for http can open.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("web.browser", "web.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        home = loginToHome();
        click(dialogSaying("版本更新:2.0"), "立即更新");
        assertExits(() -> click(dialogSaying("请使用浏览器进行下载安装"), "打开浏览器"));
        assertEquals("http", started().getScheme());
    }

    @Test
    public void anUnfinishedTripLeadsToTheOrderList() throws Exception {
        home = loginToHome();
        // An order placed directly on the server with the session token is left unfinished, so a
        // freshly built home screen asks about it.
        server.handle("placeOrder", new JSONObject().put("token", PrefsManager.getDefaultPrefs().getString("token", "")));
        home = Robolectric.buildActivity(DrawerActivity.class, home.getIntent()).setup().get();
        click(dialogSaying("您有尚未完成的订单!"), "立即查看");
        assertEquals(ScheduleActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void expiringCouponsAreKeptAsAMessage() throws Exception {
        home = loginToHome();
        List<List<Message2>> found = new ArrayList<>();
        // Each round queries from scratch; the short sleep and the idle let the database thread
        // deliver its answer before the check.
        waitUntil(() -> {
            found.clear();
            MessageDao.getInstance().queryMessages(PHONE, 0, found::add);
            SystemClock.sleep(50);
            shadowOf(getMainLooper()).idle();
            return found.size() == 1 && found.get(0).size() == 1;
        });
        // The stored message records how many coupons are expiring.
        assertEquals(2, new JSONObject(found.get(0).get(0).getContent()).getInt("expiringNumber"));
    }

    @Test
    public void theDrawerShowsThePassengerAndOpensEachPage() {
        home = loginToHome();
        NavigationView navigation = home.findViewById(R.id.navigationView);
        View header = navigation.getHeaderView(0);
        // The drawer header shows the masked number, and tapping the picture opens the profile
        // with the login info.
        assertEquals("138****8000", ((TextView) header.findViewById(R.id.tv_tel)).getText().toString());
        header.findViewById(R.id.sdv_pic).performClick();
        Intent profile = started();
        assertEquals(UserInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("张三", ((LoginInfo) profile.getSerializableExtra("login_info")).getNickName());
        // The menu items and the pages they must open are paired by index.
        int[] items = {R.id.nav_schedule, R.id.nav_wallet, R.id.nav_message, R.id.nav_setting};
        Class<?>[] pages = {ScheduleActivity.class, WalletActivity.class, MessageTypeActivity.class, SettingActivity.class};
        for (int i = 0; i < items.length; i++) {
            navigation.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(pages[i].getName(), started().getComponent().getClassName());
        }
        navigation.getMenu().performIdentifierAction(R.id.nav_custom_service, 0);
        Intent dial = started();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // Customer service dials the number held in the app's resources.
        assertEquals("tel:" + home.getString(R.string.custom_service_phone_number), dial.getDataString());
    }

    @Test
    public void backClosesTheDrawerThenTwoPressesLeaveKeepingTheLogin() {
        home = loginToHome();
        DrawerLayout drawer = home.findViewById(R.id.drawerLayout);
        drawer.openDrawer(GravityCompat.START, false);
        back();
        // Allows up to 100 rounds of 20 ms for the drawer to close; computeScroll moves the slide
        // along because no frames are drawn.
        for (int i = 0; i < 100 && drawer.isDrawerOpen(GravityCompat.START); i++) {
            // the drawer slides shut frame by frame
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(home.isFinishing());
        // Letting three seconds pass means the next back press only warns.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        back();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        // The second press exits with status 0, finishes the screen and stops PushService, while
        // the login flag stays set.
        assertExits(this::back);
        assertTrue(home.isFinishing());
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(PrefsManager.getDefaultPrefs().getBoolean("is_login", false));
    }
}
