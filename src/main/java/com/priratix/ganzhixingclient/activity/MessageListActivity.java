/*
 * Shows a list of stored messages that the caller passes in through the Intent. The user can
 * delete messages by swiping, clear them all through a confirmation dialog, or tap one to mark it
 * read. Each change first goes to MessageDao, and the in-memory list and the adapter are updated
 * only if the database callback reports success. After any change, the screen sets a result with
 * type 0, so the screen that opened it with request code 2 knows to reload its counts.
 */
package com.priratix.ganzhixingclient.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.adapter.MessageAdapter;
import com.priratix.ganzhixingclient.db.MessageDao;
import com.priratix.ganzhixingclient.model.Message2;
import com.priratix.ganzhixingclient.view.CustomSwipeView;

import rx.functions.Action1;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MessageListActivity extends BaseActivity implements View.OnClickListener {
    private CustomSwipeView listView;

    private TextView titleText;
    private TextView emptiedButton;
    private TextView emptyView;

    /**
     * This list is replaced in loadData by the one from the Intent. Its positions must stay in
     * step with the adapter's rows, so every removal is applied to both.
     */
    private List<Message2> messages = new ArrayList<>();
    private MessageAdapter adapter;

    private int type;

    /**
     * The list is passed as Serializable, so the given List must really be serializable, as an
     * ArrayList is. Request code 2 is the code MessageTypeActivity checks in onActivityResult.
     */
    public static void start(Activity activity, int type, List<Message2> messages) {
        Intent intent = new Intent(activity, MessageListActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("data", (Serializable) messages);
        activity.startActivityForResult(intent, 2);
    }

    /**
     * The result is kept until the screen closes, so calling this several times simply sets the
     * same result again. Type 0 tells the caller to query the coupon messages again.
     */
    private void returnResult(int type) {
        Intent intent = new Intent();
        intent.putExtra("type", type);
        setResult(RESULT_OK, intent);
    }

    private void showClearDialog() {
        // Nothing to clear, so no dialog is shown.
        if (messages == null || messages.isEmpty())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The Back key can cancel the dialog, but because of setCanceledOnTouchOutside(false)
        // below, a tap outside it cannot.
        builder.setCancelable(true);
        builder.setTitle("提示");
        builder.setMessage("清空将无法恢复,确认清空?");

        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getLoadingDialog().show();
                // Every message in the list is deleted in one call. If the callback reports false,
                // the list, the adapter and the result are left unchanged.
                MessageDao.getInstance().deleteMessages(messages, new Action1<Boolean>() {
                    @Override
                    public void call(Boolean success) {
                        getLoadingDialog().dismiss();
                        if (success) {
                            messages.clear();
                            adapter.clear();
                            emptyView.setVisibility(View.VISIBLE);
                            returnResult(0);
                        }
                    }
                });
            }
        });

        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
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

        titleText = findView(R.id.tv_title);
        emptiedButton = findView(R.id.tv_emptied);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_message_list);

        initToolbar();

        listView = findView(R.id.lv_message);

        emptyView = findView(R.id.tv_empty);

    }


    @Override
    protected void loadData() {
        // Without the extra, type is -1. Only type 0 changes the title here and makes row taps do
        // anything.
        type = getIntent().getIntExtra("type", -1);
        if (type == 0)
            titleText.setText("优惠券提醒");

        // This is an unchecked cast of whatever the caller put under "data" in start.
        messages = (List<Message2>) getIntent().getSerializableExtra("data");
        adapter = new MessageAdapter(this, messages);

        if (messages.isEmpty())
            emptyView.setVisibility(View.VISIBLE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(adapter);

        listView.setRemoveListener(new CustomSwipeView.OnRemoveListener() {
            @Override
            public void onRemove(CustomSwipeView.SwipeItemHolder holder, final int position) {
                // The position is captured when the swipe happens, and after a successful delete
                // the same index is removed from both the list and the adapter.
                MessageDao.getInstance().deleteMessage(messages.get(position).getId(), new Action1<Boolean>() {
                    @Override
                    public void call(Boolean success) {
                        if (success) {
                            messages.remove(position);
                            adapter.removeItem(position);
                            if (messages.isEmpty())
                                emptyView.setVisibility(View.VISIBLE);
                            returnResult(0);
                        }
                    }
                });
            }
        });

        adapter.setItemClickListener(new MessageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // The coupon screen opens right away, while the read status (1) is saved in the
                // background. If that save fails, the row stays unread and no result is set.
                if (type == 0) {
                    openActivity(CouponListActivity.class);

                    final Message2 message = messages.get(position);
                    message.setStatus(1);
                    MessageDao.getInstance().updateMessage(message, new Action1<Boolean>() {
                        @Override
                        public void call(Boolean success) {
                            if (success) {
                                // The same object was already changed by setStatus, so this mainly
                                // tells the adapter to redraw the row.
                                messages.set(position, message);
                                adapter.updateItem(position);
                                returnResult(0);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void bindListeners() {
        emptiedButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_emptied:
                showClearDialog();
                break;
            default:
                break;
        }
    }
}
