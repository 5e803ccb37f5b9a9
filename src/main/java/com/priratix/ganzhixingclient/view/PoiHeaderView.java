/*
 * A header view with home and company rows, filled from a JSON array string of saved places passed
 * to the constructor. Each entry becomes a UserBrief; the entry labelled 0 becomes home and the
 * one labelled 1 company, and their details show in the rows. Tapping a row passes the saved place
 * to the listener, or a type number when no place is set, so setListener must be called before a
 * row is tapped.
 */
package com.priratix.ganzhixingclient.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.model.UserBrief;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiHeaderView extends FrameLayout implements
		View.OnClickListener {

	private TextView homeText;
	private TextView companyText;
	private PoiClickListener listener;
	private LinearLayout homeLayout;
	private LinearLayout companyLayout;
	private List<UserBrief> pois = new ArrayList<UserBrief>();
	private UserBrief home = null;
	private UserBrief company = null;

	public PoiHeaderView(Context context,String result) {
		super(context);
		initViews();
		bindClickListeners();
		// Must follow initViews, since refreshTexts writes to the text views.
		loadPois(result);
	}
	private void loadPois(String content)
	{
		try {
			// Invalid JSON is only printed, leaving both rows unset.
			JSONArray jsonArray = new JSONArray(content);
			for (int i = 0; i < jsonArray.length(); i++) {

				JSONObject entry = jsonArray.getJSONObject(i);
				UserBrief poi = new UserBrief();
				// optInt returns 0 when label is missing, so such an entry counts as home.
				poi.setId(entry.optInt("label"));
				poi.setLongitude(entry.optDouble("lat"));
				poi.setLatitude(entry.optDouble("long"));
				poi.setDetails(entry.optString("details"));
				poi.setCity(entry.optString("city"));
				poi.setProvince(entry.optString("province"));
				poi.setCounty(entry.optString("county"));
				pois.add(poi);
			}
			refreshTexts();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void bindClickListeners() {
		homeLayout.setOnClickListener(this);
		companyLayout.setOnClickListener(this);
	}

	private void initViews() {
		inflate(getContext(), R.layout.view_poi_header, this);
		homeLayout = findViewById(R.id.ll_home);
		companyLayout = findViewById(R.id.ll_company);
		homeText = findViewById(R.id.tv_home);
		companyText = findViewById(R.id.tv_company);
	}

	private void refreshTexts() {
		if (!pois.isEmpty()) {
			for (int i = 0; i < pois.size(); i++) {
				UserBrief poi = pois.get(i);
				// When several entries share a label, the last one wins.
				if (poi.getId() == 0)
					home = poi;
				if (poi.getId() == 1)
					company = poi;
			}
		}
		if (home != null) {
			homeText.setText(home.getDetails());
		}
		if (company != null) {
			companyText.setText(company.getDetails());
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_home:
			onHomeClick();
			break;
		case R.id.ll_company:
			onCompanyClick();
			break;
		default:
			break;
		}
	}

	private void onHomeClick() {
		if (home == null) {
			// Type 2 is sent for an unset home and 3 for an unset company.
			listener.onTypeSelected(2);
		} else {
			listener.onPoiSelected(home);
		}

	}

	private void onCompanyClick() {
		if (company == null) {
			listener.onTypeSelected(3);
		} else {
			listener.onPoiSelected(company);
		}
	}

	/**
	 * Replaces the place and its row text; company must not be null, since its details are read at
	 * once.
	 */
	public void setCompany(UserBrief company) {
		this.company = company;
		companyText.setText(company.getDetails());
	}

	public void setHome(UserBrief home) {
		this.home = home;
		homeText.setText(home.getDetails());
	}

	public void setListener(PoiClickListener listener) {
		this.listener = listener;
	}

	public interface PoiClickListener {
		void onTypeSelected(int type);

		void onPoiSelected(UserBrief poi);
	}
}
