/*
 * Shows one trip's track on a Baidu map. start() passes a JSON array string as "data"; loadData
 * converts each object's "lat"/"long" from WGS-84 to BD-09 and collects them in trackPoints. With
 * two or more points, fitTrackBounds marks the ends, centers on their midpoint and zooms to fit
 * every point, then drawTrack lays a polyline over them. mapCenter is shared: initMap sets it from
 * saved backup coordinates, fitTrackBounds replaces it, and the location button animates back to
 * it. bindListeners uses the map and button found in initMap, so initContent must run first.
 */
package com.priratix.ganzhixingclient.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.geo.CoordTransform;
import com.priratix.ganzhixingclient.geo.GeoPoint;
import com.priratix.ganzhixingclient.geo.PrefsManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleTrackActivity extends BaseActivity {
    private MapView mapView;
    private BaiduMap baiduMap;
    /**
     * Filled by loadData in JSON order, so index 0 is the start and the last entry is the end;
     * nothing here clears it.
     */
    private List<LatLng> trackPoints = new ArrayList<>();

    //地图缩放级别对应的距离，米
    private int[] zoomScales = new int[]{
            2000000, 1000000, 500000, 200000, 100000, 50000,
            25000, 20000, 10000, 5000, 2000, 1000, 500, 200,
            100, 50, 20, 10, 5};
    /**
     * Null until initMap finds saved backup coordinates or fitTrackBounds runs; moveToCenter does
     * nothing while it is null.
     */
    private LatLng mapCenter;//地图中心点，绘制轨迹后为起终点连线的中点
    /**
     * Hidden after a re-center and shown again when any map status change starts, so it is only
     * visible once the user has moved away.
     */
    private ImageView locationButton;


    /**
     * Builds the icon from a drawable resource id and adds it as an overlay; the returned Overlay
     * is not kept by the callers in fitTrackBounds.
     */
    private Overlay addMarker(int resources,LatLng point) {
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory
                .fromResource(resources);
        MarkerOptions options = new MarkerOptions().position(point)
                .icon(bitmapDescriptor);
        return baiduMap.addOverlay(options);
    }

    /**
     * The string must be a JSON array of objects carrying "lat" and "long" in WGS-84, as loadData
     * reads them.
     */
    public static void start(Context context, String json) {
        Intent intent = new Intent(context, ScheduleTrackActivity.class);
        intent.putExtra("data", json);
        context.startActivity(intent);
    }

    /**
     * Only the target is set on the builder, and the change is animated rather than applied at
     * once.
     */
    private void moveToCenter() {
        if (mapCenter != null) {
            MapStatusUpdate mapStatusUpdate;
            MapStatus.Builder builder = new MapStatus.Builder();
            builder.target(mapCenter);
            mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(builder.build());
            baiduMap.animateMapStatus(mapStatusUpdate);
            locationButton.setVisibility(View.GONE);
        }
    }

    /**
     * 调整轨迹位置
     */
    private void fitTrackBounds() {
        // Needs at least two points; loadData checks this, and get(0) would throw on an empty
        // list.
        LatLng dep = trackPoints.get(0);
        LatLng des = trackPoints.get(trackPoints.size() - 1);

        addMarker(R.mipmap.icon_dep,dep);
        addMarker(R.mipmap.icon_des,des);


        double depLatitude = dep.latitude;
        double depLongitude = dep.longitude;
        double desLatitude = des.latitude;
        double desLongitude = des.longitude;

        //计算轨迹的中心点
        double latitude = (depLatitude + desLatitude) / 2;
        // The midpoint of the two ends, not of all points: start (30.0, 120.0) and end (30.2,
        // 120.4) give a center of (30.1, 120.2).
        double longitude = (depLongitude + desLongitude) / 2;
        mapCenter = new LatLng(latitude, longitude);

        //使用百度地图的工具类，计算离中心点最远的轨迹点的距离
        double distance = 0;
        // Every point is measured, not just the ends, so a route that bends far from the start-end
        // line still fits inside the chosen radius.
        for (LatLng point : trackPoints) {
            distance = Math.max(distance, DistanceUtil.getDistance(point, mapCenter));
        }

        // Finds the first scale smaller than the farthest track point's distance from the center.
        // For 3000 m, indices 0-9 (2000000 down to 5000) are all >= 3000, index 10 (2000) is
        // not, so scaleZoom is 10 and zoom is 14.
        int scaleZoom = 0;
        for (; scaleZoom < zoomScales.length; scaleZoom++) {
            if (zoomScales[scaleZoom] >= (int) distance){
                continue;
            }else {
                break;
            }
        }
        // The offset 4 matches the minimum zoom set in initMap. If the distance is under 5 m
        // (every point at the center), the loop runs off the end, scaleZoom is 19 and zoom would be
        // 23, hence the clamp to the maximum of 21.
        float zoom = 4 + scaleZoom ;
        if (zoom >= 21){
            zoom = 21;
        }
        // Applies center and zoom together in one animated update.
        MapStatusUpdate mapStatusUpdate;
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.target(mapCenter).zoom(zoom);
        mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(builder.build());
        baiduMap.animateMapStatus(mapStatusUpdate);
    }

    /**
     * 根据轨迹关键点画轨迹
     */
    private void drawTrack() {
        // One polyline, 15 px wide, runs through all points in list order with a repeating arrow
        // texture; it is added after the markers placed by fitTrackBounds.
        BitmapDescriptor textureGreen = BitmapDescriptorFactory.fromResource(R.mipmap.icon_road_green_arrow);
        OverlayOptions ooPolyline;
        ooPolyline = new PolylineOptions().width(15).points(trackPoints).customTexture(textureGreen);
        baiduMap.addOverlay(ooPolyline);
    }

    private void initMap() {
        // Hides the built-in scale and zoom controls and limits zoom to 4..21, the range
        // fitTrackBounds computes within.
        mapView = findView(R.id.mapView);
        mapView.showScaleControl(false);
        mapView.showZoomControls(false);
        baiduMap = mapView.getMap();
        baiduMap.setMaxAndMinZoomLevel(21, 4);
        locationButton = findView(R.id.iv_location);

        baiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // Both coordinates are stored as strings and must be non-empty; a non-numeric value makes
        // Double.parseDouble throw NumberFormatException.
        String latitudeString = PrefsManager.getDefaultPrefs().getString("backup_latitude", "");
        String longitudeString = PrefsManager.getDefaultPrefs().getString("backup_longitude", "");
        if (!"".equals(latitudeString) && !"".equals(longitudeString)) {
            double latitude = Double.parseDouble(latitudeString);
            double longitude = Double.parseDouble(longitudeString);
            mapCenter = new LatLng(latitude, longitude);
            MapStatus.Builder builder = new MapStatus.Builder();
            builder.target(mapCenter).zoom(19);
            MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(builder.build());
            // setMapStatus applies the zoom-19 view at once, with no animation, so the map opens
            // on the saved position before any track is drawn.
            baiduMap.setMapStatus(mapStatusUpdate);

        }
    }

    private void initToolbar() {
        Toolbar toolbar = findView(R.id.toolbar);
        setSupportActionBar(toolbar);
        ImageView previousPage = findView(R.id.iv_pre);
        previousPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_schedule_track);
        initToolbar();
        initMap();
    }

    @Override
    protected void loadData() {
        // Missing "lat" or "long" keys give NaN from optDouble rather than an exception.
        String json = getIntent().getStringExtra("data");
        try {
            JSONArray jsonArray = new JSONArray(json);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                double longitude = jsonObject.optDouble("long");
                double latitude = jsonObject.optDouble("lat");
                GeoPoint geoPoint = CoordTransform.wgs84ToBd09(latitude, longitude);
                LatLng point = new LatLng(geoPoint.getLatitude(),
                        geoPoint.getLongitude());
                trackPoints.add(point);
            }
            // With fewer than two points only a toast appears and the map keeps its initial
            // position.
            if (trackPoints.size() < 2){
                showToast("轨迹点少于2个,无法绘制轨迹");
            }else {
                fitTrackBounds();
                drawTrack();
            }
        } catch (JSONException e) {
            // Points parsed before the bad entry stay in trackPoints, but nothing is drawn.
            e.printStackTrace();
            showToast("轨迹数据异常,无法绘制轨迹");
        }
    }

    @Override
    protected void bindListeners() {

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveToCenter();
            }
        });
        // Only the start callback does anything; the other three are empty.
        baiduMap.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
                locationButton.setVisibility(View.VISIBLE);
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus, int reason) {

            }
        });
    }
    @Override
    protected void onDestroy() {
        // The map view gets each lifecycle call before the superclass; after destroy the field is
        // set to null.
        mapView.onDestroy();
        mapView = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
    }
}
