/*
 * Shows a map screen for one trip that has a driver assigned: it shows the driver's details, plans
 * and draws a driving route from the driver's position to the trip's start point, and tracks both
 * the user and the car on a Baidu map. The Trip comes from the fragment arguments in initData,
 * which also starts the route search whose result arrives in onGetDrivingRouteResult. User fixes
 * arrive through PushService.LocationCallback and heading changes through a ShakeDetector; both
 * rewrite the shared latitude, longitude, accuracy and direction fields and then redraw the
 * location layer. Car positions arrive through onPosition, which moves the car marker and shows an
 * arrival-time bubble above it. The lifecycle methods pause and resume the map, turn the location
 * layer and heading sensor on and off, and unregister the callbacks on destroy.
 */
package com.priratix.ganzhixingclient.fragment;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.DrivingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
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
import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.activity.ScheduleStateActivity;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.model.GeoFence;
import com.priratix.ganzhixingclient.model.Trip;
import com.priratix.ganzhixingclient.model.Venue;
import com.priratix.ganzhixingclient.sensor.ShakeDetector;
import com.priratix.ganzhixingclient.service.PushService;
import com.priratix.ganzhixingclient.view.DriverInfoView;
import com.priratix.ganzhixingclient.view.OrderMenuPopup;

public class WaitingForReceivingFragment extends BaseFragment implements OnGetRoutePlanResultListener,
        View.OnClickListener, PushService.LocationCallback, ScheduleStateActivity.PositionListener {

    private LinearLayout titleLayout;

    private ToggleButton arrowToggle;

    private TextView moreText;

    private OrderMenuPopup popupWindow;

    private LinearLayout headerLayout;

    private DriverInfoView driverInfoView;

    private TextView notifyText;

    private MapView mapView;

    private ToggleButton roadToggle;

    private ImageView locationButton;

    private BaiduMap baiduMap;

    private ShakeDetector orientationHelper;

    /**
     * Created once in fitCarAndUser; onPosition does nothing while this is still null.
     */
    private Marker carMarker;

    private DrivingRouteOverlay routeOverlay;

    /**
     * Created lazily in setListeners and released in onDestroy.
     */
    private RoutePlanSearch routeSearch = null;

    private Button infoButton;

    /**
     * The trip's place object, used as the source of the driver's coordinates and shown in the
     * driver info view.
     */
    private Venue driver;

    private LatLng carPosition;

    /**
     * Shared by initData and onLocation so that the car marker is added and the camera fitted only
     * once, on whichever of them first has a location.
     */
    private boolean firstLocate = true;

    /**
     * Tracks the header state so that each tap on the title animates in the opposite direction.
     */
    private boolean headerVisible = true;

    /**
     * Starts from the saved backup position in initMap, or 0 if none was saved, and is then
     * overwritten by each location fix.
     */
    private double latitude;

    private double longitude;

    private float accuracy;

    /**
     * Latest heading from the ShakeDetector listener, truncated to whole units.
     */
    private int direction;

    /**
     * Descending thresholds compared with a distance in fitCarAndUser; the index of the first one
     * below that distance chooses the zoom level.
     */
    private int[] zoomLevels = new int[]{2000000, 1000000, 500000, 200000, 100000, 50000, 25000, 20000,
            10000, 5000, 2000, 1000, 500, 200, 100, 50, 20, 10, 5};

    /**
     * 添加图标覆盖物
     */
    private Overlay addMarkerOverlay(int resourceId, LatLng latLng) {
        // 构建Marker图标
        BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(resourceId);
        // 构建MarkerOption，用于在地图上添加Marker
        MarkerOptions option = new MarkerOptions().position(latLng).icon(bitmap).zIndex(11);
        // 在地图上添加Marker，并显示
        return baiduMap.addOverlay(option);
    }

    /**
     * The bundle must carry the Trip under "schedule_detail_info" and may carry an int "position";
     * both are read in initData.
     */
    public static WaitingForReceivingFragment newInstance(Bundle bundle) {
        WaitingForReceivingFragment fragment = new WaitingForReceivingFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Removes any earlier overlay first, so a repeated route result replaces the drawn line
     * instead of stacking a second one.
     */
    private void drawRoute(DrivingRouteLine route) {
        if (routeOverlay != null) {
            routeOverlay.removeFromMap();
        }
        routeOverlay = new DrivingRouteOverlay(baiduMap);
        routeOverlay.setStartMarker(BitmapDescriptorFactory.fromResource(R.mipmap.ic_dep));
        routeOverlay.setTerminalMarker(BitmapDescriptorFactory.fromResource(R.mipmap.icon_dep));
        routeOverlay.setData(route);
        routeOverlay.addToMap();
    }

    /**
     * 规划司机到上车点的驾车路线
     */
    private void searchRoute(Trip trip) {
        // The route runs from the driver's reported position to the trip's start point. The
        // driving policy and traffic options are passed straight to the SDK search.
        LatLng driverLocation = new LatLng(trip.getPlace().getDriverLatitude(), trip.getPlace().getDriverLongitude());
        LatLng startLocation = new LatLng(trip.getStartLatitude(), trip.getStartLongitude());
        LatLng destination = new LatLng(trip.getEndLatitude(), trip.getEndLongitude());

        PlanNode startNode = PlanNode.withLocation(driverLocation);
        PlanNode endNode = PlanNode.withLocation(startLocation);

        // 设置起终点信息
        routeSearch.drivingSearch(new DrivingRoutePlanOption().from(startNode).to(endNode)
                .policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_DIS_FIRST)
                .trafficPolicy(DrivingRoutePlanOption.DrivingTrafficPolicy.ROUTE_PATH_AND_TRAFFIC));
    }

    /**
     * 自适应调整车和乘客之间的位置
     */
    private void fitCarAndUser() {
        LatLng userPosition = new LatLng(latitude, longitude);
        // Needs driver, which initData sets; the car marker is added here, and onPosition moves it
        // later.
        carPosition = new LatLng(driver.getDriverLatitude(), driver.getDriverLongitude());
        LatLng center = new LatLng((latitude+driver.getDriverLatitude())/2, (longitude+driver.getDriverLongitude())/2);
        carMarker = (Marker) addMarkerOverlay(R.mipmap.ic_car, carPosition);
        // Measured from the user to the midpoint, so this is half the user-to-car distance.
        int distance = (int) DistanceUtil.getDistance(userPosition, center);
        
        int zoom = 0;
        // Example: a distance of 3000 passes the thresholds 2000000 down to 5000, so zoom becomes
        // 10, and breaks at 2000, giving a map zoom of 14. A distance above 2000000 keeps zoom 0,
        // giving 4.
        for (int i=0; i<zoomLevels.length; ++i) {
            if (zoomLevels[i] < distance) {
                break;
            }
            zoom = i + 1;
        }
        // The highest zoom level we have.
        float newZoom = zoom + 4;
        // A distance of 5 or less lets the loop finish with zoom 19, which gives 23, so it is
        // capped at 21 here.
        newZoom = newZoom > 21 ? 21 : newZoom;
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(center).zoom(newZoom);
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
    }

    /**
     * 将地图中心移动到用户位置
     */
    private void centerOnUser() {
        // Only the target changes here, so the current zoom level is kept.
        LatLng userPosition = new LatLng(latitude, longitude);
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(userPosition);
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
    }

    /**
     * 伸缩头部布局
     */
    private void toggleHeader() {
        // Flips the arrow so it matches the new state; both branches use the header's current
        // height, so the slide distance follows its layout.
        arrowToggle.toggle();
        if (headerVisible) {
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1, 0);
            PropertyValuesHolder tY = PropertyValuesHolder.ofFloat("translationY", 0, -headerLayout.getHeight());
            ObjectAnimator.ofPropertyValuesHolder(headerLayout, alpha, tY).setDuration(1000).start();
            headerVisible = false;
        } else {
            PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0, 1);
            PropertyValuesHolder tY = PropertyValuesHolder.ofFloat("translationY", -headerLayout.getHeight(), 0);
            ObjectAnimator.ofPropertyValuesHolder(headerLayout, alpha, tY).setDuration(1000).start();
            headerVisible = true;
        }
    }

    /**
     * Only looks up the views; initData fills them once the Trip is known.
     */
    private void bindHeaderViews() {
        headerLayout = findView(R.id.ll_header);
        driverInfoView = findView(R.id.view_driver_info);
        notifyText = findView(R.id.tv_notify);
    }

    private void initMap() {
        mapView = findView(R.id.mapView);
        mapView.showScaleControl(false);
        mapView.showZoomControls(false);
        roadToggle = findView(R.id.tb_road);
        // 默认使用实时路况
        roadToggle.setChecked(true);
        locationButton = findView(R.id.iv_location);
        
        baiduMap = mapView.getMap();
        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // 显示实时路况
        baiduMap.setTrafficEnabled(true);
        MyLocationConfiguration config = new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL
                , true, null);
        baiduMap.setMyLocationConfiguration(config);
        // 读取上次保存的位置作为地图初始中心
        String lat = PrefsManager.getDefaultPrefs().getString("backup_latitude", "");
        String lon = PrefsManager.getDefaultPrefs().getString("backup_longitude", "");
        if (!"".equals(lat) && !"".equals(lon)) {
            latitude = Double.parseDouble(lat);
            longitude = Double.parseDouble(lon);
            LatLng init = new LatLng(latitude, longitude);
            MapStatusUpdate update = MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder().target(init).zoom(19).build());
            baiduMap.setMapStatus(update);
        }
        
        // One button is created here and reused as the content of every arrival-time InfoWindow
        // shown in onPosition.
        infoButton = new Button(getContext());
        infoButton.setBackgroundResource(R.drawable.popup);
    }

    private void initLocationHelper() {
        // Uses the application context rather than the activity. The sensor only runs between
        // onStart and onStop.
        orientationHelper = new ShakeDetector(getActivity().getApplicationContext());
        orientationHelper.setListener(new ShakeDetector.ChangeListener() {
            @Override
            public void onValueChanged(float value) {
                direction = (int) value;
                // Redraws at once with the last known coordinates, so heading changes show even
                // without a new location fix.
                updateMyLocation();
            }
        });
    }
    
    private void initTitleViews() {
        titleLayout = findView(R.id.ll_title);
        arrowToggle = findView(R.id.tb_arrow);
        moreText = findView(R.id.tv_more);
        // 初始化更多按钮弹出框
        popupWindow = new OrderMenuPopup(getActivity());
        // The popup is built here once; initData later gives it the order number and list
        // position.
        popupWindow.setShowCancel(true);
        popupWindow.build();
    }

    private void bindListeners() {

        roadToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Enables or disables the traffic layer to match the toggle's checked state.
                baiduMap.setTrafficEnabled(isChecked);
            }
        });
        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centerOnUser();
            }
        });
        // Started from here, so the heading listener exists before onStart calls
        // orientationHelper.start().
        initLocationHelper();
    }

    /**
     * 开启/关闭订单菜单
     */
    private void toggleMorePopup() {
        // Repeated taps on the "more" text show the popup below that text, then close it.
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            popupWindow.showAsDropDown(moreText);
        }
    }

    private void updateMyLocation() {
        // Combines the latest values from both sources, location fixes and heading changes, so
        // neither update wipes out the other.
        MyLocationData data = new MyLocationData.Builder()
                .accuracy(accuracy)
                .direction(direction)
                .latitude(latitude)
                .longitude(longitude)
                .build();
        baiduMap.setMyLocationData(data);
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_waiting_for_receiving, container, false);
    }

    @Override
    protected void initData() {
        // Returns without change when there are no arguments or no Trip, so no route is searched
        // and no marker is placed.
        if (getArguments() != null) {
            Bundle bundle = getArguments();
            Trip detail = (Trip) bundle.getSerializable("schedule_detail_info");
            if (detail == null) {
                return;
            }
            // 根据通知类型显示不同的提示
            int notifyCode = detail.getNotifyType();
            // Notify types other than 1 and 2 leave the notice text as it is in the layout.
            if (notifyCode == 1) {
                String hint = getResources().getString(R.string.hint_notify);
                SpannableStringBuilder hintBuilder = new SpannableStringBuilder(hint);
                ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.colorTitleBar));
                // Colours characters 23 to 26 of the string; setSpan needs the string to be at
                // least 27 characters long.
                hintBuilder.setSpan(span, 23, 27, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                notifyText.setText(hintBuilder);
            } else if (notifyCode == 2) {
                String hint = getResources().getString(R.string.hint_notify2);
                SpannableStringBuilder hintBuilder = new SpannableStringBuilder(hint);
                ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.colorTitleBar));
                // Colours characters 16 to 19 of the string; setSpan needs the string to be at
                // least 20 characters long.
                hintBuilder.setSpan(span, 16, 20, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                notifyText.setText(hintBuilder);
            }
            driver = detail.getPlace();
            driverInfoView.bindDriverInfo(driver);
            popupWindow.setOrderNumber(detail.getOrderNumber());
            // Defaults to -1 when the bundle has no position.
            popupWindow.setPosition(bundle.getInt("position", -1));
            searchRoute(detail);
            // Uses the service's last cached fix so the map can show the user without waiting for
            // the next callback.
            BDLocation bdLocation = PushService.lastLocation;
            if (bdLocation != null) {
                accuracy = bdLocation.getRadius();
                latitude = bdLocation.getLatitude();
                longitude = bdLocation.getLongitude();
                updateMyLocation();
                if (firstLocate) {
                    firstLocate = false;
                    fitCarAndUser();
                }
            }
        }
    }

    @Override
    public void onLocation(BDLocation bdLocation) {
        // mapView is set to null in onDestroy, so fixes that arrive after destruction are ignored.
        if (bdLocation != null && mapView != null) {
            accuracy = bdLocation.getRadius();
            latitude = bdLocation.getLatitude();
            longitude = bdLocation.getLongitude();
            updateMyLocation();
            if (firstLocate) {
                firstLocate = false;
                fitCarAndUser();
            }
        }
    }

    @Override
    public void onPosition(GeoFence fence) {
        if (fence != null && carMarker != null) {
            carPosition = new LatLng(fence.getLatitude(), fence.getLongitude());
            // The marker is turned by 360 minus the reported direction; for example, 90 becomes
            // 270.
            carMarker.setRotate(360 - fence.getDirection());
            carMarker.setPosition(carPosition);
            // Example: a speed value of 360 gives 36.0, then 36 × 1000 / 60 = 600. A distance of
            // 1500 divided by 600 gives 2.5, which is truncated to "2分钟".
            double perMinute = fence.getSpeed() / 10.0;
            double speed = perMinute * 1000 / 60;
            // With a speed of zero there is no division, and any bubble already shown is left as
            // it was.
            if (speed != 0) {
                int minutes = (int) (DistanceUtil.getDistance(carPosition, new LatLng(latitude, longitude)) / speed);
                String txt;
                // A result under 1 minute, including truncated fractions, shows the "under one
                // minute" text instead of "0".
                if (minutes < 1) {
                    txt = "小于" + "1分钟";
                } else {
                    txt = minutes + "分钟";
                }
                infoButton.setText(txt);
                // Reuses the same button view; the -47 is a vertical offset for the bubble
                // relative to the car position.
                InfoWindow infoWindow = new InfoWindow(infoButton, carPosition, -47);
                baiduMap.showInfoWindow(infoWindow);
            }
        }
    }

    @Override
    protected void setListeners() {
        titleLayout.setOnClickListener(this);
        moreText.setOnClickListener(this);
        bindListeners();
        // The null check keeps a second call from creating another search object that would then
        // not be destroyed.
        if (routeSearch == null) {
            // 初始化路线规划模块
            routeSearch = RoutePlanSearch.newInstance();
            // 设置路线规划回调
            routeSearch.setOnGetRoutePlanResultListener(this);
        }
        // Registers for car position updates that feed onPosition; onDestroy clears this.
        ScheduleStateActivity.setPositionListener(this);
    }

    @Override
    protected void findViews() {
        // initMap also sets baiduMap, which the later listeners and lifecycle methods use.
        initTitleViews();
        bindHeaderViews();
        initMap();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_more:
                toggleMorePopup();
                break;
            case R.id.ll_title:
                toggleHeader();
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Releases the map and sets mapView to null so that onLocation skips any later fixes.
        mapView.onDestroy();
        mapView = null;
        if (routeSearch != null) {
            routeSearch.destroy();
            routeSearch = null;
        }
        if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        // Clears both static registrations so the services stop calling into this destroyed
        // fragment.
        PushService.setCallback(null);
        ScheduleStateActivity.setPositionListener(null);
        super.onDestroy();
    }

    @Override
    public void onGetBikingRouteResult(BikingRouteResult result) {

    }

    @Override
    public void onGetDrivingRouteResult(DrivingRouteResult result) {
        if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {
            Toast.makeText(getContext(), "路线规划失败", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only the first route line is drawn; an empty list shows the same failure message, but
        // for longer.
        if (result.getRouteLines().size() > 0) {
            drawRoute(result.getRouteLines().get(0));
        } else {
            Toast.makeText(getContext(), "路线规划失败", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onGetIndoorRouteResult(IndoorRouteResult indoor) {

    }

    @Override
    public void onGetMassTransitRouteResult(MassTransitRouteResult transit) {

    }

    @Override
    public void onGetTransitRouteResult(TransitRouteResult result) {

    }

    @Override
    public void onGetWalkingRouteResult(WalkingRouteResult result) {

    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        // The location callback is registered on each resume; onPause does not remove it.
        mapView.onResume();
        PushService.setCallback(this);
        super.onResume();
    }

    @Override
    public void onStart() {
        // 开启地图的定位图层
        baiduMap.setMyLocationEnabled(true);
        orientationHelper.start();
        super.onStart();
    }

    @Override
    public void onStop() {
        // 关闭定位图层
        baiduMap.setMyLocationEnabled(false);
        orientationHelper.stop();
        super.onStop();
    }
}
