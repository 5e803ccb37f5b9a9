/*
 * Shows a waiting screen while an order is dispatched to drivers. A spinning image and a
 * chronometer start at creation, and the order is queried with the string passed to start. Once
 * the reply gives an order number, the cancel button and a 15-minute timeout are enabled. Progress
 * arrives as local broadcasts from broadcastDispatch: each one carrying this order's number either
 * raises the spoken and displayed driver count or, with -1, closes the screen. Cancelling goes
 * through a reason dialog and a cancelOrder request, with the cancel button unclickable while a
 * request is in flight.
 */
package com.priratix.ganzhixingclient.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.SoapClient;
import com.priratix.ganzhixingclient.geo.TtsHelper;

import rx.functions.Action1;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallingCarActivity extends BaseActivity implements View.OnClickListener {
    /**
     * The simple class name doubles as the local broadcast action, shared by broadcastDispatch and
     * the receiver's filter in bindListeners, so both sides must keep using this constant.
     */
    public static final String ACTION = CallingCarActivity.class.getSimpleName();
    private TextView titleText;
    private ImageView rotateImage;
    private TextView descText;
    private Chronometer timer;
    private TextView notifyText;
    private LinearLayout cancelLayout;
    private Button cancelButton;
    private String defaultDesc;
    private String notifyBaseText;
    private String token;
    private String orderNumber;

    /**
     * Ignores broadcasts for other orders by comparing the order_number extra with the number set
     * by onOrderResponse. A missing num extra reads as -1, so a matching broadcast without a count
     * also closes the screen.
     */
    private BroadcastReceiver orderReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent!=null&& ACTION.equals(intent.getAction())){
                String orderNumber=intent.getStringExtra("order_number");
                int num=intent.getIntExtra("num",-1);
                if (TextUtils.equals(orderNumber,CallingCarActivity.this.orderNumber)){
                   // a count of -1 closes this screen
                   if (num==-1){
                       finish();
                   }else{
                       updateDispatchCount(num);
                   }
                }
            }
        }
    };

    /**
     * Highest driver count seen so far; it only grows, because updateDispatchCount drops counts
     * that are not larger.
     */
    private int dispatchCount=0;

    /**
     * The order string is kept as an extra and later handed unchanged to the SOAP client by
     * queryOrder, so it must already be a complete request.
     */
    public static void start(Context context,String orderStr){
        Intent intent=new Intent(context,CallingCarActivity.class);
        intent.putExtra("order_str",orderStr);
        context.startActivity(intent);
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process see it; pass -1 as num
     * to close an open calling screen for that order.
     */
    public static void broadcastDispatch(Context context, String orderNumber,int num){
        Intent intent=new Intent(ACTION);
        intent.putExtra("order_number",orderNumber);
        intent.putExtra("num",num);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private String orderStr;

    /**
     * Only the first element of "data" is read. A reply that can't be read, such as an empty
     * array, ends in the query's failure dialog, which closes the screen.
     */
    private void onOrderResponse(JSONObject json){
        try {
            int code=json.getInt("code");
            if (code==0){
                String data=json.getString("data");
                JSONArray array=new JSONArray(data);
                JSONObject item=array.getJSONObject(0);
                // optString yields an empty string when orderNumber is absent, and that matches no
                // broadcast carrying a real number.
                orderNumber=item.optString("orderNumber");
                // Only a successful query enables cancelling and starts the 15-minute timeout.
                showCallingState();
            }else{
                // On an error code a non-cancelable dialog offers to retry the same query or close
                // the screen, so neither back nor an outside tap dismisses it.
                AlertDialog.Builder builder=new AlertDialog.Builder(this);
                builder.setTitle("提示");
                builder.setMessage(json.getString("desc"));
                builder.setCancelable(false);
                builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        queryOrder();
                    }
                });
                builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                AlertDialog dialog=builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Request code 0 routes to the network-failure dialog, and passing null keeps its
            // default message.
            handleRequestError(null, 0);
        }
    }

    private void onCancelResponse(JSONObject json){
        // Re-enabled first so the user can try again whatever the reply; on failure the
        // description set by cancelOrder is reset to the text saved in showCallingState.
        cancelButton.setClickable(true);
        try {
            int code=json.getInt("code");
            if (code==0){
                showToast("取消订单成功");
                finish();
            }else{
                showToast(json.getString("desc"));
                descText.setText(defaultDesc);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_calling_car);
        titleText= findView(R.id.tv_title);
        rotateImage= findView(R.id.iv_rotate);
        descText= findView(R.id.tv_desc);
        timer= findView(R.id.timer);
        notifyText= findView(R.id.tv_notify);
        cancelLayout= findView(R.id.ll_cancel);
        cancelButton= findView(R.id.btn_cancel);
        // The layout's initial notify text is kept as a prefix and the count is appended to it, so
        // at start the view shows that prefix followed by 0.
        notifyBaseText=notifyText.getText().toString();
        notifyText.setText(notifyBaseText+dispatchCount);
        Animation animation= AnimationUtils.loadAnimation(this, R.anim.rotate);
        animation.setInterpolator(new LinearInterpolator());
        rotateImage.startAnimation(animation);
        // Setting the base to the current elapsed time makes the chronometer count up from zero
        // when the screen opens.
        timer.setBase(SystemClock.elapsedRealtime());
        timer.start();
        // The cancel row stays hidden and unclickable until showCallingState runs after a
        // successful order query; onBackPressed checks this clickable flag too.
        cancelLayout.setVisibility(View.GONE);
        cancelButton.setClickable(false);
    }

    private void updateDispatchCount(int num){
       // Counts arriving out of order are dropped: after 5, a broadcast of 3 changes nothing,
       // while 7 updates the field, speaks and redraws.
       if (num>dispatchCount){
           this.dispatchCount=num;
           if (!isFinishing()) {
               PrefsManager prefsManager=PrefsManager.getDefaultPrefs();
               // Speech is on unless the tts preference has been set to false.
               if (prefsManager.getBoolean("tts", true)){
                   String tts="通知了"+dispatchCount+"位司机";
                   TtsHelper.getInstance().speak(tts);
               }
               notifyText.setText(notifyBaseText + dispatchCount);
           }
       }
    }

    @Override
    public void handleRequestError(String message, int requestCode) {
        // Only request code 0, the order query, gets a dialog; other codes are ignored here. Its
        // button closes the screen, since without the order there is nothing to show.
        if (requestCode==0){
            AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("网络请求失败，请检查您的网络是否畅通");
            builder.setCancelable(false);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                   dialog.dismiss();
                   finish();
                }
            });
            AlertDialog dialog=builder.create();
            dialog.setCanceledOnTouchOutside(false);
            // A non-empty message replaces the default text; null or empty keeps it.
            if (message!=null&&message.length()>0)
                dialog.setMessage(message);
            dialog.show();
        }
    }

    @Override
    public void handleError(String error) {
        super.handleError(error);
        // Undoes what cancelOrder set, so a failed cancel request leaves the screen usable again.
        descText.setText(defaultDesc);
        cancelButton.setClickable(true);
    }

    private void cancelOrder(String reason){
        // The button is made unclickable for the request's duration, which also stops
        // onBackPressed from starting a second cancel.
        descText.setText("正在撤销订单...");
        cancelButton.setClickable(false);
        final Map<String,Object> params=new HashMap<>();
        params.put("token",token);
        params.put("orderNumber",orderNumber);
        params.put("userType",0);
        params.put("reason",reason);
        SoapClient soapClient=new SoapClient();
        JSONObject inputData=soapClient.buildInputData("cancelOrder","setdata",params);
        soapClient.callSoapJson(inputData, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject json) {
                onCancelResponse(json);
            }
        });
    }

    private void queryOrder(){
        SoapClient client=new SoapClient();
        Action1<JSONObject> listener=new Action1<JSONObject>() {
            @Override
            public void call(JSONObject json) {
                onOrderResponse(json);
            }
        };
        // Request code 0 ties failures of this call to handleRequestError's dialog.
        client.callSoapJsonWithRequestCode(orderStr,listener,0);
    }

    private String[] cancelReasons;

    @Override
    protected void loadData() {
        PrefsManager prefsManager=PrefsManager.getDefaultPrefs();
        token=prefsManager.getString("token","");
        // Must be loaded before the reason dialog is built, because the dialog takes its item list
        // from this array.
        cancelReasons=getResources().getStringArray(R.array.cancel_schedule_reason);
        orderStr=getIntent().getStringExtra("order_str");
        queryOrder();
    }

    @Override
    protected void bindListeners() {
        LocalBroadcastManager.getInstance(this).registerReceiver(orderReceiver,
                new IntentFilter(ACTION));
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly: it opens the cancel reason dialog when cancelling
        // is allowed and is ignored otherwise.
        if (cancelButton.isClickable())
            cancelButton.performClick();
    }

    private AlertDialog noCarDialog;
    private Timer timeoutTimer;

    private void showNoCarDialog(){
        // Built and shown at most once per screen, since noCarDialog is never reset. Whichever way
        // the dialog goes away, by the confirm button or by back through the cancel listener, its
        // dismiss listener finishes the activity.
        if (noCarDialog==null) {
            PrefsManager prefs=PrefsManager.getDefaultPrefs();
            if (prefs.getBoolean("tts", true)){
                TtsHelper.getInstance().speak("很抱歉,周围没有合适车辆,本次派单结束.");
            }
            final AlertDialog.Builder builder=new AlertDialog.Builder(this);
            builder.setCancelable(true);
            builder.setTitle("提示");
            builder.setMessage("很抱歉,周围没有合适车辆,本次派单结束.");
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            noCarDialog=builder.create();
            noCarDialog.setCanceledOnTouchOutside(false);
            noCarDialog.show();
        }
    }

    // shows the no-car dialog once 15 minutes have passed
    private void startTimeout(){
        // The null check keeps a single pending timer when this is called more than once.
        if (timeoutTimer==null) {
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // A TimerTask runs on the Timer's background thread, so the dialog is posted
                    // to the UI thread and skipped if the activity is already finishing.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing())
                            showNoCarDialog();
                        }
                    });
                }
            }, 900000);
        }
    }

    private void stopTimeout(){
        if (timeoutTimer!=null){
            // Cancelling the Timer drops the pending task, so no no-car dialog appears after the
            // screen is gone.
            timeoutTimer.cancel();
            timeoutTimer=null;
        }
    }

    private void showCancelReasonDialog(){
        // The dialog is created once and reused, so the reason picked last time stays checked;
        // selectedReason changes only through the item listener.
        if (cancelReasonDialog==null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("选择撤销订单原因");
            builder.setSingleChoiceItems(cancelReasons, selectedReason, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selectedReason = which;
                }
            });
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Confirming without touching the list sends the reason at selectedReason's
                    // initial index 0.
                    cancelOrder(cancelReasons[selectedReason]);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            cancelReasonDialog = builder.create();
        }
        cancelReasonDialog.show();
    }

    private void showCallingState(){
        titleText.setText(R.string.calling_car);
        descText.setText(R.string.calling_car_tips);
        cancelLayout.setVisibility(View.VISIBLE);
        cancelButton.setClickable(true);
        cancelButton.setOnClickListener(this);
        // Captured after the tips text is set, so this is what cancel failures restore in
        // descText.
        defaultDesc=descText.getText().toString();
        startTimeout();
    }

    private AlertDialog cancelReasonDialog;
    private int selectedReason=0;

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_cancel:
                showCancelReasonDialog();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // An open dialog is dismissed before the window goes away, and the receiver registered in
        // bindListeners is removed and the timeout cancelled, so neither can act on a destroyed
        // screen.
        if (cancelReasonDialog!=null &&cancelReasonDialog.isShowing())
            cancelReasonDialog.dismiss();
        if (rotateImage!=null)
            rotateImage.clearAnimation();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(orderReceiver);
        stopTimeout();
        super.onDestroy();
    }
}
