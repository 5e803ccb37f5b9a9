package com.switfpass.pay.activity;

import android.app.Activity;
import android.widget.Toast;

import com.switfpass.pay.bean.RequestMsg;

/**
 * Stand-in for the SwiftPass payment SDK's entry (com.switfpass.pay.activity.PayPlugin), which is
 * not served and hands payments to WeChat. It takes no money: the payment stays unpaid and the
 * user is told so.
 */
public class PayPlugin {

    public static void unifiedAppPay(Activity activity, RequestMsg msg) {
        Toast.makeText(activity, "支付未完成", Toast.LENGTH_SHORT).show();
    }
}
