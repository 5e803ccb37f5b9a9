/*
 * Runs the passenger home screen, where a rider sets a pickup point by dragging the map under a
 * fixed pin, picks a destination, gets a price estimate and builds an order request that is handed
 * to CallingCarActivity. One layout serves two modes. In pick mode (centerLayout and bottomLayout
 * visible), each finished map move reverse-geocodes the centre into departure and reloads nearby
 * vehicles. Order mode (footerLayout visible) starts in handlePriceResult and ends in resetView.
 * Listeners write the selection state in carLevel, passengerCount and otherIndex, and placeOrder
 * reads it. Position fixes come from PushService through onLocation, and server replies from
 * SoapClient are parsed by the handle methods.
 */
package com.priratix.ganzhixingclient.activity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import rx.functions.Action1;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteLine;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.baidu.mapapi.utils.DistanceUtil;
import com.priratix.ganzhixingclient.MyApplication;
import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.db.MessageDao;
import com.priratix.ganzhixingclient.dialog.LockedBottomSheet;
import com.priratix.ganzhixingclient.geo.ActivityCollector;
import com.priratix.ganzhixingclient.geo.CoordTransform;
import com.priratix.ganzhixingclient.geo.DeviceInfo;
import com.priratix.ganzhixingclient.geo.GeoPoint;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.SoapClient;
import com.priratix.ganzhixingclient.model.LoginInfo;
import com.priratix.ganzhixingclient.model.Message2;
import com.priratix.ganzhixingclient.model.UserBrief;
import com.priratix.ganzhixingclient.sensor.ShakeDetector;
import com.priratix.ganzhixingclient.service.PushService;
import com.priratix.ganzhixingclient.view.datepicker.DateFormatter;
import com.priratix.ganzhixingclient.view.datepicker.DateTimePickerDialog;
import com.facebook.drawee.view.SimpleDraweeView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the route-search and geocoder result listener, the PushService location
 * callback and the navigation menu listener, so those results arrive in the override methods near
 * the end of the class.
 */
public class DrawerActivity extends BaseActivity implements OnGetRoutePlanResultListener, PushService.LocationCallback,
        NavigationView.OnNavigationItemSelectedListener, OnGetGeoCoderResultListener {

    private MapView mapView;
    private BaiduMap baiduMap;
    private DrawerLayout drawerLayout;
    private SimpleDraweeView avatarView;
    private NavigationView navigationView;
    private TextView telText;
    private ImageView drawerIcon, logoIcon, locationIcon;
    private TextView logoText, timeText, depText, desText;
    private RadioGroup orderTypeGroup, carTypeGroup;
    private RadioButton expressRadio, specialRadio;
    private CheckBox poolCheck;
    private LinearLayout numLayout, otherLayout, centerLayout, bottomLayout, footerLayout, poolLayout;
    private TextView numText, otherText, orderTimeText;
    private ImageView markerView;
    private Button callButton, descButton, infoButton;
    /**
     * Phone number read from preferences in loadData; the masked header text and the coupon
     * message account both skip its first character.
     */
    private String phone;
    private String loginJson;
    /**
     * Profile parsed from the login payload in loadData and replaced when UserInfoActivity returns
     * with request code 7.
     */
    private LoginInfo userInfo;
    /**
     * Pickup and drop-off addresses in the map's own coordinates; queryPrice does nothing until
     * both are set, and resetView clears only destination.
     */
    private UserBrief departure, destination;
    private RoutePlanSearch routeSearch;
    private GeoCoder geoCoder;
    /**
     * Route currently drawn by drawRoute; it is kept so the next drawRoute or requestRoute can
     * remove it before adding another.
     */
    private DrivingRouteOverlay routeOverlay;
    private ShakeDetector orientationSensor;
    private LockedBottomSheet bottomSheet;

    /**
     * Shared by onLocation and loadData so that only the first known position recentres the map;
     * later fixes only move the location dot.
     */
    private boolean firstLocation = true;
    /**
     * Last fix's radius and coordinates; onPause saves the coordinates and initMap restores them
     * as the starting map centre.
     */
    private float accuracy;
    private double latitude, longitude;
    private int direction;
    /**
     * Labels for the passenger-count picker; passengerCount is 1-based, so label index is
     * passengerCount - 1.
     */
    private final String[] numOptions = new String[]{"1人", "2人", "3人"};
    /**
     * Labels for the extra-info picker; otherIndex is the 0-based position in this array and is
     * sent as orderaddition.
     */
    private final String[] otherOptions = new String[]{"无附件", "有宠物", "有大件物品", "有大件物品和宠物", "孕妇"};
    /**
     * carLevel is 5 for 快车 (rb_kc), 6 for 专车 (rb_zc) and 7 while the pool box is checked;
     * placeOrder maps level 7 back to 5 with order type 1.
     */
    private int carLevel = 5, passengerCount = 1, otherIndex = 0;
    /**
     * Distance thresholds in metres, largest first; requestRoute turns the index of the first
     * threshold below the half-trip distance into a zoom level by adding 4.
     */
    private int[] distanceSteps = new int[]{2000000, 1000000, 500000, 200000, 100000, 50000,
            25000, 20000, 10000, 5000, 2000, 1000, 500, 200, 100, 50, 20, 10, 5};
    /**
     * Static flag that onResume reads and clears, making the locate button visible again once it
     * has been set.
     */
    public static boolean needRefresh;

    private String token;
    /**
     * Limits the version check and the daily coupon query to the first onResume of this activity
     * instance.
     */
    private boolean firstResume = true;
    /**
     * One bitmap reused for every nearby-vehicle marker, recycled in onDestroy.
     */
    private BitmapDescriptor carIcon = BitmapDescriptorFactory.fromResource(R.mipmap.ic_car);
    /**
     * Estimated prices from the last priceEstimate reply; placeOrder sends the one that matches
     * carLevel.
     */
    private String expressPrice, specialPrice, poolPrice;

    private void initDrawer() {
        drawerLayout = findView(R.id.drawerLayout);
        navigationView = findView(R.id.navigationView);
        // Starts locked closed so edge swipes cannot open the drawer; the toolbar icon opens it
        // and the drawer listener unlocks it while it is open.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        View header = navigationView.getHeaderView(0);
        avatarView = (SimpleDraweeView) header.findViewById(R.id.sdv_pic);
        telText = (TextView) header.findViewById(R.id.tv_tel);
    }

    private void initFooter() {
        footerLayout = findView(R.id.ll_footer);
        orderTimeText = findView(R.id.tv_order_time);
        carTypeGroup = findView(R.id.rg_car);
        expressRadio = findView(R.id.rb_kc);
        specialRadio = findView(R.id.rb_zc);
        poolCheck = findView(R.id.cb_pc);
        poolLayout = findView(R.id.ll_pc);
        numLayout = findView(R.id.ll_num);
        otherLayout = findView(R.id.ll_other);
        numText = findView(R.id.tv_num);
        otherText = findView(R.id.tv_other);
        callButton = findView(R.id.btn_call);
    }

    /**
     * Runs on every onResume; when the GPS provider is off it only offers a shortcut to the system
     * location settings and does not block the screen.
     */
    private void checkGps() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!isGPSEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("请打开GPS连接");
            builder.setMessage("为了获取准确定位，请先打开GPS");
            builder.setPositiveButton("设置", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    dialog.dismiss();
                }
            });
            builder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Sets up the map before any location arrives, hiding the built-in scale and zoom controls
     * because the screen uses its own pin and locate button.
     */
    private void initMap() {
        mapView = findView(R.id.mapView);
        mapView.showScaleControl(false);
        mapView.showZoomControls(false);
        baiduMap = mapView.getMap();
        centerLayout = findView(R.id.ll_center);
        descButton = findView(R.id.btn_desc);
        markerView = findView(R.id.iv_marker);
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        baiduMap.setTrafficEnabled(true);
        // Normal mode with direction enabled and no custom icon, so the heading set in
        // updateMyLocation rotates the default location marker.
        MyLocationConfiguration configuration = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null);
        baiduMap.setMyLocationConfiguration(configuration);
        // Restores the coordinates saved in onPause at zoom 19; when either string is empty the
        // map keeps its default centre until the first fix.
        String savedLatitude = PrefsManager.getDefaultPrefs().getString("backup_latitude", "");
        String savedLongitude = PrefsManager.getDefaultPrefs().getString("backup_longitude", "");
        if (!"".equals(savedLatitude) && !"".equals(savedLongitude)) {
            latitude = Double.parseDouble(savedLatitude);
            longitude = Double.parseDouble(savedLongitude);
            LatLng center = new LatLng(latitude, longitude);
            float zoom = 19;
            MapStatus status = new MapStatus.Builder().target(center).zoom(zoom).build();
            baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(status));
        }
        // Built once and reused as the view of the route info window; drawRoute sets its text to
        // the trip duration.
        infoButton = new Button(this);
        infoButton.setBackgroundResource(R.drawable.popup);
    }

    /**
     * Each sensor reading becomes the heading of the location dot, so the dot refreshes on every
     * sensor change as well as on every fix.
     */
    private void initSensor() {
        orientationSensor = new ShakeDetector(getApplicationContext());
        orientationSensor.setListener(new ShakeDetector.ChangeListener() {
            @Override
            public void onValueChanged(float value) {
                // The float value is truncated, for example 123.9 becomes heading 123.
                direction = (int) value;
                updateMyLocation();
            }
        });
    }

    private void initToolbar() {
        setSupportActionBar(findView(R.id.toolbar));
        drawerIcon = findView(R.id.iv_drawer);
        logoIcon = findView(R.id.iv_logo);
        logoText = findView(R.id.tv_logo);
    }

    /**
     * The map-status listener acts only while centerLayout is visible, so panning during order
     * mode does not replace the chosen departure.
     */
    private void initMapListener() {
        initSensor();
        baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus status) {
                // While a drag starts, the locate button appears (the centre is leaving the user's
                // position), the description bubble hides, and the pickup text shows a loading
                // placeholder until the geocode returns.
                if (centerLayout.getVisibility() == View.VISIBLE) {
                    locationIcon.setVisibility(View.VISIBLE);
                    descButton.setVisibility(View.GONE);
                    depText.setText(R.string.loading_location);
                }
            }

            @Override
            public void onMapStatusChangeStart(MapStatus status, int reason) {
            }

            @Override
            public void onMapStatusChange(MapStatus status) {

            }

            @Override
            public void onMapStatusChangeFinish(MapStatus status) {
                // After the map settles, the pin bounces, the new centre is reverse-geocoded into
                // departure, and vehicles inside the new visible bounds are requested.
                if (centerLayout.getVisibility() == View.VISIBLE) {
                    animateMarker();
                    reverseGeocodeCenter(status);
                    queryNearVehicles();
                }
            }
        });
    }

    /**
     * Reply goes to handleCouponResult, which records today's date on success so that onResume
     * skips this query for the rest of the day.
     */
    private void queryCoupon() {
        Map<String, Object> values = new HashMap<>();
        values.put("token", token);
        values.put("userType", 0);
        SoapClient client = new SoapClient();
        JSONObject input = client.buildInputData("getCouponStatus", "getdata", values);
        client.callSoapJsonBroadcastOnError(input, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject response) {
                handleCouponResult(response);
            }
        }, false);
    }

    /**
     * Fetches only the newest trip (page 0, size 1) so that handleTravelResult can check whether
     * it is still unfinished.
     */
    private void queryTravel() {
        Map<String, Object> values = new HashMap<>();
        values.put("token", token);
        values.put("userType", 0);
        values.put("page", 0);
        values.put("pageSize", 1);
        SoapClient client = new SoapClient();
        JSONObject input = client.buildInputData("travelQuery", "transformdata", values);
        client.callSoapJsonBroadcastOnError(input, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject response) {
                handleTravelResult(response);
            }
        }, false);
    }

    /**
     * Returns the screen to pick mode: drawer toggle restored, destination cleared, footer hidden
     * and all map overlays removed.
     */
    private void resetView() {
        logoIcon.setVisibility(View.VISIBLE);
        logoText.setVisibility(View.GONE);
        drawerIcon.setBackgroundResource(R.mipmap.ic_account_normal);
        drawerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });
        // centerLayout is made visible before the radio and check changes below, so the listeners
        // they fire call requestRoute, which does nothing while the pin is shown.
        centerLayout.setVisibility(View.VISIBLE);
        destination = null;
        desText.setText(R.string.where_will_you_go);
        timeText.setText("");
        bottomLayout.setVisibility(View.VISIBLE);
        footerLayout.setVisibility(View.GONE);
        // RadioGroup.check fires the change listener only when the selection changes; going from
        // booking to immediate hides timeText there.
        orderTypeGroup.check(R.id.rb_current);
        // Switching back to 快车 runs the car-type listener, which sets carLevel to 5 and resets
        // passenger and extra options.
        carTypeGroup.check(R.id.rb_kc);
        poolCheck.setChecked(false);
        poolLayout.setVisibility(View.GONE);
        // Removes the route, the departure and destination markers and the vehicle markers; the
        // next finished map move redraws the vehicles.
        baiduMap.clear();
    }

    /**
     * Pushes the latest fix and heading to the map's location layer; called from both the location
     * and the sensor callbacks.
     */
    private void updateMyLocation() {
        MyLocationData data = new MyLocationData.Builder()
                .accuracy(accuracy)
                .direction(direction)
                .latitude(latitude)
                .longitude(longitude)
                .build();
        baiduMap.setMyLocationData(data);
    }

    private void bindDrawerToggle() {
        drawerIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });
    }

    /**
     * zIndex 11 keeps departure and destination markers above the vehicle markers, which
     * drawNearVehicles adds at 9.
     */
    private Overlay addMarker(int resId, LatLng latLng) {
        BitmapDescriptor bd = BitmapDescriptorFactory.fromResource(resId);
        MarkerOptions options = new MarkerOptions().position(latLng).icon(bd).zIndex(11);
        return baiduMap.addOverlay(options);
    }

    /**
     * Creates the geocoder on first use, shared with reverseGeocodeCenter; whichever point is
     * asked for, the result lands in onGetReverseGeoCodeResult and becomes departure.
     */
    private void reverseGeocodeAt(double latitude, double longitude) {
        if (geoCoder == null) {
            geoCoder = GeoCoder.newInstance();
            geoCoder.setOnGetGeoCodeResultListener(this);
        }
        LatLng position = new LatLng(latitude, longitude);
        ReverseGeoCodeOption option = new ReverseGeoCodeOption();
        geoCoder.reverseGeoCode(option.location(position));
    }

    /**
     * Pans without changing zoom. When showLocation is true the map is centred on the user, so the
     * locate button hides; when it is false (a picked departure) the button stays so the user can
     * jump back.
     */
    private void moveMapTo(double latitude, double longitude, boolean showLocation) {
        LatLng center = new LatLng(latitude, longitude);
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(center);
        MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(builder.build());
        baiduMap.animateMapStatus(update);
        if (showLocation) {
            locationIcon.setVisibility(View.GONE);
        } else {
            locationIcon.setVisibility(View.VISIBLE);
        }
    }

    private void reverseGeocodeCenter(MapStatus status) {
        if (geoCoder == null) {
            geoCoder = GeoCoder.newInstance();
            geoCoder.setOnGetGeoCodeResultListener(this);
        }
        ReverseGeoCodeOption option = new ReverseGeoCodeOption();
        geoCoder.reverseGeoCode(option.location(status.target));
    }

    /**
     * Any previous route is removed before the new one is added, so only one route is on the map
     * at a time.
     */
    private void drawRoute(DrivingRouteLine route) {
        if (routeOverlay != null) {
            routeOverlay.removeFromMap();
        }
        routeOverlay = new DrivingRouteOverlay(baiduMap);
        routeOverlay.setStartMarker(BitmapDescriptorFactory.fromResource(R.mipmap.ic_dep));
        routeOverlay.setTerminalMarker(BitmapDescriptorFactory.fromResource(R.mipmap.ic_des));
        routeOverlay.setData(route);
        routeOverlay.addToMap();
        // Worked examples: 45 s gives hour 0 and minute 0, so "< 1分钟"; 600 s gives "10分钟"; 3725 s
        // gives hour 1 and 3725 % 3600 / 60 = 2, so "1小时 2分钟".
        int duration = route.getDuration();
        int hour, minute;
        String result = "";
        if ((hour = duration / 3600) == 0) {
            if ((minute = duration / 60) < 1) {
                result += "< 1分钟";
            } else {
                result += minute + "分钟";
            }
        } else {
            result += hour + "小时 " + (duration % 3600 / 60) + "分钟";
        }
        infoButton.setText(result);
        // Anchors the duration bubble at the route's end point, raised by 47 pixels so it sits
        // above the terminal marker.
        InfoWindow infoWindow = new InfoWindow(infoButton, route.getTerminal().getLocation(), -47);
        baiduMap.showInfoWindow(infoWindow);
    }

    /**
     * Clears every overlay first, so the vehicle set fully replaces the previous one; this also
     * removes any route, which is why it is only reached from pick mode.
     */
    private void drawNearVehicles(List<LatLng> points) {
        // Any departure or destination marker is also removed here.
        baiduMap.clear();
        for (LatLng latLng : points) {
            MarkerOptions options = new MarkerOptions().position(latLng).icon(carIcon).zIndex(9);
            baiduMap.addOverlay(options);
        }
    }

    /**
     * Dismisses the loading dialog that queryPrice showed, whatever the reply code is, then
     * switches to order mode on success.
     */
    private void handlePriceResult(JSONObject result) {
        getLoadingDialog().dismiss();
        try {
            int code = result.getInt("code");
            if (code == 0) {
                String data = result.getString("data");
                JSONArray array = new JSONArray(data);
                JSONObject prices = array.getJSONObject(0);
                expressPrice = prices.optString("pricekc");
                specialPrice = prices.optString("pricezc");
                poolPrice = prices.optString("pricepc");
                // The layouts must be switched before requestRoute below, because requestRoute
                // only draws when centerLayout is gone.
                centerLayout.setVisibility(View.GONE);
                bottomLayout.setVisibility(View.GONE);
                footerLayout.setVisibility(View.VISIBLE);
                // The footer copies the booking time and its visibility from the pick-mode
                // timeText; placeOrder and updateOptionsVisibility later read this visibility to
                // tell bookings from immediate rides.
                orderTimeText.setVisibility(timeText.getVisibility());
                orderTimeText.setText(timeText.getText().toString());
                expressRadio.setText(String.format("快车\n预估%s元", expressPrice));
                specialRadio.setText(String.format("专车\n预估%s元", specialPrice));
                // Pooling is offered only for immediate rides, so the pool box is hidden whenever
                // a booking time is shown.
                poolCheck.setVisibility((orderTimeText.getVisibility() == View.VISIBLE) ? View.GONE : View.VISIBLE);
                poolCheck.setText(String.format("接受拼车，拼成一口价%s元", poolPrice));
                requestRoute(carLevel);
                drawerIcon.setBackgroundResource(R.mipmap.ic_pre_normal);
                // In order mode the drawer icon becomes a back arrow that returns to pick mode
                // instead of opening the drawer.
                drawerIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        resetView();
                    }
                });
                logoIcon.setVisibility(View.GONE);
                logoText.setVisibility(View.VISIBLE);
            } else {
                showToast(result.getString("desc"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the vehicle markers from the reply; a server error code shows its desc text as a
     * toast, and a JSON problem is only logged.
     */
    private void handleNearVehicles(JSONObject result) {
        try {
            int code = result.getInt("code");
            if (code == 0) {
                List<LatLng> points = new ArrayList<>();
                String data = result.getString("data");
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject vehicle = array.getJSONObject(i);
                    // Each vehicle's lat and long pass through CoordTransform.wgs84ToBd09 before
                    // drawing; a missing field reads as NaN through optDouble.
                    GeoPoint geoPoint = CoordTransform.wgs84ToBd09(vehicle.optDouble("lat"), vehicle.optDouble("long"));
                    points.add(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude()));
                }
                drawNearVehicles(points);
            } else {
                showToast(result.getString("desc"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only expiring coupons produce a local message; any other reply shape is logged without a
     * toast.
     */
    private void handleCouponResult(JSONObject result) {
        try {
            int code = result.getInt("code");
            if (code == 0) {
                // Written only on success code 0, so a failed query runs again on the next first
                // resume the same day.
                PrefsManager.getDefaultPrefs().put("query_time", DeviceInfo.getToday());
                String data = result.getString("data");
                JSONArray array = new JSONArray(data);
                final JSONObject coupon = array.getJSONObject(0);
                int expiring = coupon.optInt("expiringNumber");
                if (expiring > 0) {
                    // Looks up the newest type-0 message for this account so that the same coupon
                    // JSON is not stored twice.
                    MessageDao.getInstance().queryFirstMessage(phone.substring(1), 0, new Action1<Message2>() {
                        @Override
                        public void call(Message2 latest) {
                            boolean needSave = true;
                            if (latest != null) {
                                // Compares the whole coupon object as text, so any change in its
                                // fields, such as a new expiring count, counts as new and is
                                // saved.
                                if (TextUtils.equals(coupon.toString(), latest.getContent())) {
                                    needSave = false;
                                }
                            }
                            if (needSave) {
                                Message2 message = new Message2();
                                message.setAccount(phone.substring(1));
                                message.setType(0);
                                message.setContent(coupon.toString());
                                // Timestamp is stored in whole seconds, for example
                                // 1,700,000,123,456 ms becomes 1,700,000,123.
                                message.setTimestamp(System.currentTimeMillis() / 1000);
                                message.setStatus(0);
                                MessageDao.getInstance().insertMessage(message, new Action1<Boolean>() {
                                    @Override
                                    public void call(Boolean inserted) {
                                        inserted.booleanValue();
                                    }
                                });
                            }
                        }
                    });
                }
            } else {
                String desc = result.getString("desc");
                Log.i("DrawerActivity", "checkQueryCouponResult: " + desc);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The picker type doubles as the request code: 0 for departure and 1 for destination, matching
     * the branches in onActivityResult.
     */
    private void openPoi(int type) {
        Intent intent = new Intent(this, PoiActivity.class);
        intent.putExtra("request_type", type);
        startActivityForResult(intent, type);
    }

    /**
     * Looks only at the newest trip; an empty list or a finished state shows nothing.
     */
    private void handleTravelResult(JSONObject result) {
        try {
            int code = result.getInt("code");
            if (code == 0) {
                String data = result.getString("data");
                JSONArray array = new JSONArray(data);
                int size = array.length();
                if (size > 0) {
                    JSONObject travel = array.getJSONObject(0);
                    int state = travel.optInt("state");
                    // A trip whose state is below 6 or exactly 10 counts as unfinished and gets
                    // the prompt.
                    if (state < 6 || state == 10) {
                        // Built on MyApplication.currentActivity so the prompt appears over
                        // whichever screen is in front when the reply arrives.
                        AlertDialog.Builder builder = new AlertDialog.Builder(MyApplication.currentActivity);
                        builder.setTitle("提示");
                        builder.setMessage("您有尚未完成的订单!");
                        builder.setCancelable(false);
                        builder.setPositiveButton("立即查看", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openActivity(ScheduleActivity.class);
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        Dialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                }
            } else {
                String desc = result.getString("desc");
                Log.i("DrawerActivity", "checkQueryResult: " + desc);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts a booking time from now plus 30 minutes up to now plus 2 days, both cut to the
     * minute; an empty text or an unparseable one returns false.
     */
    private boolean validateTime(String bookTime) {
        if (TextUtils.isEmpty(bookTime)) {
            Toast.makeText(this, "请选择预约时间", Toast.LENGTH_SHORT).show();
            return false;
        }
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            // parse(String) reads only the leading yyyy-MM-dd HH:mm part and ignores trailing
            // text, so a value with ":00" appended still parses.
            Date dateBook = dateFormat.parse(bookTime);
            Calendar calNow = Calendar.getInstance();
            // Relies on Calendar's lenient rollover: at 10:45:20, minute 75 becomes 11:15:20 on
            // the same day, or the next day near midnight.
            calNow.set(Calendar.MINUTE, calNow.get(Calendar.MINUTE) + 30);
            // Formatting and reparsing drops the seconds, so the earliest allowed time is 11:15; a
            // booking at 11:14 is rejected and 11:15 is accepted.
            calNow.setTime(dateFormat.parse(dateFormat.format(calNow.getTime())));
            Calendar calFuture = Calendar.getInstance();
            // Day-of-month overflow rolls into the next month in the same way, giving the upper
            // limit two days ahead.
            calFuture.set(Calendar.DATE, calFuture.get(Calendar.DATE) + 2);
            calFuture.setTime(dateFormat.parse(dateFormat.format(calFuture.getTime())));
            long nowTime = calNow.getTimeInMillis() / 1000;
            long futureTime = calFuture.getTimeInMillis() / 1000;
            long bookedTime = dateBook.getTime() / 1000;
            // Both ends are inclusive and compared in whole seconds.
            if (bookedTime < nowTime || bookedTime > futureTime) {
                Toast.makeText(this, "时间过期，请重新选择预约时间", Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Applies only to immediate rides: switching car type resets passengers to 1 and extras to
     * index 0, and shows the pool box only for level 5.
     */
    private void updateOptionsVisibility(int carLevel) {
        if (orderTimeText.getVisibility() == View.GONE) {
            passengerCount = 1;
            otherIndex = 0;
            numText.setText(String.format("%s >", numOptions[passengerCount - 1]));
            otherText.setText(String.format("%s >", otherOptions[otherIndex]));
            // If the pool box was checked, this fires its listener, which sets carLevel from the
            // checked radio and calls requestRoute itself.
            poolCheck.setChecked(false);
            poolCheck.setVisibility((carLevel == 5) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Forces an update when the server's versionCode is higher than the installed one; otherwise
     * it moves on to the unfinished-trip check.
     */
    private void handleVersionResult(JSONObject result) {
        try {
            int code = result.getInt("code");
            if (code == 0) {
                String data = result.getString("data");
                JSONArray array = new JSONArray(data);
                final JSONObject version = array.getJSONObject(0);
                int versionCode = version.optInt("versionCode");
                String versionName = version.optString("versionName");
                String versionDesc = version.optString("versionDesc");
                int currentCode = MyApplication.getVersionCode(this);
                // With equal codes no update is asked for; for example, installed 12 against
                // server 12 goes straight to queryTravel.
                if (currentCode < versionCode) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MyApplication.currentActivity);
                    builder.setTitle("版本更新:" + versionName);
                    // Semicolons in the description become line breaks, so "a;b" is shown on two
                    // lines.
                    builder.setMessage("更新内容:\n" + versionDesc.replace(";", "\n") + "\n当前版本过低,可能无法正常使用,建议立即更新!");
                    builder.setCancelable(false);
                    builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                                startActivity(intent);
                                // Once the store screen opens, the app logs out and exits; the
                                // dialog cannot be cancelled, so every update path ends the
                                // process.
                                logoutAndExit();
                            } catch (Exception e) {
                                AlertDialog.Builder browserBuilder = new AlertDialog.Builder(MyApplication.currentActivity);
                                browserBuilder.setTitle("提示");
                                browserBuilder.setMessage("您的手机上没有安装Android应用市场,请使用浏览器进行下载安装!");
                                browserBuilder.setCancelable(false);
                                browserBuilder.setPositiveButton("打开浏览器", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse("http://sj.qq.com/myapp/detail.htm?apkName=com.priratix.zhclient"));
                                        startActivity(intent);
                                        logoutAndExit();
                                    }
                                });
                                browserBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        logoutAndExit();
                                    }
                                });
                                Dialog browserDialog = browserBuilder.create();
                                browserDialog.setCanceledOnTouchOutside(false);
                                browserDialog.show();
                            }
                        }
                    });
                    Dialog alertDialog = builder.create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                } else {
                    // The unfinished-trip check is reached only after a passed version check, and
                    // both run only once from the first onResume.
                    queryTravel();
                }
            } else {
                String desc = result.getString("desc");
                Log.i("DrawerActivity", "checkVersionResult: " + desc);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Frames both endpoints on screen, places their markers and starts a driving search; outside
     * order mode it does nothing.
     */
    private void requestRoute(int carLevel) {
        // Departure and destination must both be set here; order mode is entered only after
        // queryPrice checked them.
        if (centerLayout.getVisibility() == View.GONE) {
            LatLng startLatLng = new LatLng(departure.getLatitude(), departure.getLongitude());
            LatLng endLatLng = new LatLng(destination.getLatitude(), destination.getLongitude());
            LatLng center = new LatLng((departure.getLatitude() + destination.getLatitude()) / 2,
                    (departure.getLongitude() + destination.getLongitude()) / 2);
            // Measures start to midpoint, which is half the trip, to choose the zoom.
            int distance = (int) DistanceUtil.getDistance(startLatLng, center);
            // pick the zoom level from the first step shorter than the half distance
            int i = 0;
            for (; i < distanceSteps.length; i++) {
                if (distanceSteps[i] >= distance) {
                    continue;
                } else {
                    break;
                }
            }
            // Worked example: for 3000 m the loop passes every step down to 5000 and stops at
            // 2000, index 10, so zoom is 14. Above 2,000,000 m it stops at index 0, giving zoom 4.
            // Under 5 m no step is shorter, i ends at 19 and the zoom of 23 is capped to 21.
            float zoom = i + 4;
            float max = 21;
            if (zoom > max) {
                zoom = max;
            }
            MapStatus.Builder builder = new MapStatus.Builder();
            builder.target(center).zoom(zoom);
            MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(builder.build());
            baiduMap.animateMapStatus(update);
            // Markers are added on each call without removing the earlier ones, so repeated
            // car-type changes stack copies at the same points.
            addMarker(R.mipmap.icon_dep, startLatLng);
            addMarker(R.mipmap.icon_des, endLatLng);
            if (routeOverlay != null) {
                routeOverlay.removeFromMap();
            }
            baiduMap.hideInfoWindow();
            // No driving search runs for level 7, so a pooled selection shows only the two
            // markers, with the old route and bubble already removed above.
            if (carLevel != 7) {
                PlanNode depNode = PlanNode.withLocation(startLatLng);
                PlanNode desNode = PlanNode.withLocation(endLatLng);
                routeSearch.drivingSearch(new DrivingRoutePlanOption().from(depNode).to(desNode)
                        .policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_DIS_FIRST)
                        .trafficPolicy(DrivingRoutePlanOption.DrivingTrafficPolicy.ROUTE_PATH_AND_TRAFFIC));
            }
        }
    }

    /**
     * Bounces the centre pin 30 pixels up and back over 400 ms in total; the description button
     * reappears when the bounce ends.
     */
    private void animateMarker() {
        ObjectAnimator animUp = ObjectAnimator.ofFloat(markerView, "translationY", new float[]{0.0F, -30.0F});
        animUp.setDuration(200);
        ObjectAnimator animDown = ObjectAnimator.ofFloat(markerView, "translationY", new float[]{-30.0F, 0.0F});
        animDown.setDuration(200);
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(new Animator[]{animUp, animDown});
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                descButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        set.start();
    }

    /**
     * Wires the pick-mode controls: locate button, immediate or booking switch, time picker, and
     * the two address fields.
     */
    private void bindBottomListeners() {
        locationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing true hides the locate button, since the map is now centred on the user.
                moveMapTo(latitude, longitude, true);
            }
        });
        // Only the visibility of timeText marks booking mode; queryPrice and placeOrder read that
        // visibility, not the radio selection.
        orderTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_current:
                        timeText.setVisibility(View.GONE);
                        break;
                    case R.id.rb_appoint:
                        timeText.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        });
        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker range matches validateTime (now plus 30 minutes to now plus 2 days)
                // but is in milliseconds without cutting to the minute, so validateTime has the
                // last word.
                Calendar calNow = Calendar.getInstance();
                calNow.set(Calendar.MINUTE, calNow.get(Calendar.MINUTE) + 30);
                Calendar calFuture = Calendar.getInstance();
                calFuture.set(Calendar.DATE, calFuture.get(Calendar.DATE) + 2);
                long min = calNow.getTimeInMillis();
                long max = calFuture.getTimeInMillis();
                DateTimePickerDialog sheet = new DateTimePickerDialog(DrawerActivity.this, new DateTimePickerDialog.OnDateSelectedListener() {
                    @Override
                    public void onDateSelected(long selectedMillis) {
                        // Picking a time immediately requests a price; queryPrice returns quietly
                        // if an address is still missing.
                        timeText.setText(DateFormatter.format(selectedMillis, true) + ":00");
                        queryPrice();
                    }
                }, min, max);
                sheet.setCancelable(true);
                sheet.setShowTime(true);
                sheet.setLoop(true);
                sheet.setShowAnim(true);
                sheet.show(DateFormatter.format(System.currentTimeMillis(), true));
            }
        });
        depText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPoi(0);
            }
        });
        desText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPoi(1);
            }
        });
    }

    /**
     * Validates a booking time first, then needs both addresses, then shows the loading dialog
     * that handlePriceResult dismisses.
     */
    private void queryPrice() {
        if (timeText.getVisibility() == View.VISIBLE) {
            String bookTime = timeText.getText().toString();
            if (!validateTime(bookTime)) {
                return;
            }
        }
        // Reached with one address missing when a time is picked before the addresses, or when a
        // geocode finishes before a destination is chosen.
        if (departure == null || destination == null) {
            return;
        }
        getLoadingDialog().show();
        LatLng depLatLng = new LatLng(departure.getLatitude(), departure.getLongitude());
        LatLng desLatLng = new LatLng(destination.getLatitude(), destination.getLongitude());
        // Straight-line distance in metres between the two points, not the driving distance.
        double distance = DistanceUtil.getDistance(depLatLng, desLatLng);
        GeoPoint depGeo = CoordTransform.fromBd09(departure.getLatitude(), departure.getLongitude());
        GeoPoint desGeo = CoordTransform.fromBd09(destination.getLatitude(), destination.getLongitude());
        Map<String, Object> values = new HashMap<>();
        values.put("token", token);
        values.put("depProvince", (departure.getProvince() == null) ? "" : departure.getProvince());
        values.put("depCity", departure.getCity());
        values.put("depCounty", (departure.getCounty() == null) ? "" : departure.getCounty());
        values.put("depDetails", departure.getDetails());
        values.put("depLong", depGeo.getLongitude());
        values.put("depLat", depGeo.getLatitude());
        values.put("desProvince", (destination.getProvince() == null) ? "" : destination.getProvince());
        values.put("desCity", destination.getCity());
        values.put("desCounty", (destination.getCounty() == null) ? "" : destination.getCounty());
        values.put("desDetails", destination.getDetails());
        values.put("desLong", desGeo.getLongitude());
        values.put("desLat", desGeo.getLatitude());
        // Sent in kilometres, for example 12345 m becomes 12.345.
        values.put("estimateTralvelDistance", distance / 1000);
        String bookTime = timeText.getText().toString().trim();
        // The time is added only in booking mode and only when not blank.
        if (timeText.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(bookTime)) {
            values.put("bookTime", bookTime);
        }
        SoapClient client = new SoapClient();
        JSONObject input = client.buildInputData("priceEstimate", "getdata", values);
        client.callSoapJson(input, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject response) {
                handlePriceResult(response);
            }
        });
    }

    /**
     * Builds the placeOrder request without sending it here; the serialized input goes to
     * CallingCarActivity.
     */
    private void placeOrder() {
        if (timeText.getVisibility() == View.VISIBLE) {
            String bookTime = timeText.getText().toString();
            if (!validateTime(bookTime)) {
                return;
            }
        }
        Map<String, Object> values = new HashMap<>();
        GeoPoint depGeo = CoordTransform.fromBd09(departure.getLatitude(), departure.getLongitude());
        GeoPoint desGeo = CoordTransform.fromBd09(destination.getLatitude(), destination.getLongitude());
        // Each endpoint is checked after conversion with CoordTransform.fromBd09; either one
        // failing stops the order with its own toast.
        if (CoordTransform.outOfChina(depGeo.getLatitude(), depGeo.getLongitude())) {
            showToast("起始地不在中国境内,不能下单");
            return;
        }
        if (CoordTransform.outOfChina(desGeo.getLatitude(), desGeo.getLongitude())) {
            showToast("目的地不在中国境内,不能下单");
            return;
        }
        values.put("token", token);
        values.put("depProvince", (departure.getProvince() == null) ? "" : departure.getProvince());
        values.put("depCity", departure.getCity());
        values.put("depCounty", (departure.getCounty() == null) ? "" : departure.getCounty());
        values.put("depDetails", departure.getDetails());
        values.put("depLong", depGeo.getLongitude());
        values.put("depLat", depGeo.getLatitude());
        values.put("desProvince", (destination.getProvince() == null) ? "" : destination.getProvince());
        values.put("desCity", destination.getCity());
        values.put("desCounty", (destination.getCounty() == null) ? "" : destination.getCounty());
        values.put("desDetails", destination.getDetails());
        values.put("desLong", desGeo.getLongitude());
        values.put("desLat", desGeo.getLatitude());
        values.put("passengerNumber", passengerCount);
        values.put("addtime", DeviceInfo.getNowTime());
        // a pooled ride is ordered as an express car with order type 1
        int type = 0;
        int level = carLevel;
        if (level == 7) {
            type = 1;
            level = 5;
        }
        // Price follows the chosen level: 6 uses the 专车 price, 7 the pool price, and anything else
        // the 快车 price.
        String price = expressPrice;
        if (carLevel == 6) {
            price = specialPrice;
        } else if (carLevel == 7) {
            price = poolPrice;
        }
        values.put("price", price);
        values.put("ordertype", type);
        values.put("callVehicleLevel", level);
        values.put("callVehicleOpType", 0);
        // Index into otherOptions, for example 2 for "有大件物品".
        values.put("orderaddition", otherIndex);
        String bookTime = timeText.getText().toString().trim();
        if (timeText.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(bookTime)) {
            values.put("bookTime", bookTime);
            // A booking with pooling is refused here, after the request map is built but before
            // anything is sent or reset.
            if (type == 1) {
                showToast("预约订单不支持拼车！");
                return;
            }
        }
        SoapClient client = new SoapClient();
        JSONObject input = client.buildInputData("placeOrder", "setdata", values);
        String data = input.toString();
        // Returns the screen to pick mode before the calling screen starts, so coming back shows a
        // clean map.
        resetView();
        CallingCarActivity.start(DrawerActivity.this, data);
    }

    /**
     * ACTION_DIAL only opens the dialer with the support number filled in; the user still has to
     * place the call.
     */
    private void callService() {
        final String CUSTOM_PHONE_NUMBER = getResources().getString(R.string.custom_service_phone_number);
        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        dialIntent.setData(Uri.parse("tel:" + CUSTOM_PHONE_NUMBER));
        startActivity(dialIntent);
    }

    /**
     * Centres on the last fix at zoom 18, asks for that centre's address, and hides the locate
     * button because the map is now on the user.
     */
    private void moveToCurrent() {
        LatLng center = new LatLng(latitude, longitude);
        float zoom = 18;
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(center).zoom(zoom);
        MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(builder.build());
        baiduMap.animateMapStatus(update);
        reverseGeocodeCenter(baiduMap.getMapStatus());
        locationIcon.setVisibility(View.GONE);
    }

    /**
     * The avatar opens the profile editor with request code 7, whose result onActivityResult
     * handles.
     */
    private void bindNavigation() {
        // The lock mode flips in the listener's onDrawerOpened and onDrawerClosed callbacks, so
        // edge swipes do not open the drawer while it is locked.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }

            @Override
            public void onDrawerSlide(View drawerView, float progress) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        });
        navigationView.setNavigationItemSelectedListener(this);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DrawerActivity.this, UserInfoActivity.class);
                intent.putExtra("login_info", userInfo);
                // The current profile goes in as a Serializable extra, and an edited one comes
                // back under the same key.
                startActivityForResult(intent, 7);
            }
        });
    }

    /**
     * Closes the message database, finishes every collected activity and marks logout before
     * System.exit(0) ends the process, so nothing after it runs.
     */
    private void logoutAndExit() {
        MessageDao.getInstance().close();
        ActivityCollector.finishAll();
        MyApplication.onLogout();
        PrefsManager.getDefaultPrefs().put("is_login", true);
        System.exit(0);
    }

    /**
     * Wires the order-mode controls: car type, pool box, passenger and extras pickers, and the
     * call button.
     */
    private void bindOrderListeners() {
        carTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rb_kc:
                        carLevel = 5;
                        break;
                    case R.id.rb_zc:
                        carLevel = 6;
                        break;
                    default:
                        break;
                }
                // Options are reset before the route is redrawn, so a level change driven by the
                // pool box is settled first.
                updateOptionsVisibility(carLevel);
                requestRoute(carLevel);
            }
        });
        poolCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking pool switches the level to 7. Unchecking returns it to the checked car
                // type's level (picking 专车 unchecks it too) and resets the pool-only options.
                if (isChecked) {
                    carLevel = 7;
                    poolCheck.setText(String.format("已接受拼车，拼成一口价%s元", poolPrice));
                    poolLayout.setVisibility(View.VISIBLE);
                } else {
                    carLevel = (carTypeGroup.getCheckedRadioButtonId() == R.id.rb_zc) ? 6 : 5;
                    poolCheck.setText(String.format("接受拼车，拼成一口价%s元", poolPrice));
                    poolLayout.setVisibility(View.GONE);
                    passengerCount = 1;
                    otherIndex = 0;
                    numText.setText(String.format("%s >", numOptions[passengerCount - 1]));
                    otherText.setText(String.format("%s >", otherOptions[otherIndex]));
                }
                requestRoute(carLevel);
            }
        });
        numLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DrawerActivity.this);
                // The dialog preselects the current count by its 0-based index, for example 2
                // passengers preselects index 1.
                builder.setSingleChoiceItems(numOptions, passengerCount - 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        numText.setText(String.format("%s >", numOptions[which]));
                        // Stores the 1-based count, so choosing the third label "3人" gives
                        // passengerCount 3.
                        passengerCount = which + 1;
                        dialog.dismiss();
                    }
                });
                Dialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
            }
        });
        otherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(DrawerActivity.this);
                builder.setSingleChoiceItems(otherOptions, otherIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        otherText.setText(String.format("%s >", otherOptions[which]));
                        otherIndex = which;
                        dialog.dismiss();
                        // Reads the label back from the view; options 1 and 3 contain 宠物 and
                        // option 4 contains 孕妇, each with its own advisory toast.
                        String text = otherText.getText().toString().trim();
                        if (text.contains("宠物")) {
                            Toast.makeText(DrawerActivity.this, "携带宠物不建议拼车", Toast.LENGTH_LONG).show();
                        } else if (text.contains("孕妇")) {
                            Toast.makeText(DrawerActivity.this, "孕妇不建议拼车", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                Dialog alertDialog = builder.create();
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
            }
        });
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeOrder();
            }
        });
    }

    /**
     * Asks for vehicles inside the visible map area; the guard covers a call before the map has a
     * status.
     */
    private void queryNearVehicles() {
        if (baiduMap == null || baiduMap.getMapStatus() == null) return;
        // The northeast corner is sent as the leftTop values and the southwest corner as the
        // rightDown values.
        LatLngBounds bound = baiduMap.getMapStatus().bound;
        final LatLng leftTop = bound.northeast;
        final LatLng rightDown = bound.southwest;
        LatLng current = baiduMap.getMapStatus().target;
        // The centre and both corners are passed through CoordTransform.fromBd09 before sending,
        // as in queryPrice and placeOrder.
        GeoPoint currGeo = CoordTransform.fromBd09(current.latitude, current.longitude);
        GeoPoint leftTopGeo = CoordTransform.fromBd09(leftTop.latitude, leftTop.longitude);
        GeoPoint rightDownGeo = CoordTransform.fromBd09(rightDown.latitude, rightDown.longitude);
        Map<String, Object> values = new HashMap<>();
        values.put("token", token);
        values.put("currLong", currGeo.getLongitude());
        values.put("currLat", currGeo.getLatitude());
        values.put("leftTopLong", leftTopGeo.getLongitude());
        values.put("letfTopLat", leftTopGeo.getLatitude());
        values.put("rightDownLong", rightDownGeo.getLongitude());
        values.put("rightDownLat", rightDownGeo.getLatitude());
        SoapClient client = new SoapClient();
        JSONObject input = client.buildInputData("queryNearVehicle", "getdata", values);
        client.callSoapJsonBroadcastOnError(input, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject response) {
                handleNearVehicles(response);
            }
        }, false);
    }

    /**
     * clientOS 0 and userType 0 are fixed for this client; the reply goes to handleVersionResult,
     * which chains queryTravel when no update is needed.
     */
    private void checkVersion() {
        Map<String, Object> values = new HashMap<>();
        values.put("token", token);
        values.put("userType", 0);
        values.put("clientOS", 0);
        SoapClient client = new SoapClient();
        JSONObject input = client.buildInputData("getRequiredVersion", "getdata", values);
        client.callSoapJsonBroadcastOnError(input, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject response) {
                handleVersionResult(response);
            }
        }, false);
    }

    private void initBottomViews() {
        bottomLayout = findView(R.id.ll_bottom);
        locationIcon = findView(R.id.iv_location);
        orderTypeGroup = findView(R.id.rg_order_type);
        timeText = findView(R.id.tv_time);
        depText = findView(R.id.tv_dep);
        desText = findView(R.id.tv_des);
    }

    /**
     * Only looks up views and configures the map; listeners are attached in bindListeners, which
     * uses the fields found here.
     */
    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_drawer);
        initDrawer();
        initToolbar();
        initMap();
        initBottomViews();
        initFooter();
    }

    /**
     * Every fix refreshes the location layer; only the first known position, whether here or in
     * loadData, moves the map.
     */
    @Override
    public void onLocation(BDLocation bdLocation) {
        if (bdLocation != null && mapView != null) {
            accuracy = bdLocation.getRadius();
            latitude = bdLocation.getLatitude();
            longitude = bdLocation.getLongitude();
            updateMyLocation();
            // Cleared before moveToCurrent so that a later fix cannot recentre the map while the
            // user pans.
            if (firstLocation) {
                firstLocation = false;
                moveToCurrent();
            }
        }
    }

    /**
     * Returning true marks the item as handled for every id, including ones that match no case.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.nav_schedule:
                openActivity(ScheduleActivity.class);
                break;
            case R.id.nav_wallet:
                openActivity(WalletActivity.class);
                break;
            case R.id.nav_message:
                openActivity(MessageTypeActivity.class);
                break;
            case R.id.nav_setting:
                openActivity(SettingActivity.class);
                break;
            case R.id.nav_custom_service:
                callService();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Reads the stored phone and the login payload passed as the "data" extra, saves the session
     * values to preferences, and seeds the position from PushService's last fix.
     */
    @Override
    protected void loadData() {
        phone = PrefsManager.getDefaultPrefs().getString("TelNumber", "");
        // Skips the first character and masks four in the middle: characters 1 to 3, then "****",
        // then everything from index 8. A string shorter than 8 characters makes substring throw.
        String phoneNum = phone.substring(1, 4) + "****" + phone.substring(8);
        telText.setText(phoneNum);
        loginJson = getIntent().getStringExtra("data");
        // Without a login payload the method stops here, so token stays null and no session values
        // are saved.
        if (loginJson == null) return;
        try {
            JSONArray array = new JSONArray(loginJson);
            JSONObject login = array.getJSONObject(0);
            userInfo = new LoginInfo();
            userInfo.setAkey(login.optString("AKEY"));
            userInfo.setOccupation(login.optString("occupation"));
            userInfo.setSex(login.optInt("sex"));
            userInfo.setHeadUrl(login.optString("headUrl"));
            userInfo.setSign(login.optString("sign"));
            userInfo.setNickName(login.optString("nickName"));
            userInfo.setIndustry(login.optInt("industry"));
            userInfo.setCompany(login.optString("company"));
            userInfo.setAge(login.optInt("age"));
            userInfo.setToken(login.optString("token"));
            userInfo.setClientId(login.optString("clientid"));
            userInfo.setPasswd(login.optString("passwd"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A missing headUrl reads as an empty string through optString, so the avatar keeps its
        // placeholder.
        String avatarUrl = userInfo.getHeadUrl();
        if (!TextUtils.isEmpty(avatarUrl)) {
            avatarView.setImageURI(avatarUrl);
        }
        token = userInfo.getToken();
        // Session values are saved to preferences for use outside this screen.
        PrefsManager.getDefaultPrefs().put("token", token);
        PrefsManager.getDefaultPrefs().put("akey", userInfo.getAkey());
        PrefsManager.getDefaultPrefs().put("clientid", userInfo.getClientId());
        PrefsManager.getDefaultPrefs().put("passwd", userInfo.getPasswd());
        MyApplication.onLogin();
        // Uses a fix the service already has, so the map can centre before the next onLocation
        // call arrives.
        BDLocation last = PushService.lastLocation;
        if (last != null) {
            accuracy = last.getRadius();
            latitude = last.getLatitude();
            longitude = last.getLongitude();
            updateMyLocation();
            if (firstLocation) {
                firstLocation = false;
                moveToCurrent();
            }
        }
    }

    /**
     * Listeners are attached before resetView, so the radio and check changes it makes run through
     * them.
     */
    @Override
    protected void bindListeners() {
        bindDrawerToggle();
        bindNavigation();
        initMapListener();
        bindBottomListeners();
        bindOrderListeners();
        // The route search is created once and reports to onGetDrivingRouteResult.
        if (routeSearch == null) {
            routeSearch = RoutePlanSearch.newInstance();
            routeSearch.setOnGetRoutePlanResultListener(this);
        }
        // Starts in pick mode with empty destination and cleared overlays.
        resetView();
    }

    /**
     * Request codes: 7 returns an edited profile, 0 a departure and 1 a destination; each needs
     * RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
            userInfo = (LoginInfo) data.getSerializableExtra("login_info");
            avatarView.setImageURI(userInfo.getHeadUrl());
        }
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            // fromPicker swaps the fields before use, so the coordinates below are read in the
            // right order.
            departure = fromPicker((UserBrief) data.getSerializableExtra("addr"));
            depText.setText((departure.getName() == null) ? departure.getDetails()
                    : departure.getName() + "(" + departure.getDetails() + ")");
            moveMapTo(departure.getLatitude(), departure.getLongitude(), false);
        }
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            destination = fromPicker((UserBrief) data.getSerializableExtra("addr"));
            desText.setText((destination.getName() == null) ? destination.getDetails()
                    : destination.getName() + "(" + destination.getDetails() + ")");
            // With no departure yet, the current position is reverse-geocoded into one first, and
            // that result then calls queryPrice; otherwise the price is asked for at once.
            if (departure == null) {
                reverseGeocodeAt(latitude, longitude);
            } else {
                queryPrice();
            }
        }
    }

    /**
     * The place picker keeps the latitude in UserBrief's longitude field and the longitude in its
     * latitude field; this screen reads them by their names.
     */
    private static UserBrief fromPicker(UserBrief addr) {
        double lat = addr.getLongitude();
        addr.setLongitude(addr.getLatitude());
        addr.setLatitude(lat);
        return addr;
    }

    /**
     * Releases the search objects, the map view and the shared bitmap, and clears the PushService
     * callback so it stops calling this activity.
     */
    @Override
    protected void onDestroy() {
        if (geoCoder != null) {
            geoCoder.destroy();
            geoCoder = null;
        }
        if (routeSearch != null) {
            routeSearch.destroy();
            routeSearch = null;
        }
        if (mapView != null) {
            mapView.onDestroy();
            mapView = null;
        }
        // Recycled after the map view is destroyed, since vehicle markers use this bitmap.
        if (carIcon != null) {
            carIcon.recycle();
            carIcon = null;
        }
        // Clears the PushService callback registered in onResume.
        PushService.setCallback(null);
        if (bottomSheet != null && bottomSheet.isShowing()) {
            bottomSheet.dismiss();
            throw null;
        }
        super.onDestroy();
    }

    @Override
    public void onGetBikingRouteResult(BikingRouteResult bikingRouteResult) {

    }

    /**
     * An error or an empty route list only shows a toast; on success the first route line is
     * drawn.
     */
    @Override
    public void onGetDrivingRouteResult(DrivingRouteResult drivingRouteResult) {
        if (drivingRouteResult == null || drivingRouteResult.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(this, "路线规划失败", Toast.LENGTH_SHORT).show();
            return;
        }
        if (drivingRouteResult.getRouteLines().size() > 0) {
            drawRoute(drivingRouteResult.getRouteLines().get(0));
        } else {
            Toast.makeText(this, "路线规划失败", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

    }

    @Override
    public void onGetIndoorRouteResult(IndoorRouteResult indoorRouteResult) {

    }

    @Override
    public void onGetMassTransitRouteResult(MassTransitRouteResult massTransitRouteResult) {

    }

    /**
     * Writes the result into depText and departure, then tries for a price. When there is no POI
     * list, departure and its text are left as they were but queryPrice still runs.
     */
    @Override
    public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
        if (reverseGeoCodeResult == null || reverseGeoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
            depText.setText("抱歉，未能找到结果");
        } else {
            List<PoiInfo> poiList = reverseGeoCodeResult.getPoiList();
            if (poiList != null && poiList.size() > 0) {
                PoiInfo poi = poiList.get(0);
                // The label joins district, street and street number, then names the nearest POI
                // in brackets; it is also stored as the departure's details.
                String dep = reverseGeoCodeResult.getAddressDetail().district
                        + reverseGeoCodeResult.getAddressDetail().street
                        + reverseGeoCodeResult.getAddressDetail().streetNumber
                        + "(" + poi.name + "附近)";
                depText.setText(dep);
                departure = new UserBrief();
                departure.setProvince(reverseGeoCodeResult.getAddressDetail().province);
                departure.setCity(reverseGeoCodeResult.getAddressDetail().city);
                departure.setCounty(reverseGeoCodeResult.getAddressDetail().district);
                departure.setDetails(dep);
                departure.setLatitude(reverseGeoCodeResult.getLocation().latitude);
                departure.setLongitude(reverseGeoCodeResult.getLocation().longitude);
            }
            // In pick mode destination is usually null, so queryPrice stops at its address check
            // unless a destination was already chosen.
            queryPrice();
        }
    }

    @Override
    public void onGetTransitRouteResult(TransitRouteResult transitRouteResult) {

    }

    @Override
    public void onGetWalkingRouteResult(WalkingRouteResult walkingRouteResult) {

    }

    /**
     * Time of the last back press that showed the exit hint, in milliseconds.
     */
    private long lastBackTime = 0L;

    /**
     * Back closes the drawer first, then leaves order mode, and only on the main screen needs a
     * second press to exit.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                // logoText is visible only in order mode, set in handlePriceResult, so back acts
                // like the back-arrow icon there.
                if (logoText.getVisibility() == View.VISIBLE) {
                    resetView();
                } else {
                    // Worked example: a press at 0 ms shows the hint, a press at 1500 ms exits,
                    // and a press at 2500 ms shows the hint again and restarts the window.
                    if (System.currentTimeMillis() - lastBackTime > 2000) {
                        Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                        lastBackTime = System.currentTimeMillis();
                        return true;
                    } else {
                        logoutAndExit();
                        return true;
                    }
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Saves the last coordinates as strings for initMap to restore on the next launch; before any
     * fix they are 0.0.
     */
    @Override
    protected void onPause() {
        mapView.onPause();
        // String concatenation writes the plain double text, which Double.parseDouble in initMap
        // reads back.
        PrefsManager.getDefaultPrefs().put("backup_latitude", "" + latitude);
        PrefsManager.getDefaultPrefs().put("backup_longitude", "" + longitude);
        super.onPause();
    }

    /**
     * Registers for location updates on each resume; version, unfinished-trip and coupon checks
     * run only on the first.
     */
    @Override
    protected void onResume() {
        mapView.onResume();
        checkGps();
        PushService.setCallback(this);
        if (firstResume) {
            firstResume = false;
            checkVersion();
            // The coupon query runs when no date is stored or the stored date differs from today;
            // handleCouponResult writes it on success.
            String queryTime = PrefsManager.getDefaultPrefs().getString("query_time", "");
            if (TextUtils.isEmpty(queryTime) || !TextUtils.equals(queryTime, DeviceInfo.getToday())) {
                queryCoupon();
            }
        }
        // Consumes the static flag once and shows the locate button again.
        if (needRefresh) {
            needRefresh = false;
            if (locationIcon.getVisibility() == View.GONE) {
                locationIcon.setVisibility(View.VISIBLE);
            }
        }
        super.onResume();
    }

    /**
     * The location layer and the heading sensor run only while the activity is visible, paired
     * with onStop.
     */
    @Override
    protected void onStart() {
        baiduMap.setMyLocationEnabled(true);
        orientationSensor.start();
        super.onStart();
    }

    /**
     * Turns off the location layer and stops the sensor while the activity is hidden, undoing
     * onStart.
     */
    @Override
    protected void onStop() {
        baiduMap.setMyLocationEnabled(false);
        orientationSensor.stop();
        super.onStop();
    }
}
