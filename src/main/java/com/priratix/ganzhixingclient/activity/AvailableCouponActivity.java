/*
 * Fetches the coupons that can be applied to one order, lets the user pick some, and returns the
 * recalculated price to the caller. loadData reads the token and the "order_number" extra, and
 * loadCoupons calls getAvailableCoupon. handleCouponList then appends each record to the list the
 * adapter was built with. Taps go to the adapter, which reports the chosen positions back. The
 * calc button sends the matching coupon numbers to useCoupon, and handleRecalcResult finishes with
 * RESULT_OK, carrying the new price and those numbers.
 */
package com.priratix.ganzhixingclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.adapter.CouponAdapter;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.SoapClient;
import com.priratix.ganzhixingclient.model.ChatSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import rx.functions.Action1;

public class AvailableCouponActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView couponListView;
    private Button calcButton;

    private CouponAdapter couponAdapter;
    /**
     * Passed to the adapter in initContent; handleCouponList appends entries here, and the numbers
     * in selectedPositions index into it.
     */
    private List<ChatSettings> coupons = new ArrayList<ChatSettings>();
    /**
     * Rebuilt on each submit so it matches the request just sent; returned under "coupon_list".
     */
    private ArrayList<String> selectedCouponNumbers = new ArrayList<>();

    private String token, orderNumber;

    // selected coupon positions
    private Set<Integer> selectedPositions = new HashSet<Integer>();

    @Override
    protected void initContent(Bundle savedState) {
        setContentView(R.layout.activity_available_coupon);
        initToolbar();
        couponListView = findView(R.id.lv_coupon);
        TextView emptyView = findView(R.id.tv_empty);
        // The list shows tv_empty while the adapter has no items, and the calc button stays hidden
        // until a non-empty list loads.
        couponListView.setEmptyView(emptyView);
        calcButton = findView(R.id.btn_calc);
        calcButton.setVisibility(View.GONE);
        couponAdapter = new CouponAdapter(this, coupons,
                R.layout.item_available_coupon);
        couponListView.setAdapter(couponAdapter);
    }

    @Override
    protected void loadData() {
        token = PrefsManager.getDefaultPrefs().getString("token",
                "");
        orderNumber = getIntent().getStringExtra("order_number");
        loadCoupons();
    }

    private void initToolbar() {
        setSupportActionBar(findView(R.id.toolbar));
        ImageView back = findView(R.id.iv_pre);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // back to previous, close current
                AvailableCouponActivity.this.finish();
            }
        });
    }

    @Override
    protected void bindListeners() {
        calcButton.setOnClickListener(this);
        couponListView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the calc button registers this listener, since the back arrow has its own, so no id
        // check is needed.
        submitCoupons();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The adapter keeps the selection state; the callback only mirrors its current set into
        // this activity.
        couponAdapter.onItemClick(position,
                new CouponAdapter.OnSelectListener() {
                    @Override
                    public void onSelectionChanged(Set<Integer> selectedPositions) {
                        AvailableCouponActivity.this.selectedPositions = selectedPositions;
                    }
                });

    }

    private void submitCoupons() {
        // no selection
        if (selectedPositions.isEmpty()) {
            showToast("请至少选择一张优惠券");
            return;
        }

        getLoadingDialog().show();
        // Copies the set into a list so positions can be read by index; the order follows the
        // HashSet's iteration, not the order of the taps.
        Iterator<Integer> iterator = selectedPositions.iterator();
        List<Integer> positionList = new ArrayList<Integer>();
        while (iterator.hasNext()) {
            positionList.add(iterator.next());
        }
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("token", token);
        paramMap.put("orderNumber", orderNumber);
        try {
            JSONArray couponArray = new JSONArray();
            selectedCouponNumbers = new ArrayList<>();
            // For positions {0, 2}, couponList becomes two objects holding the couponNumber of
            // coupons 0 and 2, and selectedCouponNumbers gets the same two numbers.
            for (int i = 0; i < positionList.size(); i++) {
                JSONObject object = new JSONObject();
                object.put("couponNumber",
                        coupons.get(positionList.get(i)).getAccount());
                couponArray.put(object); //传递选择的优惠券的编号

                selectedCouponNumbers.add(coupons.get(positionList.get(i)).getAccount());
            }
            paramMap.put("couponList", couponArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SoapClient soapClient = new SoapClient();
        soapClient.callSoapJson(soapClient.buildInputData("useCoupon", "setdata", paramMap), new Action1<JSONObject>() {
            @Override
            public void call(JSONObject response) {
                handleRecalcResult(response);
            }
        });
    }

    private void loadCoupons() {
        getLoadingDialog().show();
        HashMap<String, Object> paramMap = new HashMap<String, Object>();
        paramMap.put("token", token);
        paramMap.put("orderNumber", orderNumber);
        SoapClient soapClient = new SoapClient();
        soapClient.callSoapJson(soapClient.buildInputData(
                "getAvailableCoupon", "getdata", paramMap), new Action1<JSONObject>() {
            @Override
            public void call(JSONObject response) {
                handleCouponList(response);
            }
        });
    }

    private void handleCouponList(JSONObject response) {
        getLoadingDialog().dismiss();
        try {
            if (response.getInt("code") == 0) {
                String jsonData = response.getString("data");
                JSONArray jsonArray = new JSONArray(jsonData);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    // Coupons reuse ChatSettings fields: account holds couponNumber, remark holds
                    // expiredDate, blocked holds canTrans and pageIndex holds useLimit. Type 1
                    // also fills title with cash and pinned with accumulate. Type 2 fills
                    // unreadCount with discountRate and total with discountMax. Other types set
                    // neither pair.
                    ChatSettings couponBean = new ChatSettings();
                    couponBean.setAccount(object.optString("couponNumber"));
                    couponBean.setRemark(object.optString("expiredDate"));
                    couponBean.setBlocked(object.optBoolean("canTrans"));
                    couponBean.setPageIndex(object.optInt("useLimit"));
                    int couponType = object.optInt("type");
                    couponBean.setPageSize(couponType);// 使用pagesize存储优惠券类型
                    if (couponType == 1) {
                        // 代金券
                        couponBean.setTitle(object.optString("cash"));
                        couponBean.setPinned(object.optBoolean("accumulate"));
                    } else if (couponType == 2) {
                        // 折扣券
                        couponBean.setUnreadCount(object.optInt("discountRate"));
                        couponBean.setTotal(object.optInt("discountMax"));
                    }
                    coupons.add(couponBean);
                }
                // The adapter is notified once all records are added; the button then appears only
                // if at least one coupon exists.
                couponAdapter.notifyDataSetChanged();
                if(coupons.isEmpty()){
                    calcButton.setVisibility(View.GONE);
                }else {
                    calcButton.setVisibility(View.VISIBLE);
                }
            } else {
                showToast(response.getString("desc"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleRecalcResult(JSONObject response) {
        getLoadingDialog().dismiss();
        try {
            if (response.getInt("code") == 0) {
                showToast("重新计算成功!");
                // The new price is the price field of the first record in data, returned as a
                // string under the "data" extra.
                String jsonData = response.getString("data");
                JSONArray jsonArray = new JSONArray(jsonData);
                JSONObject object = jsonArray.getJSONObject(0);
                String actualPrice = object.optString("price");
                Intent intent = new Intent();
                intent.putExtra("data", actualPrice);
                intent.putStringArrayListExtra("coupon_list", selectedCouponNumbers); //传递优惠券的编号值
                setResult(RESULT_OK, intent);
                finish();
            } else {
                showToast(response.getString("desc"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
