/*
 * Lets the user pick an address by switching one content area between a PoiListFragment search
 * list and a CityListFragment city list. loadData sets the search hint from the request type, adds
 * the search list, and prefills the city from PushService.lastLocation. When no city is known, it
 * prompts for manual entry instead. Focus changes on the search field swap the shown list and
 * restyle the city field, text watchers drive searching and city filtering, and returnAddress
 * hands a chosen UserBrief back as the activity result.
 */
package com.priratix.ganzhixingclient.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.fragment.CityListFragment;
import com.priratix.ganzhixingclient.fragment.PoiListFragment;
import com.priratix.ganzhixingclient.model.UserBrief;
import com.priratix.ganzhixingclient.service.PushService;

public class PoiActivity extends BaseActivity implements View.OnFocusChangeListener {
	
	public EditText cityEditText;
	public EditText searchEditText;
	private ImageView ivArrow;
	
	private PoiListFragment searchFragment;
	private CityListFragment cityListFragment;
	
	/**
	 * currentCity keeps the city exactly as lastLocation reports it, while cityName is the display
	 * form without a trailing 市 and stays null until set.
	 */
	public String currentCity;
	public String cityName;
	
	private int requestType;
	
	@Override
	protected void initContent(Bundle savedInstanceState) {
		setContentView(R.layout.activity_poi);
		initViews();
	}
	
	public void returnAddress(UserBrief addr) {
		Intent intent = new Intent();
		intent.putExtra("addr", addr);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	public void handleRequestError(String operationType, int errorCode) {
		super.handleRequestError(operationType, errorCode);
		// Error code 1 makes the search list offer a retry, after the base handling runs for every
		// code.
		if (errorCode == 1) {
			searchFragment.showRetry();
		}
	}
	
	private void initViews() {
		setSupportActionBar(findView(R.id.toolbar));
		cityEditText = findView(R.id.et_city);
		ivArrow = findView(R.id.iv_arrow);
		
		searchEditText = findView(R.id.et_search);
		searchEditText.requestFocus();
		
		
		((TextView) findView(R.id.tv_cancel)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
			
		});
	}
	
	private void showSearchFragment() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		searchFragment = PoiListFragment.newInstance(requestType);
		transaction.add(R.id.content, searchFragment);
		transaction.commit();
	}

	@Override
	protected void loadData() {
		requestType = getIntent().getIntExtra("request_type", -1);
		
		// Picks the search hint by request type; any other value, including the -1 default for a
		// missing extra, leaves the layout's hint in place.
		switch(requestType) {
		case 1:
			searchEditText.setHint(R.string.where_will_you_go);
			break;
		case 0:
			searchEditText.setHint(R.string.where_will_you_start);
			break;
		case 2:
			searchEditText.setHint(R.string.hint_home_address);
			break;
		case 3:
			searchEditText.setHint(R.string.hint_company_address);
			break;
		}
		
		showSearchFragment();
		
		if (PushService.lastLocation != null) {
			if (PushService.lastLocation.getCity() != null) {
				currentCity = PushService.lastLocation.getCity();
				// An existing cityName, such as one from setCityName, is kept; otherwise the
				// location city is shown with a trailing 市 removed, so a three-character name
				// ending in 市 shows its first two characters.
				if (this.cityName == null) {
					cityName = currentCity;
					if (cityName.endsWith("市")) {
						cityName = currentCity.substring(0, currentCity.length() - 1);
					}
					this.cityEditText.setText(cityName);
				}
			}
		}
		
		// With no location or no city in it, a dialog asks for the city and moves focus to the
		// city field when confirmed.
		if (currentCity == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(PoiActivity.this);
			builder.setTitle("提示");
			builder.setMessage("获取当前城市失败,请手动输入城市");
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					cityEditText.requestFocus();
				}
			});
			builder.create().show();
		}
	}

	@Override
	protected void bindListeners() {
		searchEditText.setOnFocusChangeListener(this);
		searchEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Empty or whitespace-only text starts no search; searchFragment must already be
				// set by loadData.
				if (s.toString().trim().length() <= 0) {
					return;
				}
				searchFragment.loadAddresses();
			}
		});
		
		cityEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				// Filtering runs only after a focus change has created the city list and while it
				// is resumed.
				if (cityListFragment != null) {
					if (cityListFragment.isResumed()) {
						cityListFragment.filter(s.toString().trim());
					}
				}
			}
		});
	}
	
	
	public String getSearchText() {
		return searchEditText.getText().toString();
	}
	
	public String getCityText() {
		return cityEditText.getText().toString();
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		hideFragments(transaction);
		// Gaining focus turns the city field into a label with the arrow, showing cityName or a
		// placeholder, then reshows or recreates the search list and reloads it.
		if (hasFocus) {
			cityEditText.setText(cityName == null ? "城市" : cityName);
			cityEditText.setTextColor(getResources().getColor(R.color.colorWhite));
			cityEditText.setBackgroundResource(R.drawable.selector_null);
			cityEditText.setHint("");
			ivArrow.setVisibility(View.VISIBLE);
			if (searchFragment == null) {
				searchFragment = PoiListFragment.newInstance(requestType);
				transaction.add(R.id.content, searchFragment);
			} else {
				transaction.show(searchFragment);
			}
			searchFragment.loadAddresses();
		} else {
			cityEditText.setText("");
			cityEditText.setTextColor(getResources().getColor(R.color.colorBlack));
			cityEditText.setBackgroundResource(R.drawable.selector_common_bg);
			cityEditText.setHint(R.string.hint_city);
			ivArrow.setVisibility(View.GONE);
			if (cityListFragment == null) {
				cityListFragment = new CityListFragment();
				transaction.add(R.id.content, cityListFragment);
			}
			transaction.show(cityListFragment);
		}
		transaction.commit();
	}
	
	private void hideFragments(FragmentTransaction transaction) {
		if (searchFragment != null) {
			transaction.hide(searchFragment);
		}
		if (cityListFragment != null) {
			transaction.hide(cityListFragment);
		}
	}
	
	/**
	 * Strips a trailing 市 as loadData does, so cityName must not be null; the city field shows the
	 * new value the next time the search field gains focus.
	 */
	public void setCityName(String cityName) {
		if (cityName.endsWith("市")) {
		    cityName = cityName.substring(0, cityName.length() - 1);
		}
		this.cityName = cityName;
	}
	
}
