// Not a Baidu SDK class: the data of the stand-in for Baidu's servers, shared by the geocoder, the
// place search and the location client. A few major Chinese cities with their centres in BD-09.
package com.baidu.mapapi.search.core;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CityTable {

    public static final class City {
        public final String province;
        public final String city;
        public final String district;
        public final LatLng centre;

        City(String province, String city, String district, double latitude, double longitude) {
            this.province = province;
            this.city = city;
            this.district = district;
            this.centre = new LatLng(latitude, longitude);
        }

        /** The name without its "市" suffix, as people type it. */
        public String shortName() {
            return strip(city);
        }
    }

    public static final List<City> CITIES = Collections.unmodifiableList(Arrays.asList(
            new City("北京市", "北京市", "东城区", 39.915, 116.404),
            new City("天津市", "天津市", "和平区", 39.125, 117.200),
            new City("上海市", "上海市", "黄浦区", 31.236, 121.480),
            new City("重庆市", "重庆市", "渝中区", 29.563, 106.558),
            new City("广东省", "广州市", "越秀区", 23.135, 113.271),
            new City("广东省", "深圳市", "福田区", 22.548, 114.066),
            new City("浙江省", "杭州市", "上城区", 30.280, 120.162),
            new City("湖北省", "武汉市", "江汉区", 30.599, 114.311),
            new City("湖南省", "长沙市", "芙蓉区", 28.201, 112.945),
            new City("江西省", "南昌市", "东湖区", 28.689, 115.865),
            new City("江西省", "赣州市", "章贡区", 25.836, 114.942),
            new City("四川省", "成都市", "锦江区", 30.663, 104.072),
            new City("陕西省", "西安市", "莲湖区", 34.347, 108.946)));

    private CityTable() {
    }

    /** The city nearest to the point, or null when the point lies outside China. */
    public static City nearest(LatLng point) {
        if (!(point.latitude >= 18 && point.latitude <= 54 && point.longitude >= 73 && point.longitude <= 136)) {
            return null;
        }
        City best = null;
        double bestDistance = Double.MAX_VALUE;
        for (City c : CITIES) {
            double d = DistanceUtil.getDistance(point, c.centre);
            if (d < bestDistance) {
                bestDistance = d;
                best = c;
            }
        }
        return best;
    }

    /** The city of that name, with or without its "市" suffix, or null. */
    public static City byName(String name) {
        if (name == null) {
            return null;
        }
        for (City c : CITIES) {
            if (c.shortName().equals(strip(name.trim()))) {
                return c;
            }
        }
        return null;
    }

    private static String strip(String name) {
        return name.endsWith("市") ? name.substring(0, name.length() - 1) : name;
    }
}
