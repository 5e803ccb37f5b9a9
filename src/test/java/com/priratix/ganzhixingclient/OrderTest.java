/*
 * Drives the passenger app under Robolectric, from login through calling a car, the order list,
 * the live order screen, payment, review and complaint, against the `server` field inherited from
 * the superclass. Helpers put orders straight onto that server through `call`, `order` and its
 * accept, arrive, start and end steps, and then walk the UI. `open` turns the intent an activity
 * last started into a real, resumed activity and records its controller in `screens`, so
 * `closeScreens` tears it down after each test. `runPush` must follow login and each server status
 * change, so that `PushService` gets every start intent. `waitUntil` polls for the asynchronous
 * network and push work before each assertion.
 */
package com.priratix.ganzhixingclient;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import com.tencent.mm.opensdk.constants.Build;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.priratix.ganzhixingclient.activity.AssessOrDetailActivity;
import com.priratix.ganzhixingclient.activity.CallingCarActivity;
import com.priratix.ganzhixingclient.activity.DrawerActivity;
import com.priratix.ganzhixingclient.activity.ScheduleActivity;
import com.priratix.ganzhixingclient.activity.ScheduleStateActivity;
import com.priratix.ganzhixingclient.activity.CheckDetailActivity;
import com.priratix.ganzhixingclient.activity.ComplainActivity;
import com.priratix.ganzhixingclient.activity.ScheduleTrackActivity;
import com.priratix.ganzhixingclient.activity.SendMessageActivity;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.fragment.PayFragment;
import com.priratix.ganzhixingclient.fragment.SchedulingFragment;
import com.priratix.ganzhixingclient.fragment.SubscribeFragment;
import com.priratix.ganzhixingclient.fragment.WaitingForReceivingFragment;
import com.priratix.ganzhixingclient.geo.CoordTransform;
import com.priratix.ganzhixingclient.geo.GeoPoint;
import com.priratix.ganzhixingclient.model.UserBrief;
import com.priratix.ganzhixingclient.model.Venue;
import com.priratix.ganzhixingclient.service.PushService;
import com.priratix.ganzhixingclient.view.DriverInfoView;
import com.priratix.ganzhixingclient.wxapi.WXPayEntryActivity;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calling a car, the order list and the live order screen, from the app's start. */
public class OrderTest extends AppTest {
    /** Pickup (Tiananmen) and destination (Beijing station), WGS-84 as the server keeps them. */
    static final double DEP_LAT = 39.9087, DEP_LNG = 116.3975, DES_LAT = 39.9029, DES_LNG = 116.4270;
    /**
     * Holds the controllers for every screen brought up through `open`, plus those added by hand,
     * so that `closeScreens` can end them. Activities that are built but not added here are not
     * torn down by this class.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * A single `PushService` controller shared across the whole test. It stays null until
     * `runPush` first finds a start intent, and later intents go to that same instance instead of
     * creating a second service.
     */
    private ServiceController<PushService> push;

    /**
     * Runs after each test.
     */
    @After
    public void closeScreens() {
        // `setup` leaves each activity resumed, so it is taken back down in lifecycle order:
        // pause, then stop, then destroy.
        for (ActivityController<?> c : screens) {
            c.pause().stop().destroy();
        }
    }

    /** The activity that `from` started last, as `type`, created and resumed; closed after the test. */
    <T extends Activity> T open(Activity from, Class<T> type) {
        // The start is waited for because the starting code can run after a network answer or a
        // push. `peekNextStartedActivity` leaves the intent queued so the next line can take it.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The test fails here if the activity started some other screen, so a wrong navigation
        // shows up at this point rather than as a cast error later.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The original intent is passed on so the new activity sees the same extras.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        return c.get();
    }

    /**
     * Builds a picked address with fixed province, city and county. The coordinates are converted
     * from WGS-84 to BD-09, the system the map positions are compared in by `assertAt`.
     */
    private static UserBrief place(String name, double lat, double lng) {
        UserBrief p = new UserBrief();
        p.setName(name);
        p.setDetails(name);
        p.setProvince("北京市");
        p.setCity("北京市");
        p.setCounty("东城区");
        GeoPoint bd = CoordTransform.wgs84ToBd09(lat, lng);
        // as the place picker answers: its latitude field holds the longitude, and back
        p.setLatitude(bd.getLongitude());
        // For example, a BD-09 point (lat 39.91, lng 116.40) goes out with latitude 116.40 and
        // longitude 39.91.
        p.setLongitude(bd.getLatitude());
        return p;
    }

    /** Picks a place on home the way the place picker answers. */
    private static void pick(DrawerActivity home, int textId, UserBrief place) {
        home.findViewById(textId).performClick();
        // The tap starts the place picker. Its intent is taken off the queue and answered at once
        // with `RESULT_OK` and the place under the "addr" extra, as if the picker had returned it.
        Intent poi = shadowOf(home).getNextStartedActivity();
        shadowOf(home).receiveResult(poi, Activity.RESULT_OK, new Intent().putExtra("addr", place));
    }

    /** Home: departure and destination, the fare shown. */
    private static DrawerActivity route(DrawerActivity home) {
        // Departure is picked first, then destination.
        pick(home, R.id.tv_dep, place("天安门", DEP_LAT, DEP_LNG));
        pick(home, R.id.tv_des, place("北京站", DES_LAT, DES_LNG));
        // The call button is polled for because it is not shown right after the second pick.
        waitUntil(() -> home.findViewById(R.id.btn_call).isShown());
        return home;
    }

    /** The home screen's call button. */
    private CallingCarActivity callCar(DrawerActivity home) {
        // The click should start `CallingCarActivity`, which `open` checks and brings up.
        home.findViewById(R.id.btn_call).performClick();
        return open(home, CallingCarActivity.class);
    }

    /**
     * Sends one API method straight to the server with the token of the `PHONE` account, so the
     * request counts as the passenger's. `p` itself gains the token, since `put` changes it in
     * place.
     */
    private static JSONObject call(String method, JSONObject p, AppTest t) throws Exception {
        return t.server.handle(method, p.put("token", t.server.account(PHONE).getString("token")));
    }

    /** An order the passenger placed earlier (booked when bookTime is given), by its number. */
    private String order(String bookTime) throws Exception {
        // Coordinates are sent as plain WGS-84 here, unlike `place`, which converts and swaps them
        // for the UI path. `putOpt` leaves bookTime out when it is null.
        JSONObject p = new JSONObject().put("depProvince", "北京市").put("depCity", "北京市").put("depDetails", "天安门")
                .put("depLat", DEP_LAT).put("depLong", DEP_LNG).put("desCity", "北京市").put("desDetails", "北京站")
                .put("desLat", DES_LAT).put("desLong", DES_LNG).put("price", "20.00").put("callVehicleLevel", 5)
                .putOpt("bookTime", bookTime);
        // The answer's data field is a JSON array held as a string, and the order number is read
        // from its first element.
        return new JSONArray(call("placeOrder", p, this).getString("data")).getJSONObject(0).getString("orderNumber");
    }

    /** An order the driver has taken to the end of the trip: waiting for payment. */
    private String endedOrder() throws Exception {
        // The server steps follow the trip in order (accept, arrive, start, end), each from the
        // status the step before left.
        String no = order(null);
        server.accept(no);
        server.arrive(no);
        server.start(no);
        server.end(no);
        return no;
    }

    /** Plays Android: each start of PushService (login's, then a status message's) reaches one running service. */
    private void runPush() {
        // Drains every service start queued on the application. The first intent creates the
        // service; later ones are handed to the same controller with `withIntent`, and each gets
        // its own `startCommand`.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            push = push == null ? Robolectric.buildService(PushService.class, i).create() : push.withIntent(i);
            push.startCommand(0, 1);
        }
    }

    /** Logs in at a known place, with the location service running. */
    private DrawerActivity home() {
        // A fixed GPS fix with 20 m accuracy and the current time, fed to the shadow
        // `LocationManager` before login so the app has a position when home opens.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.9100);
        here.setLongitude(116.4000);
        here.setAccuracy(20);
        here.setTime(System.currentTimeMillis());
        // The fix is 0.0013° north (about 145 m) and 0.0025° east (about 213 m) of the pickup,
        // roughly 260 m away.
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(here);
        DrawerActivity home = loginToHome();
        // Login starts `PushService`, so its intent is delivered here.
        runPush();
        return home;
    }

    /** The order list, opened from the drawer. */
    private ScheduleActivity orderList(DrawerActivity home) {
        ((NavigationView) home.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_schedule, 0);
        // The drawer item is fired through the menu rather than by a click on a drawer view, so
        // the drawer need not be open.
        return loaded(open(home, ScheduleActivity.class));
    }

    private static ScheduleActivity loaded(ScheduleActivity list) {
        // The loading dialog closing is taken as the sign that the first page of orders has
        // reached the list.
        waitUntil(() -> !list.getLoadingDialog().isShowing());
        return list;
    }

    private static ListView rows(ScheduleActivity list) {
        return list.findViewById(R.id.lv_schedule);
    }

    private static String row(ScheduleActivity list, int i) {
        // Row i is rendered through the adapter with no recycled view and its texts are gathered,
        // so this works even for rows scrolled off screen.
        return texts(rows(list).getAdapter().getView(i, null, rows(list)));
    }

    /** Taps a row of the list and opens the screen the tap starts. */
    private <T extends Activity> T tap(ScheduleActivity list, int i, Class<T> type) {
        // A null view with an id equal to the position reaches the list's item listener as a user
        // tap would.
        rows(list).performItemClick(null, i, i);
        return open(list, type);
    }

    private static Fragment shown(ScheduleStateActivity state) {
        // The fragment in `R.id.content` tells which stage the order screen shows. The tests below
        // expect the waiting, in-trip, booked and payment fragments.
        return state.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static BaiduMap map(Activity a) {
        return ((MapView) a.findViewById(R.id.mapView)).getMap();
    }

    /** Where the planned route on the map ends: the last line drawn. */
    private static LatLng routeEnd(BaiduMap map) {
        // Keeps the last `Polyline` among the overlays, so when several lines are drawn the most
        // recent one counts.
        Polyline line = null;
        for (Overlay o : map.getOverlays()) {
            if (o instanceof Polyline) line = (Polyline) o;
        }
        // The last point is where the line ends. The tests expect the pickup while the driver
        // approaches, and the destination in trip and on the track screen.
        return line.getPoints().get(line.getPoints().size() - 1);
    }

    private static void assertAt(double lat, double lng, LatLng p) {
        // The expected point is converted to BD-09 the same way `place` converts it.
        GeoPoint bd = CoordTransform.wgs84ToBd09(lat, lng);
        // A tolerance of 1e-6 degrees is about 0.1 m of latitude.
        assertEquals(bd.getLatitude(), p.latitude, 1e-6);
        assertEquals(bd.getLongitude(), p.longitude, 1e-6);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) latestDialog();
    }

    private static void press(int button) {
        // Idling the main looper runs whatever the button posted, such as the dismissal and the
        // listener's follow-up, before the caller asserts.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses a reason in the cancel dialog and confirms it. */
    private static String cancelWithReason(int reason) {
        // The reason is chosen by clicking its row in the dialog's own list and is then confirmed
        // with the positive button.
        ListView reasons = dialog().getListView();
        reasons.performItemClick(null, reason, reason);
        press(DialogInterface.BUTTON_POSITIVE);
        // The text is read back from the adapter so that tests can compare it with the reason the
        // server stored.
        return (String) reasons.getAdapter().getItem(reason);
    }

    /** Opens the screen's order menu and taps its item with this text. */
    private void menu(Activity a, String item) {
        // The more button shows a `PopupWindow`.
        a.findViewById(R.id.tv_more).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The popup's content view is the list of actions.
        ListView items = (ListView) popup.getContentView();
        for (int i = 0; i < items.getCount(); i++) {
            if (texts(items.getAdapter().getView(i, null, items)).contains(item)) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        // Items are matched by contained text, not by position, so a missing item fails here with
        // its name.
        throw new AssertionError("no menu item " + item);
    }

    static List<String> spoken() {
        // Uses the last `TextToSpeech` created.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // If its init listener was never answered (no language set yet), it is answered with
        // `SUCCESS` so the app can speak, and then the recorded texts are read.
        if (shadowOf(tts).getCurrentLanguage() == null) {
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        }
        return shadowOf(tts).getSpokenTextList();
    }

    @Test
    public void callingCarCountsTheNotifiedDriversUntilOneAccepts() throws Exception {
        // Builds the whole path: home with a location fix, both places, then the call button.
        CallingCarActivity calling = callCar(route(home()));
        // The cancel area being shown is taken as the sign that the order was placed and the
        // screen is waiting.
        waitUntil(() -> calling.findViewById(R.id.ll_cancel).isShown());
        // The placed order is read back from the server. The 1e-4 degree tolerance on the latitude
        // is about 11 m.
        JSONObject placed = server.order(server.lastOrderNumber());
        assertEquals("北京站", placed.getString("desDetails"));
        assertEquals(DES_LAT, placed.getDouble("desLat"), 1e-4);
        assertTrue(texts(calling).contains("正在呼叫车辆"));
        assertTrue(calling.findViewById(R.id.iv_rotate).getAnimation().hasStarted());

        // Dispatch messages come once the push subscription stands; the count only rises.
        TextView notified = calling.findViewById(R.id.tv_notify);
        // A one-element array lets the lambda move the next dispatch time forward. The server
        // dispatches to three drivers every 300 ms until the label reads three, because earlier
        // messages can miss the subscription.
        long[] next = {0};
        waitUntil(() -> {
            if (System.currentTimeMillis() > next[0]) {
                server.dispatch(server.lastOrderNumber(), 3);
                next[0] = System.currentTimeMillis() + 300;
            }
            // The label must equal this text exactly, prefix and count, before the wait ends.
            return notified.getText().toString().equals("已通知司机数：3");
        });
        assertTrue(spoken().contains("通知了3位司机"));
        // A dispatch of 2 follows, with a 500 ms wait; the label must still show 3.
        server.dispatch(server.lastOrderNumber(), 2);
        long end = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertEquals("已通知司机数：3", notified.getText().toString());

        // Acceptance reaches the app as a push that starts `PushService` again. `runPush` runs
        // inside the wait so it is delivered until the calling screen finishes.
        server.accept(server.lastOrderNumber());
        waitUntil(() -> {
            runPush();
            return calling.isFinishing();
        });
        // The push opens the live order screen: the driver heads for the pickup.
        ScheduleStateActivity state = open(calling, ScheduleStateActivity.class);
        assertTrue(shown(state) instanceof WaitingForReceivingFragment);
        // Waits until the map holds more than two overlays, taken as the route line having been
        // added.
        waitUntil(() -> map(state).getOverlays().size() > 2);
        // While the driver heads out, the route line ends at the pickup.
        assertAt(DEP_LAT, DEP_LNG, routeEnd(map(state)));
    }

    @Test
    public void cancellingTheCallAsksAReason() {
        CallingCarActivity calling = callCar(route(home()));
        waitUntil(() -> calling.findViewById(R.id.ll_cancel).isShown());
        // Back on the calling screen brings up the cancel dialog instead of leaving.
        calling.onBackPressed();
        // The third reason (index 2) is chosen, and its text is kept for the server check.
        String reason = cancelWithReason(2);
        waitUntil(calling::isFinishing);
        assertEquals("取消订单成功", ShadowToast.getTextOfLatestToast());
        JSONObject o = server.order(server.lastOrderNumber());
        // 7 is the state the server records for this cancel, and the chosen reason is stored with
        // it.
        assertEquals(7, o.optInt("state"));
        assertEquals(reason, o.optString("reason"));
    }

    @Test
    public void aRefusedOrderOffersRetryOrClose() throws Exception {
        DrawerActivity home = home();
        // The passenger logs in elsewhere, so this phone's session no longer counts.
        server.handle("passengerLogin", new JSONObject().put("phone", PHONE).put("password", "MTIzNDU2"));
        CallingCarActivity calling = callCar(route(home));
        // Placing the order with the old token is answered in a dialog with the login-expired
        // message.
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals("登录已失效,请重新登录", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // The dialog is kept so the wait below can tell the next dialog apart from it.
        Object refused = latestDialog();
        press(DialogInterface.BUTTON_POSITIVE);
        // Confirming leads to a second dialog, whose negative button closes the calling screen.
        waitUntil(() -> latestDialog() != refused && latestDialog().isShowing());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(calling.isFinishing());
        // The server has no last order number, so the refused call placed nothing.
        assertEquals(null, server.lastOrderNumber());
    }

    @Test
    public void aNetworkFailureWhileCallingShowsItsDialog() {
        DrawerActivity home = route(home());
        // Only the call request meets the stopped server, since the route is already set.
        server.stop();
        CallingCarActivity calling = callCar(home);
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
        // The failure dialog offers a single OK; pressing it closes the calling screen.
        assertEquals("确定", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(calling.isFinishing());
    }

    @Test
    public void anAnswerWithoutTheOrderShowsTheFailureDialog() throws Exception {
        // Logs in on the server only, to get a token for the request below without opening home.
        server.handle("passengerLogin", new JSONObject().put("phone", PHONE).put("password", "MTIzNDU2"));
        // A success with an empty data array: the passenger's address list has none.
        String query = new JSONObject().put("method", "addressQuery").put("type", "getdata")
                .put("params", new JSONObject().put("token", server.account(PHONE).getString("token"))).toString();
        // `CallingCarActivity` takes the request it sends as a JSON string in "order_str". Built
        // here without `open`, this screen is not in `screens`.
        CallingCarActivity calling = Robolectric.buildActivity(CallingCarActivity.class, new Intent().putExtra("order_str", query)).setup().get();
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(calling.isFinishing());
    }

    @Test
    public void theOrderListPagesAndActsByState() throws Exception {
        // Orders placed in an earlier session.
        server.handle("passengerLogin", new JSONObject().put("phone", PHONE).put("password", "MTIzNDU2"));
        // Makes one paid order, nine waiting for dispatch and one accepted, eleven in all, with
        // the accepted one placed last.
        String paid = endedOrder();
        call("paySuccess", new JSONObject().put("orderNumber", paid), this);
        String waiting = null;
        // After the loop, `waiting` holds the ninth waiting order, the newest of them.
        for (int i = 0; i < 9; i++) waiting = order(null);
        String taken = order(null);
        server.accept(taken);
        // At login, the unfinished order is offered.
        DrawerActivity home = home();
        // The accepted order counts as unfinished, so the app asks at login, and confirming opens
        // the list.
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing());
        assertEquals("您有尚未完成的订单!", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        ScheduleActivity list = loaded(open(home, ScheduleActivity.class));
        // The first page holds ten orders, and the `ListView` count also includes the footer view.
        assertEquals(10 + 1, rows(list).getCount()); // and the footer
        // The newest order comes first: the accepted one, with its status, both places and the
        // order time the server recorded.
        String first = row(list, 0);
        assertTrue(first, first.contains("司机已接单") && first.contains("天安门") && first.contains("北京站")
                && first.contains(server.order(taken).getString("orderTime")));
        // Scrolled to the footer, the next page comes, the last one, once though it settles twice.
        for (int i = 0; i < 10; i++) rows(list).scrollListBy(400);
        // Ten scrolls of 400 px move the list 4000 px. A scroll state of 0 (idle) then reaches the
        // listener, which is what asks for the next page.
        shadowOf(rows(list)).getOnScrollListener().onScrollStateChanged(rows(list), 0);
        shadowOf(rows(list)).getOnScrollListener().onScrollStateChanged(rows(list), 0);
        long end = System.currentTimeMillis() + 500;
        // Waits at least 500 ms so that a second load would have time to add rows, then expects
        // exactly 12: eleven orders plus the footer.
        waitUntil(() -> System.currentTimeMillis() > end && rows(list).getCount() >= 12);
        assertEquals(12, rows(list).getCount());
        // Row 10 is the oldest order, the paid one.
        assertTrue(row(list, 10).contains("待评价"));
        // The footer's text reports that there is no more to load.
        assertEquals("没有更多了\n", texts(shadowOf(rows(list)).getFooterViews().get(0)));
        // A refresh reloads from the first page: ten orders and the footer, 11 rows.
        list.onRefresh();
        waitUntil(() -> rows(list).getCount() == 11);

        // Dispatching: cancel with a reason.
        rows(list).performItemClick(null, 1, 1);
        // Row 1 is the newest waiting order, right after the accepted one. Its first dialog is
        // answered with the negative button, which leads on to the reason dialog.
        press(DialogInterface.BUTTON_NEGATIVE);
        cancelWithReason(0);
        waitUntil(() -> row(list, 1).contains("已取消"));
        assertEquals("行程有变，暂时不需要用车", server.order(waiting).optString("reason"));

        // Taken: its live order screen; cancelled there from the order menu, the row follows.
        ScheduleStateActivity state = tap(list, 0, ScheduleStateActivity.class);
        // Row 0, the accepted order, opens its live screen at the waiting stage.
        assertTrue(shown(state) instanceof WaitingForReceivingFragment);
        waitUntil(() -> map(state).getOverlays().size() > 2);
        assertAt(DEP_LAT, DEP_LNG, routeEnd(map(state)));
        // The driver's position, polled, moves the car and tells how far off it is.
        waitUntil(() -> map(state).getInfoWindow() != null);
        // The info window appears only after a polled driver position has arrived, and its text
        // ends with the minutes.
        assertTrue(texts(map(state).getInfoWindow().getView()).endsWith("分钟\n"));
        menu(state, "取消行程");
        cancelWithReason(1);
        waitUntil(state::isFinishing);
        assertEquals(7, server.order(taken).optInt("state"));
        // The list is handed the live screen's result by hand, since separately built Robolectric
        // activities do not pass results. After this, row 0 shows the cancelled status.
        shadowOf(list).receiveResult(new Intent(list, ScheduleStateActivity.class), shadowOf(state).getResultCode(), shadowOf(state).getResultIntent());
        assertTrue(row(list, 0).contains("已取消"));
    }

    @Test
    public void inTripTheCarDrivesTowardsTheDestination() throws Exception {
        DrawerActivity home = home();
        // The order is accepted, arrived and started but not ended, so the live screen shows the
        // in-trip fragment.
        String no = order(null);
        server.accept(no);
        server.arrive(no);
        server.start(no);
        ScheduleStateActivity state = tap(orderList(home), 0, ScheduleStateActivity.class);
        // In trip, the route line is expected to end at the destination rather than the pickup.
        assertTrue(shown(state) instanceof SchedulingFragment);
        BaiduMap map = map(state);
        // The driven track and the route left, with the distance, fare and time left.
        waitUntil(() -> map.getInfoWindow() != null);
        // The text is matched by pattern, since distance, fare and time left vary.
        assertTrue(texts(map.getInfoWindow().getView()).matches("已行驶:[0-9.]+千米，费用:[0-9.]+元\n还剩.+到达目的地\n"));
        assertAt(DES_LAT, DES_LNG, routeEnd(map));
        // Back asks first.
        state.onBackPressed();
        // Back shows a confirm dialog rather than leaving at once.
        assertEquals("处于行程中,确认退出当前页面?", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // The negative button keeps the screen; the positive one below lets it finish.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(state.isFinishing());
        state.onBackPressed();
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(state.isFinishing());
    }

    @Test
    public void aBookedOrderShowsItsDriverWhoCanBeCalledOrMessaged() throws Exception {
        DrawerActivity home = home();
        // A book time makes this a booked order, which opens the booked fragment once accepted.
        String no = order("2030-01-02 08:30:00");
        server.accept(no);
        ScheduleStateActivity state = tap(orderList(home), 0, ScheduleStateActivity.class);
        assertTrue(shown(state) instanceof SubscribeFragment);
        String shown = texts(state);
        // The driver card shows name and plate, car colour, model and make, and rating on their
        // own lines, along with the booked time.
        assertTrue(shown, shown.contains("王建国 · 京B12345\n白色 · 帕萨特 · 大众\n4.8\n") && shown.contains("1260")
                && shown.contains("2030-01-02 08:30:00"));

        // The phone icon starts a dial intent for the driver's number, not a direct call.
        state.findViewById(R.id.iv_tel).performClick();
        Intent dial = shadowOf(state).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13900139001", dial.getDataString());
        state.findViewById(R.id.iv_msg).performClick();
        Activity message = open(state, SendMessageActivity.class);
        ListView phrases = message.findViewById(R.id.lv_msg);
        // The second phrase (index 1) is chosen. Send then hands it to an SMS app as an "smsto"
        // intent with "sms_body".
        phrases.performItemClick(null, 1, 1);
        message.findViewById(R.id.btn_send).performClick();
        Intent sms = shadowOf(message).getNextStartedActivity();
        assertEquals("smsto:13900139001", sms.getDataString());
        assertEquals("我马上到，请稍等", sms.getStringExtra("sms_body"));
        // A car colour the app does not know shows as the last colour, "other".
        Venue newColour = new Venue();
        // `DriverInfoView` is built directly and bound to a `Venue` with only the colour set, so
        // the check does not depend on the screen.
        newColour.setVehicleColor(7);
        DriverInfoView card = new DriverInfoView(state);
        card.bindDriverInfo(newColour);
        assertTrue(texts(card).contains("其他颜色 · "));

        // Once the trip has begun, a cancel from the menu is refused and the screen stays.
        server.arrive(no);
        // The server moves the trip on while the screen is open, and the menu still offers to
        // cancel.
        server.start(no);
        menu(state, "取消行程");
        cancelWithReason(0);
        waitUntil(() -> "行程已开始,无法取消订单".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(state.isFinishing());
        // The refused cancel leaves the server's state at 4.
        assertEquals(4, server.order(no).optInt("state"));
    }

    private ScheduleStateActivity payScreen(ScheduleActivity list, String no) {
        // The tests that use this make the ended order the newest, so it sits in row 0.
        ScheduleStateActivity state = tap(list, 0, ScheduleStateActivity.class);
        assertTrue(shown(state) instanceof PayFragment);
        return state;
    }

    @Test
    public void paymentStaysUnpaidUntilAlipayPaysThenReviewOpens() throws Exception {
        DrawerActivity home = home();
        String no = endedOrder();
        ScheduleActivity list = orderList(home);
        ScheduleStateActivity state = payScreen(list, no);
        String shown = texts(state);
        // The fare is formatted to two decimals in `Locale.US` so the decimal mark is a dot, as on
        // screen.
        assertTrue(shown, shown.contains(String.format(Locale.US, "%.2f元", server.order(no).getDouble("fare"))) && shown.contains("王建国"));
        state.findViewById(R.id.tv_more_detail).performClick();
        // Only the start of the detail screen is checked; it is not opened.
        assertEquals(CheckDetailActivity.class.getName(), shadowOf(state).getNextStartedActivity().getComponent().getClassName());

        // Coupons chosen on the coupon screen give the fare after them.
        state.findViewById(R.id.tv_coupon).performClick();
        // The coupon screen gets the order number to choose coupons for.
        Intent coupons = shadowOf(state).getNextStartedActivity();
        assertEquals(no, coupons.getStringExtra("order_number"));
        JSONArray chosen = new JSONArray().put(new JSONObject().put("couponNumber", "C1002"));
        // The after-coupon price comes from the server's own useCoupon answer, so the result
        // handed back carries the value the server computed.
        String price = new JSONArray(call("useCoupon", new JSONObject().put("orderNumber", no).put("couponList", chosen), this)
                .getString("data")).getJSONObject(0).getString("price");
        // Answered as the coupon screen would: the price under "data" and the chosen coupon
        // numbers under "coupon_list".
        shadowOf(state).receiveResult(coupons, Activity.RESULT_OK,
                new Intent().putExtra("data", price).putStringArrayListExtra("coupon_list", new ArrayList<>(Arrays.asList("C1002"))));
        assertTrue(texts(state).contains("券后" + price + "元"));

        // Alipay's stand-in answers unpaid: nothing is confirmed.
        ((ListView) state.findViewById(R.id.lv_pay_mode)).performItemClick(null, 0, 0);
        // Pay mode 0 is chosen and pay is pressed with no result prepared. After a one-second wait
        // the order is still at state 5 and the screen stays.
        state.findViewById(R.id.btn_pay).performClick();
        long end = System.currentTimeMillis() + 1000;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertEquals(5, server.order(no).optInt("state"));
        assertFalse(state.isFinishing());

        // `PayTask` is told the result to give next. With this result the payment is confirmed and
        // the server moves to state 6.
        PayTask.setNextResult("9000");
        state.findViewById(R.id.btn_pay).performClick();
        waitUntil(() -> server.order(no).optInt("state") == 6);
        // The amount paid is the after-coupon price, not the full fare.
        assertEquals(Double.parseDouble(price), server.order(no).getDouble("paid"), 0.001);
        assertTrue(server.coupon("C1002").getBoolean("used"));
        // Once paid, the live screen moves on to the review screen.
        open(state, AssessOrDetailActivity.class);
        shadowOf(list).receiveResult(new Intent(list, ScheduleStateActivity.class), shadowOf(state).getResultCode(), shadowOf(state).getResultIntent());
        assertTrue(row(list, 0).contains("待评价"));
    }

    /** WeChat's answer to a payment, as WeChat sends it to the app's result entry. */
    private Intent weChatAnswer(int errCode) {
        // `errStr` is set only for failures.
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        // The toast on failure is expected to join the code and this text.
        resp.errStr = errCode == 0 ? null : "支付错误";
        Bundle answer = new Bundle();
        // The response is written into a bundle with the SDK's `toBundle`. It is then wrapped in
        // an intent with the message extras the SDK reads: token key, content, SDK version, sender
        // package, and a value built from the last three.
        resp.toBundle(answer);
        String content = "weixin://pay", wx = "com.tencent.mm";
        return new Intent(app, WXPayEntryActivity.class).putExtras(answer).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", Build.SDK_INT)
                .putExtra("_mmessage_appPackage", wx)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, Build.SDK_INT, wx));
    }

    @Test
    public void weChatsAnswerReachesTheOrderScreen() throws Exception {
        DrawerActivity home = home();
        String no = endedOrder();
        ScheduleStateActivity state = payScreen(orderList(home), no);
        ((ListView) state.findViewById(R.id.lv_pay_mode)).performItemClick(null, 1, 1);
        // WeChat pay (mode 1) with no WeChat installed shows a dialog asking for another payment
        // method.
        state.findViewById(R.id.btn_pay).performClick();
        assertEquals("检测到您未安装微信或版本不支持,请选择其它支付方式", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());

        // Even so, `WXPayEntryActivity` receives the answers. An error code of -1 gives a failure
        // toast, and the order stays at state 5.
        Robolectric.buildActivity(WXPayEntryActivity.class, weChatAnswer(-1)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("支付失败:-1,支付错误", ShadowToast.getTextOfLatestToast());
        assertEquals(5, server.order(no).optInt("state"));
        // An error code of 0 confirms the payment, the server reaches state 6, and the live screen
        // opens the review.
        Robolectric.buildActivity(WXPayEntryActivity.class, weChatAnswer(0)).setup();
        waitUntil(() -> server.order(no).optInt("state") == 6);
        open(state, AssessOrDetailActivity.class);
    }

    /** The review screen of a paid order, opened from the order list. */
    private AssessOrDetailActivity review(ScheduleActivity list) {
        // Row 0 is the newest order, the paid one.
        AssessOrDetailActivity review = tap(list, 0, AssessOrDetailActivity.class);
        // The review screen loads the order first, so it is used only after its loading dialog
        // closes.
        waitUntil(() -> !review.getLoadingDialog().isShowing());
        return review;
    }

    @Test
    public void aReviewIsSentOnceThenTheDetailAndTrackAreShown() throws Exception {
        DrawerActivity home = home();
        String no = endedOrder();
        // Paid directly through the API, so the order list shows it awaiting review.
        call("paySuccess", new JSONObject().put("orderNumber", no), this);
        ScheduleActivity list = orderList(home);
        AssessOrDetailActivity review = review(list);
        assertTrue(review.findViewById(R.id.ll_assess).isShown());
        assertFalse(review.findViewById(R.id.ll_detail).isShown());
        // The never-tips link stores false under "tips" in the default preferences, and that hides
        // the tips on later visits.
        review.findViewById(R.id.tv_never_tips).performClick();
        assertFalse(PrefsManager.getDefaultPrefs().getBoolean("tips", true));
        View stars = review.findViewById(R.id.crb_score);
        // A down event 70% across the star bar is expected to give the text shown and the 4.0
        // grade the server records.
        stars.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, stars.getWidth() * 0.7f, 5, 0));
        assertTrue(texts(review).contains("满意，服务周到"));
        ((TextView) review.findViewById(R.id.et_remark)).setText(" 准时到达 ");
        // The remark has spaces around it, and the server is expected to store it trimmed.
        review.findViewById(R.id.btn_submit).performClick();
        waitUntil(() -> review.findViewById(R.id.ll_detail).isShown());
        assertFalse(review.findViewById(R.id.ll_assess).isShown());
        // The grade and remark reach the server only through submit, after which the screen swaps
        // to the detail view.
        assertEquals(4.0, server.order(no).getDouble("grade"), 0);
        assertEquals("准时到达", server.order(no).getString("content"));

        // Rated, it opens on the price and stars, tips no longer shown.
        AssessOrDetailActivity again = review(list);
        // Opened again, the screen is in detail mode from the start.
        assertTrue(again.findViewById(R.id.ll_detail).isShown() && !again.findViewById(R.id.ll_assess).isShown());
        assertFalse(again.findViewById(R.id.ll_tips).isShown());
        String detail = texts(again);
        // The paid amount is shown with two decimals, the same format the payment screen uses.
        assertTrue(detail, detail.contains("行程详情\n") && detail.contains(String.format(Locale.US, "%.2f\n", server.order(no).getDouble("paid"))));

        // The driven track: a line from pickup to destination with its two ends marked.
        menu(again, "行程轨迹");
        Activity track = open(again, ScheduleTrackActivity.class);
        BaiduMap map = map(track);
        List<Overlay> drawn = map.getOverlays();
        // Three overlays: a start marker, an end marker and the track line.
        assertEquals(3, drawn.size());
        assertAt(DEP_LAT, DEP_LNG, ((Marker) drawn.get(0)).getPosition());
        assertAt(DES_LAT, DES_LNG, ((Marker) drawn.get(1)).getPosition());
        assertAt(DES_LAT, DES_LNG, routeEnd(map));
        // The centre the track screen set is saved. Moving the map away shows the recentre button;
        // tapping it hides the button and restores that latitude.
        LatLng middle = map.getMapStatus().target;
        map.animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(new LatLng(39.8, 116.3)).build()));
        View recentre = track.findViewById(R.id.iv_location);
        assertTrue(recentre.isShown());
        recentre.performClick();
        assertFalse(recentre.isShown());
        assertEquals(middle.latitude, map.getMapStatus().target.latitude, 1e-9);

        // A round trip is framed on its farthest point (2.6 km out: zoom 14), not on its ends that meet.
        JSONObject dep = new JSONObject().put("lat", DEP_LAT).put("long", DEP_LNG);
        // Track data is a JSON array of points with "lat" and "long" keys, passed in the "data"
        // extra.
        String round = new JSONArray().put(dep).put(new JSONObject().put("lat", DES_LAT).put("long", DES_LNG)).put(dep).toString();
        ActivityController<ScheduleTrackActivity> roundTrip = Robolectric.buildActivity(ScheduleTrackActivity.class, new Intent().putExtra("data", round));
        screens.add(roundTrip.setup());
        // Zoom is compared exactly, with a tolerance of 0.
        assertEquals(14, map(roundTrip.get()).getMapStatus().zoom, 0);
    }

    @Test
    public void aComplaintSendsOneReason() throws Exception {
        DrawerActivity home = home();
        String no = endedOrder();
        call("paySuccess", new JSONObject().put("orderNumber", no), this);
        AssessOrDetailActivity review = review(orderList(home));
        menu(review, "联系客服");
        // The customer service item starts a dial intent for the service number.
        assertEquals("tel:4008001234", shadowOf(review).getNextStartedActivity().getDataString());
        menu(review, "投诉");
        Activity complain = open(review, ComplainActivity.class);
        ExpandableListView reasons = complain.findViewById(R.id.el_complain);
        // With both groups expanded, flat positions count group headers and their children. If the
        // first group has three reasons, 0 is its header, 1–3 its children, 4 the second header
        // and 7 its third child, which matches the check on `complain_driver`[2].
        reasons.expandGroup(0);
        reasons.expandGroup(1);
        reasons.performItemClick(null, 2, 0); // fare: the second reason
        // Measure and layout after expanding, so the list has its new child rows before the second
        // click.
        reasons.measure(View.MeasureSpec.makeMeasureSpec(reasons.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(reasons.getHeight(), View.MeasureSpec.EXACTLY));
        reasons.layout(reasons.getLeft(), reasons.getTop(), reasons.getRight(), reasons.getBottom());
        reasons.performItemClick(null, 7, 0); // driver: the second reason replaces it
        // Only one reason is sent: the later click's group title and reason replace the first.
        complain.findViewById(R.id.btn_complain).performClick();
        waitUntil(complain::isFinishing);
        assertEquals("匿名投诉成功", ShadowToast.getTextOfLatestToast());
        // The first complaint recorded is this order's, with the driver group's title and the
        // chosen text.
        JSONObject sent = server.complaints().getJSONObject(0);
        assertEquals(no, sent.getString("orderNumber"));
        assertEquals("司机问题", sent.getString("title"));
        assertEquals(complain.getResources().getStringArray(R.array.complain_driver)[2], sent.getString("content"));
        complain.findViewById(R.id.ll_tel).performClick();
        assertEquals("tel:4008001234", shadowOf(complain).getNextStartedActivity().getDataString());
    }
}
