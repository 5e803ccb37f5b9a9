// Stand-in for the Baidu map SDK helper class DrivingRouteOverlay: draws a planned drive on a map as
// a line with a marker at each end.
package com.baidu.mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.DrivingRouteLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DrivingRouteOverlay {
    private final BaiduMap map;
    private final List<Overlay> added = new ArrayList<>();
    private BitmapDescriptor startMarker;
    private BitmapDescriptor terminalMarker;
    private DrivingRouteLine line;

    public DrivingRouteOverlay(BaiduMap map) {
        this.map = map;
    }

    public void setStartMarker(BitmapDescriptor icon) {
        startMarker = icon;
    }

    public void setTerminalMarker(BitmapDescriptor icon) {
        terminalMarker = icon;
    }

    public void setData(DrivingRouteLine line) {
        this.line = line;
    }

    /** Adds the route's line and its two end markers to the map, replacing what this overlay added before. */
    public void addToMap() {
        removeFromMap();
        if (line == null) {
            return;
        }
        LatLng start = line.getStarting().getLocation();
        LatLng end = line.getTerminal().getLocation();
        added.add(map.addOverlay(new PolylineOptions().width(10).points(Arrays.asList(start, end))));
        added.add(map.addOverlay(new MarkerOptions().position(start).icon(startMarker).zIndex(10)));
        added.add(map.addOverlay(new MarkerOptions().position(end).icon(terminalMarker).zIndex(10)));
    }

    public void removeFromMap() {
        for (Overlay overlay : added) {
            overlay.remove();
        }
        added.clear();
    }
}
