/*
 * Shows the signed-in user's trips as a paged, pull-to-refresh list and routes a tapped trip by
 * its state code. Each page comes from a "travelQuery" SOAP call built by loadOrders and handled
 * in onOrdersResult. A mode number ties each request to the indicator it shows and later hides: 0
 * is the first load with a loading dialog, 1 is load-more with the list footer, and 2 is
 * pull-to-refresh. The fields orders, page and hasMore carry paging state between calls. Tapping a
 * row either opens a dialog, loads the trip detail and starts ScheduleStateActivity, or shows a
 * toast. State changes reported back by that activity or by a cancel are written into the matching
 * row.
 */
package com.priratix.ganzhixingclient.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.adapter.ScheduleAdapter;
import com.priratix.ganzhixingclient.model.Article;
import com.priratix.ganzhixingclient.model.Trip;
import com.priratix.ganzhixingclient.model.Venue;
import com.priratix.ganzhixingclient.geo.SoapClient;
import com.priratix.ganzhixingclient.geo.PrefsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Action1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {

  private ScheduleAdapter adapter;
  /**
   * The list the adapter was built over; rows are appended, cleared or edited in place and the
   * adapter is told afterwards.
   */
  private List<Article> orders = new ArrayList<>();
  private LinearLayout footerLayout;
  private ProgressBar loadingBar;
  private TextView loadingText;
  private TextView emptyView;
  private SwipeRefreshLayout refreshLayout;
  private ListView listView;

  /**
   * Turns false once a page returns fewer than 10 rows, which stops load-more until a successful
   * refresh sets it back.
   */
  private boolean hasMore = true;
  /**
   * Session token from preferences, sent with every request here; an empty string when none is
   * stored.
   */
  private String token;

  @Override protected void initContent(Bundle savedInstanceState) {
    setContentView(R.layout.activity_schedule);
    initToolbar();
    refreshLayout = findView(R.id.srl_schedule);
    refreshLayout.setColorSchemeResources(R.color.colorTitleBar);

    listView = findView(R.id.lv_schedule);
    View footer = LayoutInflater.from(this).inflate(R.layout.lv_footer, null);
    footerLayout = (LinearLayout) footer.findViewById(R.id.ll_loading);
    loadingBar = (ProgressBar) footer.findViewById(R.id.pb_loading);
    loadingText = (TextView) footer.findViewById(R.id.tv_loading);
    // Passing false makes the footer unselectable, so it never produces an item click with a
    // position past the end of orders.
    listView.addFooterView(footer, null, false);
    footerLayout.setVisibility(View.GONE);

    emptyView = findView(R.id.tv_empty);
    // ListView's header/footer wrapper reports empty from the wrapped adapter, so this text can
    // show even though the footer row is present.
    listView.setEmptyView(emptyView);
  }

  @Override protected void loadData() {
    adapter = new ScheduleAdapter(this, orders, R.layout.item_schedule);
    listView.setAdapter(adapter);
    PrefsManager prefsManager = PrefsManager.getDefaultPrefs();
    token = prefsManager.getString("token", "");
    // Mode 0 puts the blocking loading dialog up for the first page.
    loadOrders(0);
  }

  @Override protected void bindListeners() {
    refreshLayout.setOnRefreshListener(this);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The trip state is stored in the Article count field, and the list position indexes
        // orders directly.
        int state = orders.get(position).getCount();
        handleStateClick(state, position);
      }
    });
    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Fires once the list settles with the last position visible. getCount
        // includes the footer, so this means the footer is on screen.
        if (view.getLastVisiblePosition() == (view.getCount() - 1) && scrollState == SCROLL_STATE_IDLE) {
          loadMore();
        }
      }

      @Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int
          totalItemCount) {

      }
    });
  }

  @Override public void onRefresh() {
    // The refresh asks for page 0, but page and the old rows change only when the response
    // succeeds, so a failed refresh leaves the list and the next page as they were.
    loadOrders(2);
  }

  private void initToolbar() {
    setSupportActionBar((Toolbar) findView(R.id.toolbar));
    ImageView ivBack = (ImageView) findView(R.id.iv_pre);
    ivBack.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        finish();
      }
    });
  }

  /**
   * Page number the next first load or load-more sends; it advances only after a successful
   * response.
   */
  private int page = 0;

  /**
   * Only modes 0 and 1 show an indicator here; mode 2 relies on the spinner the refresh gesture
   * already shows.
   */
  private void loadOrders(final int mode) {
    if (mode == 0) {
      getLoadingDialog().show();
    } else if (mode == 1) {
      footerLayout.setVisibility(View.VISIBLE);
    }

    Map<String, Object> params = new HashMap<>();
    params.put("token", token);
    params.put("userType", 0);
    params.put("page", (mode == 2) ? 0 : page);
    params.put("pageSize", 10);
    SoapClient soapClient = new SoapClient();
    // Wraps params under the operation name "travelQuery"; the reply reaches onOrdersResult with
    // the same mode, so it hides the indicator this call showed.
    JSONObject jsonObject = soapClient.buildInputData("travelQuery", "transformdata", params);
    soapClient.callSoapJson(jsonObject, new Action1<JSONObject>() {
      @Override public void call(JSONObject response) {
        onOrdersResult(response, mode);
      }
    });
  }

  /**
   * Handles a list reply. The indicator for the mode is cleared first, so it goes away on success,
   * on an error code and on a parse failure alike.
   */
  private void onOrdersResult(JSONObject response, int mode) {
    if (mode == 0) {
      getLoadingDialog().dismiss();
    } else if (mode == 1) {
      footerLayout.setVisibility(View.GONE);
    } else if (mode == 2) {
      refreshLayout.setRefreshing(false);
    }
    try {
      int code = response.getInt("code");
      // A non-zero code leaves page, hasMore and the rows unchanged and only toasts the server's
      // desc text.
      if (code == 0) {
        // A refresh got page 0, so the next load-more asks for page 1.
        page = (mode == 2) ? 1 : page + 1;
        showToast("查询成功");
        // Clearing only now, after a refresh has succeeded, keeps the old rows on screen during
        // the request and resets the footer from any earlier no-more state.
        if (mode == 2) {
          orders.clear();
          adapter.notifyDataSetChanged();
          hasMore = true;
          footerLayout.setVisibility(View.GONE);
          loadingBar.setVisibility(View.VISIBLE);
          loadingText.setText(R.string.loading);
        }
        // The data field holds a JSON array encoded as a string, so it is parsed a second time.
        String data = response.getString("data");
        try {
          JSONArray jsonArray = new JSONArray(data);
          List<Article> list = new ArrayList<>();
          // Server keys are copied into the generic Article fields. optString and optInt return
          // empty text or 0 when a key is absent, so a row without "state" is routed as state 0.
          for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            Article order = new Article();
            order.setId(object.optString("orderNumber"));
            order.setTitle(object.optString("orderTime"));
            order.setAuthor(object.optString("dep"));
            order.setSummary(object.optString("des"));
            order.setCaption(object.optString("actualMoney"));
            order.setBanner(object.optString("receivableMoney"));
            order.setCount(object.optInt("state"));
            // Only set when present, so rows without a booking time keep the Article default.
            if (object.has("bookTime")) {
              order.setFooter(object.optString("bookTime"));
            }
            list.add(order);
          }
          // Example: a page of 7 rows shows the no-more footer. A full page of 10 keeps hasMore
          // true, so the next load-more may return 0 rows and only then reach this branch.
          if (list.size() < 10) {  //无更多数据
            footerLayout.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.GONE);
            loadingText.setText(R.string.no_more);
            hasMore = false;
          }

          orders.addAll(list);
        } catch (JSONException e) {
          e.printStackTrace();
        }
      } else {
        String desc = response.getString("desc");
        showToast(desc);
      }
      // With no rows the footer is hidden again, which leaves only the empty view even after a
      // short page set the no-more text.
      if (orders.isEmpty()) {
        footerLayout.setVisibility(View.GONE);
      } else {
        adapter.setData(orders);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void loadMore() {
    // The footer shows while a page loads, so settling again before it arrives asks for nothing.
    if (hasMore && footerLayout.getVisibility() != View.VISIBLE) {
      loadOrders(1);
    }
  }

  @Override public void handleError(String msg) {
    super.handleError(msg);
    // A page that failed to arrive hides its loading footer, so the next settle asks again.
    if (hasMore) {
      footerLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Kept across dialogs, so the next cancel dialog preselects the reason chosen last time.
   */
  private int selectedReason = 0;
  private String[] cancelReasons;

  /**
   * Reads the reason list and the order id at the moment the dialog opens; position is kept for
   * the local state update after the cancel succeeds.
   */
  private void showCancelDialog(final int position) {
    cancelReasons = getResources().getStringArray(R.array.cancel_schedule_reason);
    final String id = orders.get(position).getId();
    AlertDialog.Builder builder = new AlertDialog.Builder(ScheduleActivity.this);
    builder.setTitle("选择撤销订单原因");
    builder.setSingleChoiceItems(cancelReasons, selectedReason, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        selectedReason = which;
      }
    });
    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        // The reason text itself is sent, not its index in the array.
        cancelOrder(cancelReasons[selectedReason], id, position);
      }
    });
    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    AlertDialog cancelReasonDialog = builder.create();
    cancelReasonDialog.show();
  }

  /**
   * Shown for state 0. Confirm only closes it; the other button leads on to the cancel-reason
   * dialog for the same row.
   */
  private void showWaitingDialog(final int position) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("提示");
    builder.setMessage("正在努力为您派单中,请耐心等待...");
    builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    builder.setNegativeButton("撤销订单", new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        showCancelDialog(position);
        dialog.dismiss();
      }
    });
    AlertDialog waitingDialog = builder.create();
    waitingDialog.show();
  }

  /**
   * Fetches one trip's full detail by its order number under a blocking loading dialog, then
   * onDetailResult builds the model handed to the next screen.
   */
  private void loadDetail(final int position) {
    final String orderNumber = orders.get(position).getId();
    getLoadingDialog().show();
    Map<String, Object> params = new HashMap<>();
    params.put("token", token);
    params.put("orderNumber", orderNumber);
    SoapClient soapClient = new SoapClient();
    JSONObject jsonObject = soapClient.buildInputData("pTraveldetailQuery", "getdata", params);
    soapClient.callSoapJson(jsonObject, new Action1<JSONObject>() {
      @Override public void call(JSONObject response) {
        onDetailResult(response, orderNumber, position);
      }
    });
  }

  private void onDetailResult(JSONObject response, String orderNumber, int position) {
    getLoadingDialog().dismiss();
    try {
      int code = response.getInt("code");
      if (code == 0) {
        String data = response.getString("data");
        JSONArray array = new JSONArray(data);
        // Only the first array element is read; an empty array throws here and is caught below
        // with no screen change.
        JSONObject item = array.getJSONObject(0);
        Trip trip = new Trip();
        trip.setOrderNumber(orderNumber);
        trip.setReceivableMoney(item.optString("receivableMoney"));
        trip.setActualMoney(item.optString("actualMoney"));
        trip.setOrderGrade(item.optDouble("orderGrade"));
        trip.setContent(item.optString("content"));
        trip.setState(item.optInt("state"));
        trip.setStartLongitude(item.optDouble("startLong"));
        trip.setStartLatitude(item.optDouble("startLat"));
        trip.setEndLongitude(item.optDouble("endLong"));
        trip.setEndLatitude(item.optDouble("endLat"));
        if (item.has("bookTime")) {
          trip.setBookTime(item.optString("bookTime"));
        }

        // Driver and vehicle fields travel in a Venue attached to the Trip, so
        // ScheduleStateActivity receives them in one serializable object.
        Venue place = new Venue();
        place.setDriverName(item.optString("driverName"));
        place.setHeadUrl(item.optString("headUrl"));
        place.setLicensePlate(item.optString("licensePlate"));
        place.setVehicleModel(item.optString("vehicleModel"));
        place.setVehicleColor(item.optInt("vehicleColor"));
        place.setVehicleBrand(item.optString("vehicleBrand"));
        place.setDriverPhone(item.optString("driverPhone"));
        place.setDriverGrade(item.optDouble("driverGrade"));
        place.setOrderCount(item.optInt("orderCount"));
        place.setDriverLatitude(item.optDouble("driverLat"));
        place.setDriverLongitude(item.optDouble("driverLong"));

        trip.setPlace(place);

        openDetail(trip, position);
      } else {
        String desc = response.getString("desc");
        showToast(desc);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private void openDetail(Trip detail, int position) {
    Intent intent = new Intent(this, ScheduleStateActivity.class);
    Bundle bundle = new Bundle();
    bundle.putSerializable("schedule_detail_info", detail);
    // The position comes back in the result intent, so onActivityResult can update the right row.
    bundle.putInt("position", position);
    intent.putExtra("bundle", bundle);
    // Request code 0 is the one onActivityResult checks.
    startActivityForResult(intent, 0);
  }

  /**
   * Maps the row's state code to an action. State 0 opens the waiting dialog, 1 to 5 and 13 load
   * the detail screen, 6 opens the assessment screen, and 7 to 11 only show a toast. Any other
   * code, such as 12, does nothing.
   */
  private void handleStateClick(int orderState, int position) {
    switch (orderState) {
      case 0:
        showWaitingDialog(position);
        break;
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 13:
        loadDetail(position);
        break;
      case 6:
        AssessOrDetailActivity.start(this, orders.get(position).getId());
        break;
      case 7:
        showToast("订单已取消");
        break;
      case 8:
        showToast("订单已撤销");
        break;
      case 9:
        showToast("订单被违约");
        break;
      case 10:
        showToast("到达目的地,等待司机确认账单");
        break;
      case 11:
        showToast("很抱歉,订单超时");
        break;
    }
  }

  /**
   * Sends the cancel request with the chosen reason; userType 0 is the same value the list query
   * sends.
   */
  private void cancelOrder(String reason, String orderNumber, final int position) {
    getLoadingDialog().show();
    Map<String, Object> params = new HashMap<>();
    params.put("token", token);
    params.put("orderNumber", orderNumber);
    params.put("userType", 0);
    params.put("reason", reason);
    SoapClient soapClient = new SoapClient();
    JSONObject jsonObject = soapClient.buildInputData("cancelOrder", "setdata", params);
    soapClient.callSoapJson(jsonObject, new Action1<JSONObject>() {
      @Override public void call(JSONObject response) {
        onCancelResult(response, position);
      }
    });
  }

  private void onCancelResult(JSONObject response, int position) {
    getLoadingDialog().dismiss();
    try {
      int code = response.getInt("code");
      if (code == 0) {
        showToast("取消订单成功");
        // On success the row is set to 7 locally without reloading, so a later tap on it takes the
        // cancelled-toast branch.
        Article order = orders.get(position);
        order.setCount(7);  //取消订单成功,修改该订单状态
        orders.set(position, order);
        adapter.notifyDataSetChanged();
      } else {
        String desc = response.getString("desc");
        showToast(desc);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Applies a state reported by the detail screen, for example 6 after payment, to the row at the
   * returned position.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 0) {
      if (RESULT_OK == resultCode) {
        // A missing position gives -1 and the update is skipped; a missing state would still be
        // written as -1.
        int position = data.getIntExtra("position", -1);
        int state = data.getIntExtra("state", -1);
        if (-1 != position) {
          Article order = orders.get(position);
          order.setCount(state);  //修改订单状态
          orders.set(position, order);
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
