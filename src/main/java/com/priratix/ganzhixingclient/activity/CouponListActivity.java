/*
 * Shows the user's coupons in a pull-to-refresh list that loads them from the server ten at a
 * time. onRefresh sets page to 0, and loadCoupons sends a request tagged with the page that was
 * current when it was sent. handleCouponResponse accepts a reply only if that page is still the
 * next one, then advances page and appends the parsed coupons. The scroll listener shares page and
 * hasMore with these methods and asks for more when the list stops at its last row, and onResume
 * refreshes the list each time it returns to the front.
 */
package com.priratix.ganzhixingclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.adapter.CouponAdapter2;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.SoapClient;
import com.priratix.ganzhixingclient.model.ChatSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import rx.functions.Action1;

public class CouponListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener{

    private ListView listView;
    private LinearLayout footerLayout;
    private ProgressBar footerProgress;
    private TextView footerText;
    private TextView emptyView;
    private SwipeRefreshLayout refreshLayout;
    private CouponAdapter2 adapter;

    private String token;

    private List<ChatSettings> coupons = new ArrayList<>();
    /**
     * This is the next page index to request. It moves only on a reply with code 0, so after a
     * failed reply the same page is asked for again.
     */
    private int page = 0;
    /**
     * A page with fewer than ten items sets this false, and a successful first page sets it true
     * again. loadNextPage sends nothing while it is false.
     */
    private boolean hasMore = true;

    // action 0 = pull-to-refresh, action 1 = load next page
    private void handleCouponResponse(JSONObject jsonObject, int action, int requestedPage)  {
        if (action == 0) {
            refreshLayout.setRefreshing(false);
        } else if (action == 1) {
            footerLayout.setVisibility(View.GONE);
        }
        // A reply to a page that is no longer the next one (asked again, or asked before a
        // refresh) is dropped, so no page is added twice or skipped.
        if (requestedPage != page) {
            // Example: a load-more for page 2 is sent, then a refresh sets page to 0 and its reply
            // moves page to 1. When the page-2 reply arrives, 2 != 1, so it is dropped.
            return;
        }

        try {
            if (jsonObject.getInt("code") == 0) {
                page ++;
                showToast("查询成功");
                // The first page (a refresh, or a load-more sent while a refresh was pending)
                // clears the old coupons only once the reply arrives, so they stay visible while
                // it loads. hasMore and the footer text are reset for a new run of pages.
                if (requestedPage==0){
                    coupons.clear();
                    adapter.notifyDataSetChanged();
                    hasMore = true;
                    footerLayout.setVisibility(View.GONE);
                    footerProgress.setVisibility(View.VISIBLE);
                    footerText.setText(R.string.loading);
                }
                // "data" holds the array as a string and is parsed in a second step. If it does
                // not parse, nothing is appended for this page.
                String json = jsonObject.getString("data");
                try
                {
                    List<ChatSettings> pageCoupons = new ArrayList<>();
                    JSONArray jsonArray = new JSONArray(json);
                    for(int i=0; i< jsonArray.length(); i++){
                        JSONObject object = jsonArray.getJSONObject(i);
                        ChatSettings coupon = new ChatSettings();

                        coupon.setAccount(object.optString("couponNumber"));
                        coupon.setRemark(object.optString("expiredDate"));
                        coupon.setBlocked(object.optBoolean("canTrans"));
                        coupon.setPageIndex(object.optInt("useLimit"));

                        // The type decides which extra fields are read: 1 reads cash and
                        // accumulate, 2 reads discountRate and discountMax, and any other value
                        // reads neither. The opt getters return defaults for missing keys instead
                        // of throwing.
                        int type = object.optInt("type");
                        coupon.setPageSize(type);
                        if (type == 1) {
                            coupon.setTitle(object.optString("cash"));
                            coupon.setPinned(object.optBoolean("accumulate"));
                        } else if (type == 2) {
                            coupon.setUnreadCount(object.optInt("discountRate"));
                            coupon.setTotal(object.optInt("discountMax"));
                        }
                        pageCoupons.add(coupon);
                    }
                    // A short page means there is nothing more to load
                    if (pageCoupons.size()<10){
                        footerLayout.setVisibility(View.VISIBLE);
                        footerProgress.setVisibility(View.GONE);
                        footerText.setText(R.string.no_more);
                        hasMore = false;
                    }
                    coupons.addAll(pageCoupons);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            } else {
                showToast(jsonObject.getString("desc"));
            }

            // When no coupons are held, the footer is hidden so the no-more text does not appear
            // over an empty list.
            if (coupons.isEmpty()) {
                footerLayout.setVisibility(View.GONE);
            } else {
                adapter.setData(coupons);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadCoupons(final int action) {
        if (action==1) {
            footerLayout.setVisibility(View.VISIBLE);
        }

        Map<String, Object> pairs = new HashMap<>();
        pairs.put("token", token);
        pairs.put("userType", 0);
        // This is captured as final so the callback reports the page this request asked for, even
        // if page changes before the reply arrives.
        final int requestedPage = page;
        pairs.put("page", requestedPage);
        // This must match the threshold of 10 in handleCouponResponse that marks a page as the
        // last.
        pairs.put("pageSize", 10);

        SoapClient client = new SoapClient();
        JSONObject input = client.buildInputData("queryCouponInfo", "getdata", pairs);
        client.callSoapJson(input, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                handleCouponResponse(jsonObject, action, requestedPage);
            }
        });
    }

    private void initToolbar() {
        Toolbar toolbar = findView(R.id.toolbar);
        setSupportActionBar(toolbar);
        ImageView preView = findView(R.id.iv_pre);
        preView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void loadNextPage(){
        // Several idle scrolls can send the same page twice. The first reply advances page, so the
        // second reply fails the requestedPage check and is dropped.
        if (hasMore){
            loadCoupons(1);
        }
    }

    @Override
    public void onRefresh() {
        // page goes to 0 before the request is sent, so this reply passes the stale-page check and
        // any older load-more replies fail it.
        page = 0;
        loadCoupons(0);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_coupon_list);

        initToolbar();
        refreshLayout = findView(R.id.srl_coupon);
        refreshLayout.setColorSchemeResources(R.color.colorTitleBar);

        listView = findView(R.id.lv_coupon);

        // The footer is inflated without a parent and added as a row that cannot be selected. Its
        // ll_loading part stays hidden until a load-more shows it.
        View footerView = LayoutInflater.from(this).inflate(R.layout.lv_footer, null);
        footerLayout = footerView.findViewById(R.id.ll_loading);
        footerProgress = footerView.findViewById(R.id.pb_loading);
        footerText = footerView.findViewById(R.id.tv_loading);
        listView.addFooterView(footerView, null, false);
        footerLayout.setVisibility(View.GONE);

        emptyView = findView(R.id.tv_empty);
        listView.setEmptyView(emptyView);
    }

    @Override
    protected void loadData() {
        adapter = new CouponAdapter2(this, coupons, R.layout.item_coupon);
        listView.setAdapter(adapter);

        token = PrefsManager.getDefaultPrefs().getString("token", "");
    }

    @Override
    protected void bindListeners() {
        refreshLayout.setOnRefreshListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // getCount includes the footer row. With 10 coupons the count is 11, so loading
                // starts once position 10 is visible and scrolling has stopped.
                if ((view.getLastVisiblePosition() == view.getCount() - 1) &&scrollState == SCROLL_STATE_IDLE){
                    loadNextPage();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the foreground reloads the list from page 0.
        onRefresh();
    }
}
