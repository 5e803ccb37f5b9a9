// Stand-in for the Baidu search SDK class BikingRouteResult: named by the listener only; this stand-in plans no
// such route, as the app asks for none.
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class BikingRouteResult extends SearchResult {
}
