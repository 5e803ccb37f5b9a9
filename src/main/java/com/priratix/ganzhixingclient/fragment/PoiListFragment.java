/*
 * Lets the user pick an address, either from a Baidu city POI search or from saved home and
 * company entries shown in a list header. initData reads the login token and request type, then
 * calls loadAddresses. For request types up to 1, it first fetches saved addresses over SOAP to
 * build the header, then runs the POI search whose results fill the list. Tapping a row
 * reverse-geocodes its coordinates, and the resulting address goes back through
 * PoiActivity.returnAddress. A header type click opens another PoiActivity for a result; the
 * returned address is saved on the server, then set into the header.
 */
package com.priratix.ganzhixingclient.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.CityInfo;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiDetailSearchResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.activity.PoiActivity;
import com.priratix.ganzhixingclient.adapter.TextAdapter;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.SoapClient;
import com.priratix.ganzhixingclient.model.UserBrief;
import com.priratix.ganzhixingclient.view.PoiHeaderView;

import rx.functions.Action1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PoiListFragment extends BaseFragment implements OnGetPoiSearchResultListener,
		OnGetGeoCoderResultListener, PoiHeaderView.PoiClickListener {

	private PoiActivity activity;
	private PoiSearch poiSearch = null;
	private GeoCoder geoCoder;
	private ListView listView;
	/**
	 * Filled by onGetPoiResult and replaced as a whole on each successful search; null before the
	 * first one.
	 */
	private List<UserBrief> addressList;
	private TextAdapter adapter;
	/**
	 * Stays null until the saved-address query succeeds; loadAddresses treats it as the flag that
	 * the header is built, so a later call goes straight to the POI search.
	 */
	private PoiHeaderView headerView;
	private LinearLayout retryLayout;
	/**
	 * Taken from the arguments set in newInstance; any value up to 1 enables the saved-address
	 * header, larger values show the search list alone.
	 */
	private int requestType;
	/**
	 * 用户登录标识
	 */
	private String token;

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_poi_list, container, false);
	}

	@Override
	protected void initData() {
		activity = (PoiActivity) getActivity();
		token = PrefsManager.getDefaultPrefs().getString("token", "");

		// 初始化搜索模块，注册搜索事件监听
		if (poiSearch == null) {
			poiSearch = PoiSearch.newInstance();
			poiSearch.setOnGetPoiSearchResultListener(this);
		}

		// The fragment must be created through newInstance; otherwise getArguments() is null here.
		requestType = getArguments().getInt("request_type");

		loadAddresses();
	}

	@Override
	public void onTypeSelected(int type) {
		// The chosen type doubles as the request code, so onActivityResult can tell a type-2 pick
		// from a type-3 pick.
		Intent intent = new Intent(getActivity(), PoiActivity.class);
		intent.putExtra("request_type", type);
		startActivityForResult(intent, type);
	}

	@Override
	public void onPoiSelected(UserBrief address) {
		activity.returnAddress(address);
	}

	@Override
	protected void setListeners() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				UserBrief address;
				// 有头部视图时，列表位置需减去头部
				if (requestType <= 1) {
					// With the header present, the first address row is reported as position 1 and
					// maps to index 0.
					address = addressList.get(position - 1);
				} else {
					address = addressList.get(position);
				}
				// UserBrief's longitude field holds the latitude (see onGetPoiResult), so this
				// passes latitude first, as LatLng expects.
				LatLng location = new LatLng(address.getLongitude(), address.getLatitude());
				reverseGeocode(location);
			}
		});
	}

	private void reverseGeocode(LatLng latLng) {
		// Created lazily on the first tap, which is why onDestroy checks it for null before
		// destroying it.
		if (geoCoder == null) {
			geoCoder = GeoCoder.newInstance();
			geoCoder.setOnGetGeoCodeResultListener(this);
		}
		geoCoder.reverseGeoCode(new ReverseGeoCodeOption().location(latLng));
	}

	@Override
	protected void findViews() {
		listView = findView(R.id.lv_poi);
		retryLayout = findView(R.id.ll_retry);
	}

	public void showRetry() {
		retryLayout.setVisibility(View.VISIBLE);
		retryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reruns the whole load, including the header query if the header is still
				// missing.
				loadAddresses();
				retryLayout.setVisibility(View.GONE);
			}
		});
	}

	public void loadAddresses() {
		// The header query runs only once; its success handler calls back into this method, which
		// then reaches the POI search.
		if ((requestType <= 1) && (headerView == null)) {
			activity.getLoadingDialog().show();
			Map<String, Object> param = new HashMap<>();
			param.put("token", token);
			SoapClient soapClient = new SoapClient();
			JSONObject data = soapClient.buildInputData("addressQuery", "transformdata", param);
			// The response arrives in handleQueryResponse, which must dismiss the loading dialog
			// shown above.
			soapClient.callSoapJsonWithRequestCode(data.toString(), new Action1<JSONObject>() {
				@Override
				public void call(JSONObject response) {
					handleQueryResponse(response);
				}
			}, 1);
		} else {
			searchPois();
		}
	}

	private void handleQueryResponse(JSONObject response) {
		activity.getLoadingDialog().dismiss();
		try {
			if (response.getInt("code") == 0) {
				String data = response.getString("data");
				headerView = new PoiHeaderView(getActivity(), data);
				headerView.setListener(this);
				// Passing false for isSelectable means the header gets no row clicks, yet it still
				// takes position 0, hence the offset in setListeners.
				listView.addHeaderView(headerView, null, false);

				// headerView is now non-null, so this call runs searchPois instead of repeating
				// the query.
				loadAddresses();
			} else {
				showToast(response.getString("desc"));
				// On a failed code, no search runs until the user taps the retry bar.
				showRetry();
			}
		} catch (Exception ex) {
			// A malformed response is only logged, leaving the list empty and the retry bar
			// hidden.
			ex.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only accepted results are saved: code 2 is stored with label 0 and code 3 with label 1,
		// and applyAddressToHeader maps 0 to setHome and 1 to setCompany.
		if ((requestCode == 2) && (resultCode == Activity.RESULT_OK)) {
			UserBrief address = (UserBrief) data.getSerializableExtra("addr");
			address.setId(0);
			saveAddress(address);
		}
		if ((requestCode == 3) && (resultCode == Activity.RESULT_OK)) {
			UserBrief address = (UserBrief) data.getSerializableExtra("addr");
			address.setId(1);
			saveAddress(address);
		}
	}

	private void saveAddress(final UserBrief address) {
		activity.getLoadingDialog().show();
		Map<String, Object> param = new HashMap<>();
		param.put("token", token);
		param.put("label", address.getId());
		// "long" gets getLatitude() because that field holds the longitude.
		param.put("long", address.getLatitude());
		param.put("lat", address.getLongitude());
		// Missing region parts are sent as empty strings, while details is passed as is.
		param.put("province", (address.getProvince() == null) ? "" : address.getProvince());
		param.put("city", (address.getCity() == null) ? "" : address.getCity());
		param.put("county", (address.getCounty() == null) ? "" : address.getCounty());
		param.put("details", address.getDetails());
		SoapClient soapClient = new SoapClient();
		JSONObject data = soapClient.buildInputData("editAddress", "setdata", param);
		soapClient.callSoapJson(data, new Action1<JSONObject>() {
			@Override
			public void call(JSONObject response) {
				handleEditResponse(response, address);
			}
		});
	}

	private void handleEditResponse(JSONObject response, UserBrief address) {
		activity.getLoadingDialog().dismiss();
		try {
			if (response.getInt("code") == 0) {
				showToast("修改成功");
				// The header changes only after the server reports code 0, so a failed save leaves
				// it showing the old address.
				applyAddressToHeader(address);
			} else {
				showToast(response.getString("desc"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void applyAddressToHeader(UserBrief address) {
		int type = address.getId();
		if (type == 0) {
			headerView.setHome(address);
		}
		if (type == 1) {
			headerView.setCompany(address);
		}
	}

	/**
	 * 工厂方法
	 *
	 * @param type 请求类型
	 * @return 新的实例
	 */
	public static PoiListFragment newInstance(int type) {
		Bundle args = new Bundle();
		args.putInt("request_type", type);
		PoiListFragment fragment = new PoiListFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onDestroy() {
		// Assumes initData ran, since poiSearch is destroyed without a null check.
		poiSearch.destroy();
		poiSearch = null;
		if (geoCoder != null) {
			geoCoder.destroy();
			geoCoder = null;
		}
		super.onDestroy();
	}

	private void searchPois() {
		PoiCitySearchOption citySearchOption = new PoiCitySearchOption();
		citySearchOption.city(activity.getCityText());
		String keyword = activity.getSearchText().trim();
		// A blank or whitespace-only keyword falls back to "站"; pageNum 0 fetches only the first
		// page of results.
		citySearchOption.keyword(TextUtils.isEmpty(keyword) ? "站" : keyword);
		citySearchOption.pageNum(0);
		poiSearch.searchInCity(citySearchOption);
	}

	@Override
	public void onGetPoiResult(PoiResult result) {
		// Errors other than the three handled here fall through every branch and leave the list
		// unchanged without a toast.
		if ((result == null) || (result.error == SearchResult.ERRORNO.RESULT_NOT_FOUND)) {
			showToast("未找到结果");
			return;
		}
		if (result.error == SearchResult.ERRORNO.NO_ERROR) {
			addressList = new ArrayList<>();
			List<PoiInfo> allPoi = result.getAllPoi();
			for (PoiInfo poi : allPoi) {
				UserBrief address = new UserBrief();
				// POIs without a location are skipped, so the list can be shorter than
				// getAllPoi().
				if ((poi != null) && (poi.location != null)) {
					address.setName(poi.name);
					address.setDetails(poi.address);
					// Coordinates are stored crossed: the longitude field gets the latitude and
					// vice versa, matching how setListeners and saveAddress read them.
					address.setLongitude(poi.location.latitude);
					address.setLatitude(poi.location.longitude);
					address.setCity(poi.city);
					addressList.add(address);
				}
			}

			// A fresh adapter replaces the old one on every successful search.
			adapter = new TextAdapter(getContext(), addressList, R.layout.item_poi);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
		if (result.error == SearchResult.ERRORNO.AMBIGUOUS_KEYWORD) {
			// For suggested cities A and B, the loop builds "在A,B,找到结果".
			String strInfo = "在";
			List<CityInfo> cities = result.getSuggestCityList();
			for (CityInfo city : cities) {
				strInfo += city.city;
				strInfo += ",";
			}
			strInfo += "找到结果";
			showToast(strInfo);
		}
	}

	@Override
	public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {

	}

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
		if ((result == null) || (result.error != SearchResult.ERRORNO.NO_ERROR)) {
			showToast("抱歉，未能找到结果");
			return;
		}
		List<PoiInfo> pois = result.getPoiList();
		// If the geocoder returns no nearby POIs, nothing is returned to the activity and no toast
		// appears.
		if ((pois != null) && (pois.size() > 0)) {
			// Built from district, street and street number, followed by the first nearby POI name
			// in parentheses with "附近".
			String address = result.getAddressDetail().district + result.getAddressDetail().street + result.getAddressDetail().streetNumber + "(" + pois.get(0).name + "附近)";
			UserBrief user = new UserBrief();
			user.setProvince(result.getAddressDetail().province);
			user.setCity(result.getAddressDetail().city);
			user.setCounty(result.getAddressDetail().district);
			user.setDetails(address);
			// Same crossed storage as onGetPoiResult, so saveAddress can send these fields as they
			// are.
			user.setLongitude(result.getLocation().latitude);
			user.setLatitude(result.getLocation().longitude);

			activity.returnAddress(user);
		}
	}

	@Override
	public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {

	}

	@Override
	public void onGetPoiDetailResult(PoiDetailResult poiDetailResult) {
	}

	@Override
	public void onGetPoiDetailResult(PoiDetailSearchResult poiDetailSearchResult) {

	}
}
