/*
 * Robolectric tests that drive the wallet, coupon and payment screens by clicks and typing,
 * against the StubServer the base class keeps in `server`, and then check toasts, view texts and
 * the coupon owners the server stores. The helpers chain: `login` or `loginToHome` leads to
 * `wallet`, then to `couponList` or `scan`; `payment` leads to `availableCoupons`, then to `tap`
 * and `marks`. Activities started by a click are built by the test itself, and their results are
 * handed back by hand with `receiveResult`. The tall-screen qualifier keeps every coupon row laid
 * out, because `row` and `marks` only look at the list's current children.
 * `PushService.lastLocation` is static state that one test sets and `forgetLocation` clears.
 */
package com.priratix.ganzhixingclient;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.priratix.ganzhixingclient.activity.AvailableCouponActivity;
import com.priratix.ganzhixingclient.activity.CheckDetailActivity;
import com.priratix.ganzhixingclient.activity.CouponListActivity;
import com.priratix.ganzhixingclient.activity.DrawerActivity;
import com.priratix.ganzhixingclient.activity.LoginActivity;
import com.priratix.ganzhixingclient.activity.PermissionsActivity;
import com.priratix.ganzhixingclient.activity.ScheduleActivity;
import com.priratix.ganzhixingclient.activity.ScheduleStateActivity;
import com.priratix.ganzhixingclient.activity.TransOutByQRCodeActivity;
import com.priratix.ganzhixingclient.activity.TransOutToSpecificActivity;
import com.priratix.ganzhixingclient.activity.ValueRulesActivity;
import com.priratix.ganzhixingclient.activity.ValueRulesDetailActivity;
import com.priratix.ganzhixingclient.activity.WalletActivity;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.SoapClient;
import com.priratix.ganzhixingclient.service.PushService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;
import server.StubServer;
import zxing.activity.CaptureActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wallet, coupons, fare rules and bill detail. A tall screen: every coupon row is on it. */
@Config(qualifiers = "h1024dp")
public class WalletTest extends AppTest {
    /**
     * A second account, logged in with the same PASSWORD, which scans the giving code in the
     * face-to-face test.
     */
    private static final String OTHER = "13800138001";

    /**
     * `lastLocation` is static, so a city set by `billDetailOpensTheCityFareRules` would otherwise
     * still be there in later tests run in the same JVM.
     */
    @After
    public void forgetLocation() {
        PushService.lastLocation = null;
    }

    /** loginToHome for any account. */
    private DrawerActivity login(String phone) {
        grantBasicPermissions();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.til_tel, phone);
        type(login, R.id.til_pwd, PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        // Login answers asynchronously, so the home screen is looked for only once the login
        // screen is finishing.
        waitUntil(login::isFinishing);
        return next(login, DrawerActivity.class);
    }

    private WalletActivity wallet(DrawerActivity home) {
        ((NavigationView) home.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_wallet, 0);
        return next(home, WalletActivity.class);
    }

    /**
     * The controller is returned, not just the activity, so tests can pause and resume the list to
     * make it reload.
     */
    private ActivityController<CouponListActivity> couponList(WalletActivity wallet) {
        wallet.findViewById(R.id.tv_coupon).performClick();
        // Robolectric records the started intent but launches nothing, so the list is built from
        // that same intent to keep its extras.
        Intent intent = shadowOf(wallet).getNextStartedActivity();
        assertEquals(CouponListActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<CouponListActivity> list = Robolectric.buildActivity(CouponListActivity.class, intent).setup();
        // The list counts as loaded only once its query toast is the latest one.
        waitUntil(() -> "查询成功".equals(ShadowToast.getTextOfLatestToast()));
        return list;
    }

    /** The on-screen row that shows the text. */
    private static View row(Activity activity, String text) {
        // Only rows currently laid out are searched, so a row scrolled off screen gives null as
        // well; `couponGivenToADriverLeavesTheList` relies on null to show the row is gone.
        ListView list = activity.findViewById(R.id.lv_coupon);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        return null;
    }

    /** Scans the text with the wallet's scanner and hands the result back. */
    private void scan(WalletActivity wallet, String text) {
        // The test types the text into child 0 of the scanner's first content view and clicks
        // child 1, then passes the scanner's result back, which Robolectric does not do on its
        // own.
        wallet.findViewById(R.id.tv_scan).performClick();
        CaptureActivity scanner = next(wallet, CaptureActivity.class);
        ((EditText) ((ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).setText(text);
        ((ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        // The scanner's own starting intent is passed so Robolectric can match it to the request
        // the wallet made.
        shadowOf(wallet).receiveResult(scanner.getIntent(), shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /**
     * Reads the bitmap's ARGB pixels and decodes them with the PURE_BARCODE hint, which expects an
     * image holding only the code, as the giving screen draws it; an unreadable image makes
     * `decode` throw, which fails the test.
     */
    private static String decodeQr(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    @Test
    public void faceToFaceCodeScannedInAnotherWalletMovesTheCoupon() throws Exception {
        WalletActivity wallet = wallet(loginToHome());
        CouponListActivity list = couponList(wallet).get();
        String shown = texts(list);
        assertTrue(shown, shown.contains("￥10\n代金券\n使用条件：满20元可使用\n可否叠加：可以叠加\n有效期："
                + server.coupon("C1001").optString("expiredDate") + "\n点击转赠"));
        assertTrue(shown, shown.contains("8.5折\n折扣券\n使用条件：满10元可使用\n最大抵扣：20元"));
        // The ¥10 row is coupon C1001, the one whose owner is checked below.
        row(list, "￥10").findViewById(R.id.tv_give).performClick();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 0, 0);
        // Item 0 of the giving dialog leads to the QR-code screen.
        TransOutByQRCodeActivity give = next(list, TransOutByQRCodeActivity.class);
        ImageView code = give.findViewById(R.id.iv_code);
        waitUntil(() -> code.getDrawable() != null);
        // The first code is kept so the wait below can tell, by object identity, when a click has
        // put in a new drawable; the payload is then read from the refreshed code.
        Drawable first = code.getDrawable();
        code.performClick();
        waitUntil(() -> code.getDrawable() != first);
        String payload = decodeQr(code);

        WalletActivity other = wallet(login(OTHER));
        other.findViewById(R.id.tv_scan).performClick();
        // The camera permission is not granted yet, so the first scan tap goes to the permission
        // screen and is used only for this check; `scan` taps again after the grant.
        assertEquals(PermissionsActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        scan(other, payload);
        waitUntil(() -> "转入优惠券成功".equals(ShadowToast.getTextOfLatestToast()));
        // The coupon's owner on the server becomes the receiving account's AKEY.
        assertEquals(server.account(OTHER).optString("AKEY"), server.coupon("C1001").optString("owner"));
        // Asking for a fresh code for a coupon that has already moved makes the server answer that
        // it no longer exists.
        code.performClick();
        waitUntil(() -> "优惠券不存在或已失效".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** An order of the logged-in passenger, driven to its end (state 5, to pay): a 16.7 km trip in Beijing. */
    private void endedOrder() throws Exception {
        // Both ends share longitude 116.40, so the trip is 0.15° of latitude, about 0.15 × 111.2 ≈
        // 16.68 km, which is the mileage the bill test expects.
        JSONObject p = new JSONObject().put("token", server.account(PHONE).optString("token"))
                .put("depCity", "北京市").put("depDetails", "天安门").put("depLat", 39.90).put("depLong", 116.40)
                .put("desCity", "北京市").put("desDetails", "北苑").put("desLat", 40.05).put("desLong", 116.40)
                .put("price", "60.00").put("ordertype", 0).put("callVehicleLevel", 5);
        // The reply's `data` is a JSON array held as a string, and its first element carries the
        // new order number.
        String no = new JSONArray(server.handle("placeOrder", p).getString("data")).getJSONObject(0).getString("orderNumber");
        // The server moves the order through accept, arrive, start and end in this order, which
        // leaves it at the end of the trip and waiting for payment.
        server.accept(no);
        server.arrive(no);
        server.start(no);
        server.end(no);
    }

    /** Home, then the trips list, then the ended order's payment screen. */
    private ScheduleStateActivity payment() throws Exception {
        // The order is placed after login, so the trips list loads it when it is opened below.
        DrawerActivity home = loginToHome();
        endedOrder();
        ((NavigationView) home.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_schedule, 0);
        ScheduleActivity trips = next(home, ScheduleActivity.class);
        ListView list = trips.findViewById(R.id.lv_schedule);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        shadowOf(list).performItemClick(0);
        // `peek` leaves the started intent in place so `next` can still take it.
        waitUntil(() -> shadowOf(trips).peekNextStartedActivity() != null);
        return next(trips, ScheduleStateActivity.class);
    }

    private AvailableCouponActivity availableCoupons(ScheduleStateActivity pay) {
        pay.findViewById(R.id.tv_coupon).performClick();
        AvailableCouponActivity coupons = next(pay, AvailableCouponActivity.class);
        // The calculate button is shown only once the coupons have loaded.
        waitUntil(() -> coupons.findViewById(R.id.btn_calc).getVisibility() == View.VISIBLE);
        return coupons;
    }

    /** Taps each coupon row at the positions (C1001, C1002, C1003, C1004 from 0). */
    private static void tap(AvailableCouponActivity coupons, int... positions) {
        // Each click posts its UI changes, so the main looper is idled once after all clicks,
        // before `marks` reads checkboxes and backgrounds.
        for (int position : positions) shadowOf((ListView) coupons.findViewById(R.id.lv_coupon)).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** For each row: + selected, grey (can't be chosen now), or - (can). */
    private static String marks(AvailableCouponActivity coupons) {
        ListView list = coupons.findViewById(R.id.lv_coupon);
        // A row counts as grey only when its background is a ColorDrawable of exactly this colour;
        // any other background drawable makes the cast throw.
        int grey = coupons.getResources().getColor(R.color.colorGray);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.append(((CheckBox) row.findViewById(R.id.cb_select)).isChecked() ? '+'
                    : ((ColorDrawable) row.getBackground()).getColor() == grey ? 'x' : '-');
        }
        return out.toString();
    }

    @Test
    public void couponsComeTenAPage() throws Exception {
        // a server whose seed gives the passenger 10 more coupons: 14 in all
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(StubServer.SEED)), StandardCharsets.UTF_8));
        // Adds coupons C300 to C309 for the passenger, which together with the four in the seed
        // makes 14.
        for (int i = 0; i < 10; i++) {
            seed.getJSONArray("coupons").put(new JSONObject().put("couponNumber", "C30" + i).put("owner", PHONE).put("days", 9)
                    .put("type", 1).put("cash", "1").put("accumulate", true).put("canTrans", false).put("useLimit", 0));
        }
        // The server is restarted on a temporary copy of the seed, on port 0, which lets the
        // system pick a free port; the app is then pointed at that port through its prefs and
        // `configureEndpoint`.
        Path file = Files.createTempFile("seed", ".json");
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = new StubServer(file.toString(), "127.0.0.1", 1883);
        server.start(0);
        PrefsManager.getDefaultPrefs().put("wsPort", server.getPort());
        SoapClient.configureEndpoint();

        ActivityController<CouponListActivity> controller = couponList(wallet(loginToHome()));
        CouponListActivity list = controller.get();
        ListView rows = list.findViewById(R.id.lv_coupon);
        // The adapter counts one row beyond the coupons, so a count of 11 means the first page
        // holds 10.
        assertEquals(10, rows.getAdapter().getCount() - 1);
        // back on the list, and a pull to refresh before its reply: both replies wait, in order
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        controller.pause().resume();
        list.onRefresh();
        RxJavaHooks.setOnIOScheduler(null);
        // Idling the looper delivers both replies before the first drag.
        shadowOf(Looper.getMainLooper()).idle();
        // Dragging to the bottom loads the next page, which brings the count to 14 coupons.
        drag(rows);
        waitUntil(() -> rows.getAdapter().getCount() - 1 == 14);
        shadowOf(Looper.getMainLooper()).idle();
        // A further drag finds nothing more, and the list's last text becomes its no-more footer.
        drag(rows);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(list).endsWith("没有更多了\n"));
    }

    /** A finger drags the list up by most of its height and lets go. */
    private static void drag(View view) {
        long t = SystemClock.uptimeMillis();
        // y starts 10 px above the bottom edge and x stays at the middle.
        int x = view.getWidth() / 2, y = view.getHeight() - 10;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            // Each move is 100 ms after the last, and `i * y / 21` is worked out before the
            // subtraction; for y = 990, move 20 is at 990 − 19800/21 = 990 − 942 = 48.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y - i * y / 21, 0));
        }
        // The finger lifts at y/21 (47 for y = 990), near the top, so the drag covers most of the
        // list's height.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2200, MotionEvent.ACTION_UP, x, y / 21, 0));
    }

    @Test
    public void unreadableOrEmptyScanIsRefused() {
        WalletActivity wallet = wallet(loginToHome());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Text that is not Base64 JSON and valid Base64 that is not JSON both get the same
        // unsupported-type toast.
        scan(wallet, "%%%");
        assertEquals("不支持的类型!", ShadowToast.getTextOfLatestToast());
        scan(wallet, "bm90IGpzb24="); // Base64 of "not json"
        assertEquals("不支持的类型!", ShadowToast.getTextOfLatestToast());
        // An empty result gets the scan-failed toast instead.
        scan(wallet, "");
        assertEquals("扫描二维码失败,请重试!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "h470dp") // three rows on screen
    public void couponGivenToADriverLeavesTheList() {
        ActivityController<CouponListActivity> controller = couponList(wallet(loginToHome()));
        CouponListActivity list = controller.get();
        ListView rows = list.findViewById(R.id.lv_coupon);
        // Scrolling down and back makes the list reuse row views, so the check below sees the ¥15
        // row's state after it has been reused.
        rows.scrollListBy(2000); // down to the last coupon and back: rows are reused
        rows.scrollListBy(-2000);
        View give15 = row(list, "￥15").findViewById(R.id.tv_give);
        assertTrue(give15.isEnabled());
        give15.performClick();
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, 1, 1);
        TransOutToSpecificActivity give = next(list, TransOutToSpecificActivity.class);
        // Ten digits leave the give button disabled; the eleven-digit number below is accepted.
        type(give, R.id.til_tel, "1390013900");
        assertFalse(give.findViewById(R.id.btn_trans_out).isEnabled());
        type(give, R.id.til_tel, "13900139001");
        give.findViewById(R.id.rb_driver).performClick();
        give.findViewById(R.id.btn_trans_out).performClick();
        waitUntil(give::isFinishing);
        assertEquals("转出成功", ShadowToast.getTextOfLatestToast());
        // The ¥15 coupon is C1003, and choosing the driver option moves it to the owner D1.
        assertEquals("D1", server.coupon("C1003").optString("owner"));

        // The result is passed back and the list is paused and resumed so it reloads from the
        // server without the coupon it gave away.
        shadowOf(list).receiveResult(give.getIntent(), shadowOf(give).getResultCode(), shadowOf(give).getResultIntent());
        controller.pause().resume();
        waitUntil(() -> row(list, "￥15") == null);
        assertTrue(texts(list).contains("￥10"));
    }

    @Test
    public void chosenCouponsGoBackToPayment() throws Exception {
        ScheduleStateActivity pay = payment();
        AvailableCouponActivity coupons = availableCoupons(pay);
        tap(coupons, 0, 1);
        // Picking C1001 and C1002 greys out C1003 and C1004.
        assertEquals("++xx", marks(coupons));
        coupons.findViewById(R.id.btn_calc).performClick();
        waitUntil(coupons::isFinishing);
        assertEquals("重新计算成功!", ShadowToast.getTextOfLatestToast());
        Intent result = shadowOf(coupons).getResultIntent();
        // Sorted first so the check does not depend on the order in which the coupons were picked.
        assertEquals(Arrays.asList("C1001", "C1002"), sorted(result.getStringArrayListExtra("coupon_list")));
        shadowOf(pay).receiveResult(coupons.getIntent(), shadowOf(coupons).getResultCode(), result);
        // The same ended order bills 61.14 in `billDetailOpensTheCityFareRules`, so the two
        // coupons take 15.00 off it.
        assertEquals("券后46.14元", ((TextView) pay.findViewById(R.id.tv_fare)).getText().toString());
    }

    private static List<String> sorted(List<String> list) {
        // Sorts the list in place and returns that same list.
        Collections.sort(list);
        return list;
    }

    @Test
    public void exclusiveCouponsStandAlone() throws Exception {
        AvailableCouponActivity coupons = availableCoupons(payment());
        coupons.findViewById(R.id.btn_calc).performClick();
        // Calculating with nothing picked only shows a toast.
        assertEquals("请至少选择一张优惠券", ShadowToast.getTextOfLatestToast());
        tap(coupons, 2);
        // C1003 alone greys out every other row, and taps on grey rows change nothing.
        assertEquals("xx+x", marks(coupons));
        tap(coupons, 0, 3);
        assertEquals("xx+x", marks(coupons));
        tap(coupons, 2);
        // Unpicking C1003 makes all four rows choosable again; C1004 then stands alone in the same
        // way.
        assertEquals("----", marks(coupons));
        tap(coupons, 3);
        assertEquals("xxx+", marks(coupons));
    }

    @Test
    public void billDetailOpensTheCityFareRules() throws Exception {
        ScheduleStateActivity pay = payment();
        pay.findViewById(R.id.tv_more_detail).performClick();
        CheckDetailActivity bill = next(pay, CheckDetailActivity.class);
        waitUntil(() -> ((TextView) bill.findViewById(R.id.tv_mileage)).length() > 0);
        // The price equals the trip fee of 61.14 because the other fees are all 0.0, and the
        // mileage of 16.68 is the 0.15° trip placed in `endedOrder`.
        assertEquals("61.14\n16.68\n33\n61.14\n0.0\n0.0\n0.0\n0.0", values(bill, R.id.tv_price, R.id.tv_mileage,
                R.id.tv_duration, R.id.tv_tripFee, R.id.tv_highwayFee, R.id.tv_bridgeFee, R.id.tv_parkFee, R.id.tv_others));

        bill.findViewById(R.id.ll_value_rules).performClick();
        ValueRulesActivity noCity = next(bill, ValueRulesActivity.class);
        // With no stored location the rules screen has no city; confirming the dialog closes it.
        assertEquals("没有定位城市,无法查询计价规则", ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(noCity::isFinishing);

        BDLocation location = new BDLocation();
        location.setCity("杭州市");
        PushService.lastLocation = location;
        bill.findViewById(R.id.ll_value_rules).performClick();
        ValueRulesActivity closed = next(bill, ValueRulesActivity.class);
        waitUntil(() -> "该城市暂未开通服务".equals(ShadowToast.getTextOfLatestToast()));
        // A city without service leaves all four fee views empty, and `values` joins four empty
        // texts into "".
        assertEquals("", values(closed, R.id.tv_start_fee, R.id.tv_per_km_fee, R.id.tv_per_min_fee, R.id.tv_min_fee));

        // The same object is still in `lastLocation`, so changing its city changes what the next
        // rules screen reads.
        location.setCity("上海市");
        bill.findViewById(R.id.ll_value_rules).performClick();
        ValueRulesActivity rules = next(bill, ValueRulesActivity.class);
        waitUntil(() -> ((TextView) rules.findViewById(R.id.tv_min_fee)).length() > 0);
        assertEquals("14元起步费\n2.5元/公里\n0.6元/分钟\n14元最低消费",
                values(rules, R.id.tv_start_fee, R.id.tv_per_km_fee, R.id.tv_per_min_fee, R.id.tv_min_fee));
        rules.findViewById(R.id.ll_define).performClick();
        ValueRulesDetailActivity detail = next(rules, ValueRulesDetailActivity.class);
        assertEquals("2.5元/公里\n超出3公里后按里程计费\n专车按快车价格的1.5倍计费,拼车按快车价格的7.5折计费",
                values(detail, R.id.tv_2_desc, R.id.tv_2_remark, R.id.tv_6_remark));
    }

    /**
     * A newline is added only once something has been written, so leading empty texts add no
     * separator; four empty views give "".
     */
    private static String values(Activity activity, int... ids) {
        StringBuilder out = new StringBuilder();
        for (int id : ids) out.append(out.length() > 0 ? "\n" : "").append(((TextView) activity.findViewById(id)).getText());
        return out.toString();
    }
}
