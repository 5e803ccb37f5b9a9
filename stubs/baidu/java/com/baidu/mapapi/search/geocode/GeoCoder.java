// Stand-in for the Baidu search SDK class GeoCoder, playing Baidu's server: a point in China gets the
// address of the nearest city of CityTable and one place named from where the point lies from that
// city's centre; a point outside China is not found. Answers arrive later on the main thread.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.CityTable;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.utils.DistanceUtil;

public class GeoCoder {
    private static final String[] DIRECTIONS = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    private GeoCoder() {
    }

    public static GeoCoder newInstance() {
        return new GeoCoder();
    }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) {
        this.listener = listener;
    }

    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final ReverseGeoCodeResult result = reverse(option.location);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onGetReverseGeoCodeResult(result);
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

    private static ReverseGeoCodeResult reverse(LatLng point) {
        ReverseGeoCodeResult result = new ReverseGeoCodeResult();
        result.location = point;
        CityTable.City city = point == null ? null : CityTable.nearest(point);
        if (city == null) {
            result.error = SearchResult.ERRORNO.RESULT_NOT_FOUND;
            return result;
        }
        result.addressDetail.province = city.province;
        result.addressDetail.city = city.city;
        result.addressDetail.district = city.district;
        PoiInfo poi = new PoiInfo();
        poi.name = city.district + "中心" + placeFrom(city.centre, point);
        poi.address = city.province.equals(city.city) ? city.city + city.district : city.province + city.city + city.district;
        poi.city = city.city;
        poi.location = point;
        result.poiList.add(poi);
        return result;
    }

    /** Where the point lies from the centre, such as "东北1.2公里", or "" within 50 metres. */
    private static String placeFrom(LatLng centre, LatLng point) {
        double metres = DistanceUtil.getDistance(centre, point);
        if (metres < 50) {
            return "";
        }
        double north = point.latitude - centre.latitude;
        double east = (point.longitude - centre.longitude) * Math.cos(Math.toRadians(centre.latitude));
        double bearing = (Math.toDegrees(Math.atan2(east, north)) + 360) % 360;
        String direction = DIRECTIONS[(int) Math.round(bearing / 45) % 8];
        return metres < 1000
                ? direction + Math.round(metres) + "米"
                : direction + String.format(java.util.Locale.ROOT, "%.1f", metres / 1000) + "公里";
    }
}
