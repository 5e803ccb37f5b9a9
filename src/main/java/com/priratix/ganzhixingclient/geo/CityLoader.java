/*
 * Turns the string array R.array.cities into CityItem objects, one per name in array order with
 * only the name set, and hands the list to the callback.
 */
package com.priratix.ganzhixingclient.geo;

import android.content.Context;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.adapter.model.CityItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the list of cities the picker offers (res/values/cities.xml).
 */
public class CityLoader {
    private final Context context;
    private final Callback callback;

    public CityLoader(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Runs synchronously: both callbacks fire on the caller's thread before load returns,
     * onLoadStart first. An empty array yields an empty list.
     */
    public void load() {
        callback.onLoadStart();
        List<CityItem> cities = new ArrayList<>();
        for (String name : context.getResources().getStringArray(R.array.cities)) {
            CityItem city = new CityItem();
            city.setName(name);
            cities.add(city);
        }
        callback.onLoaded(cities);
    }

    public interface Callback {
        void onLoadStart();

        void onLoaded(List<CityItem> list);
    }
}
