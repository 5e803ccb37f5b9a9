// Stand-in for the Baidu map SDK class MapStatus: the camera (centre and zoom) and the rectangle it
// shows.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatus {
    public final LatLng target;
    public final float zoom;
    /** The shown rectangle, for a view 4 tiles of 256 px wide and 1.5 times as tall. */
    public final LatLngBounds bound;

    MapStatus(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
        if (target == null || Float.isNaN(zoom)) {
            bound = null;
        } else {
            double halfLng = 720 / Math.pow(2, zoom);
            double halfLat = halfLng * 1.5 * Math.cos(Math.toRadians(target.latitude));
            bound = new LatLngBounds(
                    new LatLng(Math.min(90, target.latitude + halfLat), target.longitude + halfLng),
                    new LatLng(Math.max(-90, target.latitude - halfLat), target.longitude - halfLng));
        }
    }

    public static final class Builder {
        private LatLng target;
        private float zoom = Float.NaN;

        /** The camera's new centre; left unset, the map keeps its centre. */
        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        /** The camera's new zoom; left unset, the map keeps its zoom. */
        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(target, zoom);
        }
    }
}
