// Stand-in for the Baidu search SDK class PoiDetailSearchResult: named by the listener only; this stand-in runs no
// such search, as the app asks for none.
package com.baidu.mapapi.search.poi;

import com.baidu.mapapi.search.core.SearchResult;

public class PoiDetailSearchResult extends SearchResult {
}
