/*
 * Shows the live view of one trip in a state-specific fragment, chosen from the Trip passed in the
 * intent bundle. For states 1, 2 and 4 a java.util.Timer polls the driver position every five
 * seconds and hands each fix to a static listener. For state 5 a local broadcast receiver waits
 * for the payment result that sendPayResult posts. submitPayment reports payment, returns state 6
 * and the list position to the caller, and moves on to the assessment screen. A new intent runs
 * the same handling again, and onDestroy releases the receiver, dialog and timer.
 */
package com.priratix.ganzhixingclient.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.fragment.PayFragment;
import com.priratix.ganzhixingclient.fragment.SchedulingFragment;
import com.priratix.ganzhixingclient.fragment.SubscribeFragment;
import com.priratix.ganzhixingclient.fragment.WaitingForReceivingFragment;
import com.priratix.ganzhixingclient.model.GeoFence;
import com.priratix.ganzhixingclient.model.Trip;
import com.priratix.ganzhixingclient.model.Counter;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.SoapClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import rx.functions.Action1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleStateActivity extends BaseActivity {
  private String token;
  private Trip orderDetail;
  private AlertDialog dialog;
  /**
   * Null whenever no polling runs; startPolling creates it and stopPolling cancels and clears it.
   */
  private Timer pollTimer;
  /**
   * Registered at most once, on the first state-5 intent, and unregistered in onDestroy.
   */
  private WxPayReceiver payReceiver;
  private PayFragment payFragment;
  /**
   * List row index from the caller, or -1 when the bundle has none, as with start().
   */
  private int position;
  /**
   * Static, so a single listener is shared by every instance and stays set until replaced.
   */
  private static PositionListener positionListener;
  private int orderState;

  /**
   * Opens the screen for a trip from any Context. The new-task flag lets a non-Activity context
   * start it, and no position is put in the bundle.
   */
  public static void start(Context context, Trip detail) {
    Intent intent = new Intent(context, ScheduleStateActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    Bundle bundle = new Bundle();
    bundle.putSerializable("schedule_detail_info", detail);
    intent.putExtra("bundle", bundle);
    context.startActivity(intent);
  }

  /**
   * Posts a payment result inside the app; WxPayReceiver reacts only while a state-5 screen has
   * registered it.
   */
  public static void sendPayResult(Context context, Counter counter) {
    Intent intent = new Intent("we_pay_flag");
    intent.putExtra("wxpay_result", counter);
    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
  }

  public static void setPositionListener(PositionListener positionListener) {
    ScheduleStateActivity.positionListener = positionListener;
  }

  @Override protected void initContent(Bundle savedInstanceState) {
    setContentView(R.layout.activity_schedule_state);
  }

  @Override protected void loadData() {
    PrefsManager prefsManager = PrefsManager.getDefaultPrefs();
    token = prefsManager.getString("token", "");
    handleIntent(getIntent());
  }

  @Override protected void bindListeners() {

  }

  /**
   * Reads the trip from the bundle and shows the fragment for its state, passing the same bundle
   * to that fragment. A bundle without a trip returns early and leaves the screen as it was.
   */
  private void handleIntent(Intent intent) {
    Bundle bundle = intent.getBundleExtra("bundle");
    orderDetail = (Trip) bundle.getSerializable("schedule_detail_info");
    position = bundle.getInt("position", -1);
    if (orderDetail == null) {
      return;
    }
    // An exit prompt left open from the previous intent is closed before the screen changes.
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
    orderState = orderDetail.getState();
    // Any other state, including 3, shows an error toast and closes the screen.
    if (orderState == 1 || orderState == 2 || orderState == 4 || orderState == 5 || orderState == 13) {
      FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
      Fragment fragment;
      if (orderState == 1 || orderState == 2) {
        fragment = WaitingForReceivingFragment.newInstance(bundle);
        transaction.replace(R.id.content, fragment);
      } else if (orderState == 4) {
        fragment = SchedulingFragment.newInstance(bundle);
        transaction.replace(R.id.content, fragment);
      } else if (orderState == 5) {//等待支付
        payFragment = PayFragment.newInstance(bundle);
        transaction.replace(R.id.content, payFragment);
        if (payReceiver == null) {
          payReceiver = new WxPayReceiver();
          LocalBroadcastManager.getInstance(this).registerReceiver(payReceiver, new IntentFilter("we_pay_flag"));
        }
      } else if (orderState == 13) {
        fragment = SubscribeFragment.newInstance(bundle);
        transaction.replace(R.id.content, fragment);
      }
      // Allowing state loss lets the commit go through even after the instance state was saved,
      // which can happen when a new intent arrives.
      transaction.commitAllowingStateLoss();
      // States 1, 2 and 4 poll the driver, while 5 and 13 stop any timer left running by an
      // earlier intent.
      if (orderState < 5) {
        startPolling();
      } else {
        stopPolling();
      }
    } else {
      Toast.makeText(this, "订单状态异常，请刷新", Toast.LENGTH_LONG).show();
      finish();
    }
  }

  /**
   * Reports a payment with the coupon numbers used, sent as couponList objects only when the list
   * has entries.
   */
  public void submitPayment(List<String> couponNums) {
    //发送paySuccess支付成功接口
    Map<String, Object> params = new HashMap<>();
    params.put("token", token);
    params.put("orderNumber", orderDetail.getOrderNumber());
    if (couponNums != null && !couponNums.isEmpty()) {
      try {
        JSONArray array = new JSONArray();
        for (int i = 0; i < couponNums.size(); i++) {
          JSONObject object = new JSONObject();
          object.put("couponNumber", couponNums.get(i));
          array.put(object);
        }
        params.put("couponList", array);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    SoapClient client = new SoapClient();
    JSONObject inputData = client.buildInputData("paySuccess", "setdata", params);
    // The reply's code and desc are read but not acted on, and the steps below run right after the
    // request is sent rather than in this callback.
    client.callSoapJsonBroadcastOnError(inputData, new Action1<JSONObject>() {
      @Override public void call(JSONObject response) {
        try {
          int code = response.getInt("code");
          String desc = response.getString("desc");
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }, false);

    Intent intent = new Intent();
    intent.putExtra("position", position);
    // The caller's onActivityResult writes this state into the list row at position.
    intent.putExtra("state", 6);  //订单状态变为 : 待评论
    setResult(RESULT_OK, intent);

    AssessOrDetailActivity.start(this, orderDetail.getOrderNumber());  //跳转到评论页面
    finish();
  }

  /**
   * Does nothing if a timer already exists, so repeated state-1/2/4 intents keep a single poll
   * running.
   */
  private void startPolling() {
    if (pollTimer == null) {
      pollTimer = new Timer();
      // First query after 100 ms, then every 5000 ms. run executes on the Timer's own thread, and
      // every tick builds a fresh client.
      pollTimer.schedule(new TimerTask() {
        @Override public void run() {
          Map<String, Object> params = new HashMap<>();
          params.put("token", token);
          params.put("orderNumber", orderDetail.getOrderNumber());
          SoapClient soapClient = new SoapClient();
          JSONObject inputData = soapClient.buildInputData("queryDriverPosition", "getdata", params);
          soapClient.callSoapJsonBroadcastOnError(inputData, new Action1<JSONObject>() {
            @Override public void call(JSONObject response) {
              onPositionResult(response);
            }
          }, false);
        }
      }, 100, 5 * 1000);
    }
  }

  /**
   * A cancelled Timer cannot be scheduled again, so the field is cleared to let startPolling
   * create a new one.
   */
  private void stopPolling() {
    if (pollTimer != null) {
      pollTimer.cancel();
      pollTimer = null;
    }
  }

  /**
   * Builds a GeoFence from the first element of the data array; absent coordinates become NaN via
   * optDouble.
   */
  private void onPositionResult(JSONObject response) {
    try {
      int code = response.getInt("code");
      if (code == 0) {
        String data = response.getString("data");
        JSONArray array = new JSONArray(data);
        JSONObject item = array.getJSONObject(0);
        GeoFence currPoint = new GeoFence();
        currPoint.setLongitude(item.optDouble("long"));
        currPoint.setLatitude(item.optDouble("lat"));
        currPoint.setSpeed(item.optDouble("speed"));
        currPoint.setDirection(item.optInt("direction"));
        // Fixes that arrive while the activity is finishing are dropped instead of passed to the
        // listener.
        if (!isFinishing()) {  //显示司机坐标
          if (positionListener != null) {
            positionListener.onPosition(currPoint);
          }
        }
      } else {
        String desc = response.getString("desc");
        Log.i("ScheduleStateActivity", "checkResult: " + desc);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override public void onBackPressed() {
    // The prompt is built once and reused, and cannot be dismissed by a touch outside it or by
    // back; only its buttons close it.
    if (dialog == null) {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("提示");
      builder.setCancelable(false);
      builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          finish();
        }
      });
      builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });
      dialog = builder.create();
      dialog.setCanceledOnTouchOutside(false);
    }
    // The message is reset on every back press, so it follows the state set by the latest intent.
    if (orderState == 1 || orderState == 2) {
      dialog.setMessage("等待接驾中,确认退出当前页面?");
    } else if (orderState == 4) {
      dialog.setMessage("处于行程中,确认退出当前页面?");
    } else if (orderState == 5) {
      dialog.setMessage("您尚未支付,确认退出当前页面?");
    } else if (orderState == 13) {
      dialog.setMessage("确认退出当前页面?");
    } else {
      dialog.setMessage("很抱歉,订单状态异常,请联系客服人员进行反馈,敬请谅解.");
    }
    dialog.show();
  }

  /**
   * Unregisters the receiver, closes the dialog and cancels the timer so none of them outlives the
   * activity.
   */
  @Override protected void onDestroy() {
    if (payReceiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(payReceiver);
      payReceiver = null;
    }
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
      dialog = null;
    }
    stopPolling();
    super.onDestroy();
  }

  /**
   * Replaces the fragment and restarts or stops polling for the trip in the new intent.
   */
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleIntent(intent);
  }

  /**
   * Inner class so it can reach payFragment and showToast of this activity.
   */
  public class WxPayReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("we_pay_flag".equals(action)) {
        Counter counter = (Counter) intent.getSerializableExtra("wxpay_result");
        // Count 0 finishes the payment through the pay fragment, and -1 toasts the code with its
        // label; any other value is ignored.
        int code = counter.getCount();
        if (code == 0) {
          payFragment.finishWithCoupons();
        } else if (code == -1) {
          showToast("支付失败:" + code + "," + counter.getLabel());
        }
      }
    }
  }

  /**
   * Receives each polled driver position; it is registered through setPositionListener.
   */
  public interface PositionListener {
    void onPosition(GeoFence position);
  }

}
