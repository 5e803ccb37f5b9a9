// Stand-in for the Baidu map SDK class MapStatusUpdate: a camera change for BaiduMap to apply.
package com.baidu.mapapi.map;

public final class MapStatusUpdate {
    final MapStatus status;

    MapStatusUpdate(MapStatus status) {
        this.status = status;
    }
}
