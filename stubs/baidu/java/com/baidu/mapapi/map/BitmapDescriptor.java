// Stand-in for the Baidu map SDK class BitmapDescriptor: names the image of a marker or texture by
// its resource id; nothing is decoded.
package com.baidu.mapapi.map;

public final class BitmapDescriptor {
    final int resourceId;
    private boolean recycled;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public void recycle() {
        recycled = true;
    }
}
