// Stand-in for the Baidu search SDK class RoutePlanSearch, playing Baidu's server without a road
// network: a drive is the straight segment between its ends, timed at a plain average city speed.
// Answers arrive later on the main thread.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.RouteNode;
import com.baidu.mapapi.utils.DistanceUtil;

public class RoutePlanSearch {
    /** Metres per second: 30 km/h. */
    private static final double AVERAGE_SPEED = 30 / 3.6;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetRoutePlanResultListener listener;

    private RoutePlanSearch() {
    }

    public static RoutePlanSearch newInstance() {
        return new RoutePlanSearch();
    }

    public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
        this.listener = listener;
    }

    public boolean drivingSearch(DrivingRoutePlanOption option) {
        double metres = DistanceUtil.getDistance(option.from.location, option.to.location);
        final DrivingRouteResult result = new DrivingRouteResult();
        result.routeLines.add(new DrivingRouteLine(new RouteNode(option.from.location),
                new RouteNode(option.to.location), (int) Math.round(metres / AVERAGE_SPEED)));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetDrivingRouteResult(result);
                }
            }
        });
        return true;
    }

    /** Drops the listener, so answers still on their way are not delivered. */
    public void destroy() {
        listener = null;
        handler.removeCallbacksAndMessages(null);
    }
}
