/*
 * Receives the WeChat SDK's reply to a payment request. onCreate builds an IWXAPI for the app id
 * held by PayFragment, lets it dispatch the launching intent into onReq or onResp, and then
 * finishes the screen. Only a pay-type response is passed on to ScheduleStateActivity, wrapped in
 * a Counter.
 */
package com.priratix.ganzhixingclient.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.priratix.ganzhixingclient.activity.ScheduleStateActivity;
import com.priratix.ganzhixingclient.fragment.PayFragment;
import com.priratix.ganzhixingclient.model.Counter;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * WeChat opens this entry with its answer to a payment; the answer (0 paid, -1 failed, -2
 * cancelled) goes on to the live order screen through ScheduleStateActivity.sendPayResult.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IWXAPI api = WXAPIFactory.createWXAPI(this, PayFragment.wxAppId);
        api.handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            Counter counter = new Counter();
            // The SDK's numeric error code becomes the count and its error text the label, so the
            // receiver can branch on the number.
            counter.setCount(resp.errCode);
            counter.setLabel(resp.errStr);
            ScheduleStateActivity.sendPayResult(this, counter);
        }
    }
}
