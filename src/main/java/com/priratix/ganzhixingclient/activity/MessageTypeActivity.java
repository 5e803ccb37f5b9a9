/*
 * Shows the coupon-message entry with a badge that counts unread messages. It loads the messages
 * for the saved phone number from MessageDao. updateCouponInfo turns that list into the badge
 * count and a summary line, and it also keeps the list so a tap can pass it to
 * MessageListActivity. When that screen returns a change, the messages are queried again and
 * RESULT_OK is passed on to this screen's own caller.
 */
package com.priratix.ganzhixingclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.db.MessageDao;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.model.Message2;

import q.rorbin.badgeview.QBadgeView;

import rx.functions.Action1;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageTypeActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout couponLayout;
    private TextView couponText;

    private String phone;

    /**
     * This is the list from the last query. onClick passes it to MessageListActivity, so it always
     * matches what the badge shows.
     */
    private List<Message2> messages = new ArrayList<>();

    private QBadgeView badge;

    private void updateCouponInfo(List<Message2> messages) {
        this.messages = messages;

        /**
         * 统计未读消息数
         */
        int unread = 0; //未读
        // Status 0 counts as unread. For example, statuses 0, 1 and 0 give a badge of 2.
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getStatus() == 0)
                unread++;
        }
        badge.setBadgeNumber(unread);

        /**
         * 取第一条优惠券消息
         */
        if (!messages.isEmpty()) {
            try {
                // Only the first message's JSON is read. optInt gives 0 when a key is missing, and
                // invalid JSON leaves the previous text in place.
                String content = messages.get(0).getContent();
                JSONObject object = new JSONObject(content);
                int couponNumber = object.optInt("couponNumber");
                int expiringNumber = object.optInt("expiringNumber");
                couponText.setText("您拥有" + couponNumber + "张优惠券,其中" + expiringNumber + "张将过期,点击查看!");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            /**
             * 无优惠券消息
             */
            couponText.setText("暂无消息,敬请期待!");
        }
    }

    private void initToolbar() {
        setSupportActionBar(findView(R.id.toolbar));

        ImageView preView = findView(R.id.iv_pre);
        preView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_message_type);

        initToolbar();

        couponLayout = findView(R.id.ll_coupon);
        couponText = findView(R.id.tv_coupon);

        /**
         * new出一个要隐藏或显示的控件
         */
        badge = new QBadgeView(this);
        /**
         * 设置位置并绑定到优惠券布局上
         */
        badge.setBadgeGravity(Gravity.END | Gravity.CENTER_VERTICAL)
                .bindTarget(couponLayout);
    }

    @Override
    protected void loadData() {
        // This removes the leading "0" that LoginActivity adds to the stored number, which gives
        // the key used for the query.
        phone = PrefsManager.getDefaultPrefs().getString("TelNumber", "").substring(1);

        //查找消息
        MessageDao.getInstance().queryMessages(phone, 0, new Action1<List<Message2>>() {
            @Override
            public void call(List<Message2> messages) {
                updateCouponInfo(messages);
            }
        });
    }

    @Override
    protected void bindListeners() {
        couponLayout.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 matches MessageListActivity.start. A returned type 0 means messages were
        // changed there.
        switch (requestCode) {
            case 2:
                if (resultCode == RESULT_OK) {
                    int type = data.getIntExtra("type", -1);
                    if (type == 0) {
                        //重新查找消息
                        MessageDao.getInstance().queryMessages(phone, 0, new Action1<List<Message2>>() {
                            @Override
                            public void call(List<Message2> messages) {
                                updateCouponInfo(messages);
                            }
                        });
                    }

                    //通知调用方消息有变化
                    setResult(RESULT_OK);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_coupon:
                MessageListActivity.start(this, 0, messages);
                break;
            default:
                break;
        }
    }
}
