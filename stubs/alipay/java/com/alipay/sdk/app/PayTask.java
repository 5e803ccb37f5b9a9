package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Alipay's payment SDK (com.alipay.sdk.app.PayTask), which is not served and needs
 * Alipay's app and servers. It takes no money: every payment answers unpaid (resultStatus "6001")
 * unless a test has called setNextResult first.
 */
public class PayTask {

    private static String nextStatus;

    public PayTask(Activity activity) {
    }

    /** For tests only: the status ("9000" paid, "4000" failed, ...) that the next payV2 answers. */
    public static synchronized void setNextResult(String status) {
        nextStatus = status;
    }

    /** Answers the map Alipay's payV2 returns: resultStatus, result and memo. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        String status;
        synchronized (PayTask.class) {
            status = nextStatus;
            nextStatus = null;
        }
        Map<String, String> result = new HashMap<>();
        if (status == null) {
            result.put("resultStatus", "6001");
            result.put("result", "");
            result.put("memo", "支付未完成");
        } else {
            result.put("resultStatus", status);
            result.put("result", "");
            result.put("memo", "");
        }
        return result;
    }
}
