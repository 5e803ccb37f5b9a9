// Stand-in for the Baidu search SDK class GeoCodeResult: named by the listener only; this stand-in
// has no forward geocoding, as the app asks for none.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
