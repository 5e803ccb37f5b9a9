// Stand-in for the Baidu map SDK enum CoordType: the coordinate systems the map takes.
package com.baidu.mapapi;

public enum CoordType {
    BD09LL, GCJ02
}
