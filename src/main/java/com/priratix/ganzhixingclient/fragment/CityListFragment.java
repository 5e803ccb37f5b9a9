/*
 * City picker shown inside PoiActivity. initData loads the cities asynchronously through
 * CityLoader. In the loader callback each city gets a pinyin string and a section letter, and the
 * list is sorted with LetterComparator and bound to a sticky-header list. The letter side bar
 * jumps to a section. Tapping a city, or the current-city label, hands the name to the activity
 * and focuses its search field. The adapter exists only once loading finishes, so filter and the
 * side-bar listener depend on that.
 */
package com.priratix.ganzhixingclient.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.activity.PoiActivity;
import com.priratix.ganzhixingclient.adapter.CityAdapter;
import com.priratix.ganzhixingclient.adapter.model.CityItem;
import com.priratix.ganzhixingclient.adapter.model.LetterComparator;
import com.priratix.ganzhixingclient.geo.CityLoader;
import com.priratix.ganzhixingclient.view.stickylistview.StickyListHeadersListView;
import com.priratix.ganzhixingclient.view.stickylistview.lettersidebar.LetterSideBar;
import com.priratix.ganzhixingclient.view.stickylistview.lettersidebar.PinyinHelper;

import java.util.Collections;
import java.util.List;

public class CityListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private TextView cityView;
    private StickyListHeadersListView listView;
    private LetterSideBar sideBar;
    private TextView tipView;

    private List<CityItem> cities;
    private PoiActivity activity;
    private CityAdapter adapter;

    private PinyinHelper pinyinHelper;

    public CityListFragment() {
        // Required empty public constructor
    }

    /**
     * Mutates the given items in place and returns the same list. The section letter is the first
     * pinyin character upper-cased, so "beijing" gives "B"; anything outside A-Z falls into "#".
     * convert must return at least one character, or substring(0, 1) throws.
     */
    private List<CityItem> fillSections(List<CityItem> cities) {
        String pinyin;
        String sortLetter;

        int length = cities.size();
        for (int i = 0; i < length; i++) {
            CityItem city = cities.get(i);
            pinyin = pinyinHelper.convert(city.getName());
            city.setPinyin(pinyin);

            sortLetter = pinyin.substring(0, 1).toUpperCase();
            if (sortLetter.matches("[A-Z]")) {
                city.setSortLetter(sortLetter.toUpperCase());
            } else {
                city.setSortLetter("#");
            }
        }
        return cities;
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        return inflater.inflate(R.layout.fragment_city_list, container, false);
    }

    @Override
    protected void initData() {
        activity = (PoiActivity) getActivity();
        // Appends the activity's current city to the label text supplied by the layout.
        cityView.setText(cityView.getText().toString() + activity.currentCity);

        // Must be set before the loader callback runs, since fillSections uses it.
        pinyinHelper = PinyinHelper.getInstance();

        CityLoader loader = new CityLoader(getActivity(), new CityLoader.Callback() {
            @Override
            public void onLoadStart() {

            }

            @Override
            public void onLoaded(List<CityItem> list) {
                // fillSections runs first so every item carries its pinyin and sort letter before
                // the list is sorted and shown.
                fillSections(list);
                cities = list;

                LetterComparator comparator = new LetterComparator();
                Collections.sort(cities, comparator);

                // The adapter is only created here, after a successful load.
                adapter = new CityAdapter(getActivity(), cities);
                listView.setAdapter(adapter);
            }
        });
        loader.load();
    }

    /**
     * Forwards the keyword to the adapter's filter. Calling it before onLoaded has run
     * dereferences a null adapter.
     */
    public void filter(CharSequence keyword) {
        adapter.getFilter().filter(keyword);
    }

    @Override
    protected void setListeners() {
        cityView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No located city: show a dialog saying location failed and asking the user to
                // enter a city instead.
                if (activity.currentCity == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setCancelable(true);
                    builder.setTitle("提示");
                    builder.setMessage("定位当前城市失败,请输入城市进行选择");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    Dialog dialog = builder.create();
                    // Only outside touches are blocked; setCancelable(true) still lets the back
                    // key close the dialog.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                } else {
                    activity.setCityName(activity.currentCity);
                    activity.searchEditText.requestFocus();
                }
            }
        });
        listView.setOnItemClickListener(this);

        sideBar.setOnTouchingLetterChangedListener(new LetterSideBar.OnTouchingLetterListener() {
            @Override
            public void onTouchingLetterChanged(String letter) {
                // Uses only the first character of the touched letter to find the section's list
                // position.
                int position = adapter.getPositionForSection(letter.charAt(0));
                listView.setSelection(position);
            }
        });

        // Gives the side bar the tip view for the touched letter.
        sideBar.setTextView(tipView);
    }

    @Override
    protected void findViews() {
        cityView = findView(R.id.tv_city);
        listView = findView(R.id.stickyListView);
        sideBar = findView(R.id.letterSideBar);
        tipView = findView(R.id.tv_select);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Looks the name up in the sorted cities list by the clicked position.
        String cityName = cities.get(position).getName();
        activity.setCityName(cityName);
        activity.searchEditText.requestFocus();
    }
}
