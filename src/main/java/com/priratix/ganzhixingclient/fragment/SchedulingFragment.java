/*
 * Shows a trip in progress on a Baidu map. It draws the car marker, the pickup and destination
 * markers, the track already driven, and a planned driving route from the car to the destination
 * with an info window for distance, fee and time left. findViews builds the map and views and
 * setListeners wires the toggles, clicks, route search and position callback; initData then reads
 * the Trip from the arguments, so it needs both of those to have run first. A Timer polls the
 * server each minute for the track, and each answer draws the driven line and starts a new route
 * search. Position pushes from ScheduleStateActivity move and rotate the car marker and, while
 * following is on, recentre the map.
 */
package com.priratix.ganzhixingclient.fragment;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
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
import com.priratix.ganzhixingclient.MyApplication;
import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.activity.DrawerActivity;
import com.priratix.ganzhixingclient.activity.ScheduleStateActivity;
import com.priratix.ganzhixingclient.geo.CoordTransform;
import com.priratix.ganzhixingclient.geo.DensityUtil;
import com.priratix.ganzhixingclient.geo.GeoPoint;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.SoapClient;
import com.priratix.ganzhixingclient.model.GeoFence;
import com.priratix.ganzhixingclient.model.Trip;
import com.priratix.ganzhixingclient.model.Venue;
import com.priratix.ganzhixingclient.view.OrderMenuPopup;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives driving-route results, clicks on the title and on the more button, and car positions
 * pushed by ScheduleStateActivity.
 */
public class SchedulingFragment extends BaseFragment implements OnGetRoutePlanResultListener, View.OnClickListener, ScheduleStateActivity.PositionListener {

	/**
	 * Last known car location. moveToCar sets it from the trip and onPosition updates it; it is
	 * the target when following is switched back on.
	 */
	private LatLng carPosition;
	private LinearLayout headerLayout;
	private LinearLayout titleLayout;
	private MapView mapView;
	private BaiduMap baiduMap;
	private SimpleDraweeView picture;
	private TextView nameText;
	private ToggleButton arrowToggle;
	private TextView moreText;
	private ToggleButton trafficToggle;
	private ToggleButton locationToggle;
	private OrderMenuPopup popupWindow;
	/**
	 * Created once in setListeners and destroyed in onDestroy; searchDrivingRoute needs it to be
	 * non-null.
	 */
	private RoutePlanSearch routeSearch = null;
	/**
	 * The route currently on the map; showDrivingRoute removes it before drawing the next one, so
	 * at most one planned route is shown.
	 */
	private DrivingRouteOverlay routeOverlay;
	/**
	 * Not part of the layout; it is only shown as the content of the InfoWindow, and its text is
	 * rewritten on each route result.
	 */
	private Button infoButton;
	/**
	 * Created by moveToCar in initData; onPosition dereferences it for every non-null fence.
	 */
	private Marker carMarker;
	/**
	 * Non-null only while polling, which lets schedulePolling start at most one Timer.
	 */
	private Timer timer;
	private String token;
	private String orderNumber;
	private LatLng destination;
	private Venue driver;

	private boolean followCar = true;// 是否跟随车辆，默认为是
	private boolean headerVisible = true;// 上方view是否显示，默认为是
	private String durationText;// 剩余时间
	/**
	 * distance and price come from the latest poll and are shown in the info window; they stay 0.0
	 * until a poll succeeds and become NaN when the key is missing, as optDouble returns.
	 */
	private double distance;
	private double price;

	/**
	 * The bundle should hold a Serializable Trip under "schedule_detail_info"; without one,
	 * initData returns and nothing is drawn or polled.
	 */
	public static SchedulingFragment newInstance(Bundle params) {
		SchedulingFragment fragment = new SchedulingFragment();
		fragment.setArguments(params);
		return fragment;
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_scheduling, container, false);
	}

	@Override
	protected void initData() {
		// With no arguments or no trip, the method returns early: no markers, no route and no
		// polling timer.
		Bundle args = getArguments();
		if (args != null) {
			Trip item = (Trip) args.getSerializable("schedule_detail_info");
			if (item == null) {
				return;
			}
			// An empty default token is sent as is in every poll.
			token = PrefsManager.getDefaultPrefs().getString("token", "");
			orderNumber = item.getOrderNumber();
			driver = item.getPlace();
			picture.setImageURI(driver.getHeadUrl());
			nameText.setText(driver.getDriverName());
			popupWindow.setOrderNumber(item.getOrderNumber());
			// Places the car marker before polling starts, so onPosition has a marker to move.
			moveToCar();
			startTracking();

			// The first route starts at the driver's reported position rather than at the pickup
			// point, which only gets a marker.
			LatLng dep = new LatLng(item.getPlace().getDriverLatitude(), item.getPlace().getDriverLongitude());
			LatLng des = new LatLng(item.getEndLatitude(), item.getEndLongitude());
			LatLng pick = new LatLng(item.getStartLatitude(), item.getStartLongitude());
			// Every route search, here and after each poll, ends at the trip's destination.
			destination = des;
			addMarker(R.mipmap.icon_dep, pick);
			addMarker(R.mipmap.icon_des, des);
			searchDrivingRoute(dep, des);
		}

	}

	/**
	 * 添加标识物到地图上直接显示bitmap
	 * 
	 * @param resource 图标资源
	 * @param location 位置
	 */
	private Overlay addMarker(int resource, LatLng location) {
		// 定义标识物图标
		BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(resource);
		// 定义标识物属性
		MarkerOptions options = new MarkerOptions().position(location).icon(bitmap).zIndex(11);
		// 在地图上添加标识物图标
		return baiduMap.addOverlay(options);
	}

	/**
	 * Ignores a null fence. The heading is inverted for the marker: a direction of 90 gives a
	 * rotation of 270, and 0 gives 360.
	 */
	@Override
	public void onPosition(GeoFence geoFence) {
		if (geoFence != null) {
			carPosition = new LatLng(geoFence.getLatitude(), geoFence.getLongitude());
			carMarker.setRotate(360 - geoFence.getDirection());
			carMarker.setPosition(carPosition);
			if (followCar == true) {// 车辆跟随则设置中心点为该位置
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(carPosition).zoom(18.0f);
				baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
			}
		}

	}

	/**
	 * The null check keeps a single RoutePlanSearch if this runs again. The position listener is
	 * registered statically on ScheduleStateActivity and cleared in onDestroy.
	 */
	@Override
	protected void setListeners() {
		titleLayout.setOnClickListener(this);
		moreText.setOnClickListener(this);
		bindToggleListeners();
		// 路线查询
		if (routeSearch == null) {
			routeSearch = RoutePlanSearch.newInstance();
			routeSearch.setOnGetRoutePlanResultListener(this);
		}
		ScheduleStateActivity.setPositionListener(this);
	}

	@Override
	protected void findViews() {
		findTitleViews();
		findHeaderView();
		initMap();
	}

	private void initMap() {
		mapView = findView(R.id.mapView);
		// 不显示比例尺
		mapView.showScaleControl(false);
		// 隐藏缩放按钮
		mapView.showZoomControls(false);
		// 初始化路况开关状态
		trafficToggle = findView(R.id.tb_road);
		// Both toggles start checked to match setTrafficEnabled(true) and followCar = true. They
		// are checked before bindToggleListeners attaches listeners, so no listener fires here.
		trafficToggle.setChecked(true);
		// 初始化跟随车辆开关状态
		locationToggle = findView(R.id.tb_location);
		locationToggle.setChecked(true);
		baiduMap = mapView.getMap();
		// 设置地图为普通类型
		baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
		baiduMap.setTrafficEnabled(true);
		// 根据保存的中心点显示地图
		String latitude = PrefsManager.getDefaultPrefs().getString("backup_latitude", "");
		String longitude = PrefsManager.getDefaultPrefs().getString("backup_longitude", "");
		if (!"".equals(latitude) && !"".equals(longitude)) {
			LatLng center = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
			MapStatus.Builder builder = new MapStatus.Builder();
			builder.target(center).zoom(19.0f);
			baiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
		}

		infoButton = new Button(getContext());
		// An 8dp padding is converted to pixels for the current screen density.
		int padding = DensityUtil.dp2px(MyApplication.getAppContext(), 8f);
		infoButton.setPadding(padding, padding, padding, padding);
		infoButton.setGravity(Gravity.CENTER);
		infoButton.setBackgroundResource(R.drawable.popup);

	}

	private void findHeaderView() {
		headerLayout = findView(R.id.ll_header);

	}

	private void findTitleViews() {
		titleLayout = findView(R.id.ll_title);
		picture = findView(R.id.sdv_pic);
		nameText = findView(R.id.tv_name);
		arrowToggle = findView(R.id.tb_arrow);
		moreText = findView(R.id.tv_more);
		popupWindow = new OrderMenuPopup(getActivity());
		popupWindow.build();

	}

	private void bindToggleListeners() {
		trafficToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				baiduMap.setTrafficEnabled(isChecked);

			}
		});
		locationToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Switching following on recentres at once on carPosition at zoom 18; switching it
				// off only stops onPosition from moving the camera.
				followCar = isChecked;
				if (isChecked) {
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(carPosition).zoom(18.0f);
					baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				}

			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_title:
			toggleHeader();
			break;
		case R.id.tv_more:
			toggleMoreMenu();
			break;
		default:
			break;
		}

	}

	/**
	 * toggle标题栏
	 */
	private void toggleHeader() {
		// The arrow flips together with the header. headerVisible changes when the animation
		// starts, so a second click during the 1000 ms runs the opposite animation from its fixed
		// start values. If the header has not been laid out, getHeight is 0 and only the alpha
		// changes.
		arrowToggle.toggle();
		ObjectAnimator animator;
		if (headerVisible == true) {
			PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 1f, 0f);
			PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat("translationY", 0f, -headerLayout.getHeight());
			animator = ObjectAnimator.ofPropertyValuesHolder(headerLayout, alpha, translationY);
			animator.setDuration(1000).start();
			headerVisible = false;
		} else {
			PropertyValuesHolder alpha = PropertyValuesHolder.ofFloat("alpha", 0f, 1f);
			PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat("translationY", -headerLayout.getHeight(), 0f);
			animator = ObjectAnimator.ofPropertyValuesHolder(headerLayout, alpha, translationY);
			animator.setDuration(1000).start();
			headerVisible = true;
		}

	}

	/**
	 * toggle弹出选项
	 */
	private void toggleMoreMenu() {
		// The menu drops down under the more text and closes on the next click.
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			popupWindow.showAsDropDown(moreText);
		}
	}

	/**
	 * 启动定位位置跟踪
	 */
	private void startTracking() {
		schedulePolling();
	}

	/**
	 * 启动定时任务轮询服务端，1分钟一次
	 */
	private void schedulePolling() {
		// The first poll runs 100 ms after scheduling and then every 60000 ms. java.util.Timer
		// runs the task on its own background thread, and each poll sends the
		// "queryTrackTrip"/"getdata" request with the token and order number.
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					Map<String, Object> properties = new HashMap<>();
					properties.put("token", token);
					properties.put("orderNumber", orderNumber);
					SoapClient client = new SoapClient();
					client.callSoapJsonBroadcastOnError(
							client.buildInputData("queryTrackTrip", "getdata", properties),
							new rx.functions.Action1<JSONObject>() {
								@Override
								public void call(JSONObject response) {
									handleTrackResponse(response);
								}
							}, false);
				}
			}, 100, 60000L);
		}
	}

	/*
	 * 处理返回值生成路线
	 */
	private void handleTrackResponse(JSONObject response) {
		// Code 0 means success. "data" is a JSON string holding an array, of which only element 0
		// is read; its "point" entries give "lat"/"long", and each one goes through
		// CoordTransform.wgs84ToBd09 before it is plotted.
		try {
			int code = response.getInt("code");
			if (code == 0) {
				String data = response.getString("data");
				JSONArray array = new JSONArray(data);
				JSONObject jsonObject = array.getJSONObject(0);
				JSONArray jsonArray = jsonObject.getJSONArray("point");
				List<LatLng> points = new ArrayList<>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					double longitude = item.optDouble("long");
					double latitude = item.optDouble("lat");
					GeoPoint point = CoordTransform.wgs84ToBd09(latitude, longitude);
					LatLng position = new LatLng(point.getLatitude(), point.getLongitude());
					points.add(position);
				}

				distance = jsonObject.optDouble("distance");
				price = jsonObject.optDouble("price");
				// With fewer than two points, no line is drawn and no new route is searched, but
				// distance and price are still updated.
				if (points.size() >= 2) {
					drawTrackLine(points);
					LatLng current = points.get(points.size() - 1);
					// Replans from the newest track point to the destination; the result replaces
					// the previous route overlay.
					searchDrivingRoute(current, destination);
				}
			} else {
				// A non-zero code only logs "desc"; the timer keeps polling.
				String desc = response.getString("desc");
				Log.i("SchedulingFragment", "checkResult: " + desc);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/*
	 * 移动车辆到中心点
	 */
	private void moveToCar() {
		// Takes its start position from the trip's driver fields; the returned overlay is cast to
		// Marker so onPosition can move and rotate it.
		carPosition = new LatLng(driver.getDriverLatitude(), driver.getDriverLongitude());
		carMarker = (Marker) addMarker(R.mipmap.ic_car, carPosition);
		MapStatus.Builder builder = new MapStatus.Builder();
		builder.target(carPosition).zoom(18.0f);
		baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
	}

	/**
	 * 停止定位跟踪
	 */
	private void cancelPolling() {
		// Cancels the timer and clears the field, so a later schedulePolling would create a new
		// one.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void onPause() {
		// Forwards lifecycle calls to the MapView, as the Baidu SDK expects.
		mapView.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		mapView.onResume();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Polling stops first, so no further responses start route searches. The route search is
		// then destroyed, the static position listener cleared and DrawerActivity.needRefresh set.
		cancelPolling();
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
		ScheduleStateActivity.setPositionListener(null);
		DrawerActivity.needRefresh = true;
		super.onDestroy();
	}

	/**
	 * 查询规划路线
	 * 
	 * @param startPoint 起点
	 * @param endPoint 终点
	 */
	private void searchDrivingRoute(LatLng startPoint, LatLng endPoint) {
		// Asks for the distance-first policy with traffic shown along the path. The answer arrives
		// asynchronously in onGetDrivingRouteResult, which draws the first returned line.
		PlanNode stNode = PlanNode.withLocation(startPoint);
		PlanNode enNode = PlanNode.withLocation(endPoint);
		DrivingRoutePlanOption drivingRoutePlanOption = new DrivingRoutePlanOption().from(stNode).to(enNode)
				.policy(DrivingRoutePlanOption.DrivingPolicy.ECAR_DIS_FIRST)
				.trafficPolicy(DrivingRoutePlanOption.DrivingTrafficPolicy.ROUTE_PATH_AND_TRAFFIC);
		routeSearch.drivingSearch(drivingRoutePlanOption);
	}

	/**
	 * 绘制车辆到目的地路线及费用时间信息
	 * 
	 * @param line 规划路线
	 */
	private void showDrivingRoute(DrivingRouteLine line) {
		if (routeOverlay != null) {
			routeOverlay.removeFromMap();
		}
		routeOverlay = new DrivingRouteOverlay(baiduMap);
		routeOverlay.setStartMarker(BitmapDescriptorFactory.fromResource(R.mipmap.ic_dep));
		routeOverlay.setTerminalMarker(BitmapDescriptorFactory.fromResource(R.mipmap.ic_des));
		routeOverlay.setData(line);
		routeOverlay.addToMap();
		// The duration is in seconds. 4500 gives hour 1 and minute (900)/60 = 15, so "1小时 15分钟";
		// 600 gives "10分钟"; 45 gives minute 0, so "< 1分钟".
		int duration = line.getDuration();
		int hour = duration / 3600;
		durationText = "";
		if (hour == 0) {
			int minute = duration / 60;
			if (minute < 1) {
				durationText += "< 1分钟";
			} else {
				durationText += minute + "分钟";
			}
		} else {
			durationText += hour + "小时 ";
			int minute = (duration % 3600) / 60;
			durationText += minute + "分钟";
		}
		// The distance and price shown are the last polled values, printed with %s.
		infoButton.setText(
				String.format("已行驶:%s千米，费用:%s元\n还剩%s到达目的地", distance, price, durationText));
		// Anchors the window at the route's starting node, with a y offset of -47.
		InfoWindow infoWindow = new InfoWindow(infoButton,
				new LatLng(line.getStarting().getLocation().latitude,
						line.getStarting().getLocation().longitude),
				-47);
		baiduMap.showInfoWindow(infoWindow);
	}

	/**
	 * 绘制已行驶轨迹
	 * 
	 * @param points 轨迹点
	 */
	private void drawTrackLine(List<LatLng> points) {
		// Each call adds a new polyline and keeps no reference to it, so track lines from earlier
		// polls stay on the map beneath the newest one.
		BitmapDescriptor grayTexture = BitmapDescriptorFactory.fromResource(R.mipmap.icon_road_gray_arrow);
		OverlayOptions polyline = new PolylineOptions().width(20)
				.points(points).customTexture(grayTexture);
		baiduMap.addOverlay(polyline);
	}

	/**
	 * Only driving searches are started, so the walking, transit, mass-transit, indoor and biking
	 * callbacks do nothing.
	 */
	@Override
	public void onGetWalkingRouteResult(WalkingRouteResult result) {
	}

	@Override
	public void onGetTransitRouteResult(TransitRouteResult result) {
	}

	@Override
	public void onGetMassTransitRouteResult(MassTransitRouteResult result) {
	}

	@Override
	public void onGetDrivingRouteResult(DrivingRouteResult result) {
		// On a failed search a toast is shown and the previous route and info window stay on the
		// map.
		if (result == null || result.error != SearchResult.ERRORNO.NO_ERROR) {// 路线规划失败
			Toast.makeText(getContext(), "路线规划失败", Toast.LENGTH_SHORT).show();
			return;
		}

		if (result.getRouteLines().size() > 0) {
			// 获取路径规划数据,(以返回的第一条数据为例)
			DrivingRouteLine routeLine = result.getRouteLines().get(0);
			showDrivingRoute(routeLine);
		} else {
			Toast.makeText(getContext(), "路线规划失败", Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onGetIndoorRouteResult(IndoorRouteResult result) {
	}

	@Override
	public void onGetBikingRouteResult(BikingRouteResult result) {
	}
}
