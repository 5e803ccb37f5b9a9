// Stand-in for the Baidu search SDK class PoiSearch, playing Baidu's server: in a city of CityTable,
// the keyword gives a few places named after the city and the keyword, spread around the city centre
// (further out for later pages); with no city, every city of the table is suggested; another city
// finds nothing. Answers arrive later on the main thread.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.CityTable;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;

public class PoiSearch {
    /** Name suffix and offset from the centre (degrees north, east) of each place on a page. */
    private static final String[] SUFFIXES = {"", "(东)", "(南)", "(西)", "(北)"};
    private static final double[][] OFFSETS = {{0.002, 0.003}, {0.004, 0.018}, {-0.015, 0.005}, {-0.003, -0.017}, {0.016, -0.004}};
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;

    private PoiSearch() {
    }

    public static PoiSearch newInstance() {
        return new PoiSearch();
    }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) {
        this.listener = listener;
    }

    public boolean searchInCity(PoiCitySearchOption option) {
        final PoiResult result = search(option);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetPoiResult(result);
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

    private static PoiResult search(PoiCitySearchOption option) {
        PoiResult result = new PoiResult();
        String keyword = option.keyword == null ? "" : option.keyword.trim();
        if (option.city == null || option.city.trim().isEmpty()) {
            result.error = SearchResult.ERRORNO.AMBIGUOUS_KEYWORD;
            for (CityTable.City c : CityTable.CITIES) {
                CityInfo info = new CityInfo();
                info.city = c.city;
                info.num = SUFFIXES.length;
                result.suggestCityList.add(info);
            }
            return result;
        }
        CityTable.City city = CityTable.byName(option.city);
        if (city == null || keyword.isEmpty()) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
            return result;
        }
        int scale = option.pageNum + 1;
        for (int i = 0; i < SUFFIXES.length; i++) {
            PoiInfo poi = new PoiInfo();
            poi.name = city.shortName() + keyword + SUFFIXES[i];
            poi.address = city.city + city.district + keyword + "附近";
            poi.city = city.city;
            poi.location = new LatLng(city.centre.latitude + OFFSETS[i][0] * scale,
                    city.centre.longitude + OFFSETS[i][1] * scale);
            result.allPoi.add(poi);
        }
        return result;
    }
}
