// Stand-in for the Baidu search SDK class DrivingRouteLine: one planned drive.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.RouteNode;

public class DrivingRouteLine {
    private final RouteNode starting;
    private final RouteNode terminal;
    private final int duration;

    DrivingRouteLine(RouteNode starting, RouteNode terminal, int duration) {
        this.starting = starting;
        this.terminal = terminal;
        this.duration = duration;
    }

    public RouteNode getStarting() {
        return starting;
    }

    public RouteNode getTerminal() {
        return terminal;
    }

    /** Seconds. */
    public int getDuration() {
        return duration;
    }
}
