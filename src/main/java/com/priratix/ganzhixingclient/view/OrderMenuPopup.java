/*
 * Builds and runs a drop-down order menu over a BaseActivity. Callers set the order number, list
 * position and show flags, then call build(), which turns the flags into coded MenuItem2 entries
 * and sizes a ListView popup; showAsDropDown must come after build() because it uses the offset
 * computed there. A tap dispatches on the item's code to the complaint screen, the service dialer,
 * or the cancel and track flows. Those two flows show the activity's loading dialog, call
 * SoapClient, and hide the dialog in their result handlers, and a successful cancel finishes the
 * host activity with a result.
 */
package com.priratix.ganzhixingclient.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.activity.BaseActivity;
import com.priratix.ganzhixingclient.activity.ComplainActivity;
import com.priratix.ganzhixingclient.activity.ScheduleTrackActivity;
import com.priratix.ganzhixingclient.adapter.MenuAdapter;
import com.priratix.ganzhixingclient.adapter.model.MenuItem2;
import com.priratix.ganzhixingclient.geo.DensityUtil;
import com.priratix.ganzhixingclient.geo.ListViewUtils;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.SoapClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rx.functions.Action1;

public class OrderMenuPopup extends PopupWindow implements AdapterView.OnItemClickListener {

    /**
     * Target of the cancel, track and complain actions; when null or empty, the cancel dialog and
     * complaint screen are not opened.
     */
    private String orderNumber;

    /**
     * Row of this order in the caller's list, returned in the cancel result intent; stays -1
     * unless setPosition is called.
     */
    private int position = -1;

    private List<MenuItem2> menuItems = new ArrayList<>();
    private int offsetX;
    /**
     * Read only by buildMenuItems, so changing a flag after build() does not alter the menu. Only
     * the cancel and track flags have setters.
     */
    private boolean showShare = false;
    private boolean showComplain = true;
    private boolean showCustomService = true;
    private boolean showCancel = false;
    private boolean showTrack = false;
    private boolean showEmergency = false;
    private BaseActivity activity;
    private String token;
    /**
     * Kept across dialog openings, so the reason list preselects the last choice; it indexes
     * reasons.
     */
    private int selectedReason = 0;
    private String[] reasons;


    /**
     * Runs as the SoapClient callback. The loading dialog is hidden first so it closes on both
     * outcomes. Code 0 means success: the activity gets RESULT_OK with the position and state 7
     * and then finishes; any other code shows the server's desc text. A missing key or other
     * exception is only printed.
     */
    private void handleCancelResult(JSONObject response) {
        activity.getLoadingDialog().dismiss();
        try {
            int code = response.getInt("code");
            if (code == 0) {
                activity.showToast("\u53d6\u6d88\u8ba2\u5355\u6210\u529f");
                Intent data = new Intent();
                data.putExtra("position", position);
                data.putExtra("state", 7);
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            } else {
                activity.showToast(response.getString("desc"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showCancelDialog() {
        // Reloaded on every opening so reasons and selectedReason index the same array.
        reasons = activity.getResources().getStringArray(R.array.cancel_schedule_reason);
        if (orderNumber != null && orderNumber.length() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("\u9009\u62e9\u64a4\u9500\u8ba2\u5355\u539f\u56e0");
            builder.setSingleChoiceItems(reasons, selectedReason, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    selectedReason = which;
                }
            });
            builder.setPositiveButton("\u786e\u8ba4", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The confirm button reads the field, not which, because which here identifies
                    // the button; the radio choice was stored by the listener above.
                    cancelOrder(reasons[selectedReason]);
                }
            });
            builder.setNegativeButton("\u53d6\u6d88", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Sends the order number, token, userType 0 and the chosen reason text; the reply goes to
     * handleCancelResult.
     */
    private void cancelOrder(String reason) {
        activity.getLoadingDialog().show();
        Map<String, Object> requestData = new HashMap<String, Object>();
        requestData.put("token", token);
        requestData.put("orderNumber", orderNumber);
        requestData.put("userType", 0);
        requestData.put("reason", reason);
        SoapClient soapClient = new SoapClient();
        // The "setdata" argument differs from queryTrack's "getdata"; both pass through
        // buildInputData with the operation name and request map.
        soapClient.callSoapJson(soapClient.buildInputData("cancelOrder", "setdata", requestData), new Action1<JSONObject>() {
            @Override
            public void call(JSONObject data) {
                handleCancelResult(data);
            }
        });
    }

    /**
     * On code 0 the response's data string is handed unchanged to ScheduleTrackActivity; otherwise
     * desc is shown.
     */
    private void handleTrackResult(JSONObject response) {
        activity.getLoadingDialog().dismiss();
        try {
            int code = response.getInt("code");
            if (code == 0) {
                String data = response.getString("data");
                ScheduleTrackActivity.start(activity, data);
            } else {
                activity.showToast(response.getString("desc"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void openComplain() {
        if (orderNumber != null && orderNumber.length() > 0) {
            Intent intent = new Intent(activity, ComplainActivity.class);
            intent.putExtra("num", orderNumber);
            activity.startActivity(intent);
        }

    }

    private void emergencyHelp() {
    }

    /**
     * Appends in fixed order; each item's code, not its list position, selects the action in
     * onItemClick. Items are appended without clearing the list, so each call to build() adds
     * another set.
     */
    private void buildMenuItems() {
        if (showShare) {
            MenuItem2 shareItem = new MenuItem2();
            shareItem.setCode(0);
            shareItem.setIconRes(R.mipmap.menu_share);
            shareItem.setTextRes(R.string.share_the_schedule);
            this.menuItems.add(shareItem);
        }

        if (this.showComplain) {
            MenuItem2 complainItem = new MenuItem2();
            complainItem.setCode(1);
            complainItem.setIconRes(R.mipmap.menu_complain);
            complainItem.setTextRes(R.string.complain);
            this.menuItems.add(complainItem);
        }

        if (this.showCustomService) {
            MenuItem2 customServiceItem = new MenuItem2();
            customServiceItem.setCode(2);
            customServiceItem.setIconRes(R.mipmap.menu_custom_service);
            customServiceItem.setTextRes(R.string.custom_service);
            this.menuItems.add(customServiceItem);
        }

        if (this.showCancel) {
            MenuItem2 cancelItem = new MenuItem2();
            cancelItem.setCode(3);
            cancelItem.setIconRes(R.mipmap.menu_cancel);
            cancelItem.setTextRes(R.string.cancel_the_schedule);
            this.menuItems.add(cancelItem);
        }
        if (this.showTrack) {
            MenuItem2 trackItem = new MenuItem2();
            trackItem.setCode(4);
            trackItem.setIconRes(R.mipmap.menu_track);
            trackItem.setTextRes(R.string.schedule_track);
            this.menuItems.add(trackItem);
        }
        if (this.showEmergency) {
            MenuItem2 emergencyItem = new MenuItem2();
            emergencyItem.setCode(5);
            emergencyItem.setIconRes(R.mipmap.menu_emergency);
            emergencyItem.setTextRes(R.string.urgent_help);
            this.menuItems.add(emergencyItem);
        }

    }

    /**
     * Height comes from ListViewUtils over the filled list, so the adapter must be set first.
     * Focusable plus outside-touchable with a background drawable lets a tap outside close the
     * popup.
     */
    private void buildPopupView() {
        ListView listView = new ListView(this.activity);
        listView.setBackgroundResource(R.drawable.shape_common_bg_normal);
        listView.setAdapter(new MenuAdapter(this.activity, this.menuItems, R.layout.item_menu));
        listView.setOnItemClickListener(this);
        this.setContentView(listView);
        this.setWidth(DensityUtil.dp2px(activity, 140.0F));
        this.setHeight(ListViewUtils.getTotalHeight(listView));
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        // Half the display width minus half the popup width: a 1080-px display and a 420-px popup
        // give 540 - 210 = 330.
        this.offsetX = wm.getDefaultDisplay().getWidth() / 2 - this.getWidth() / 2;
    }

    private void queryTrack() {
        activity.getLoadingDialog().show();
        Map<String, Object> requestData = new HashMap<String, Object>();
        requestData.put("token", token);
        requestData.put("orderNumber", orderNumber);
        SoapClient soapClient = new SoapClient();
        soapClient.callSoapJson(soapClient.buildInputData("queryTrack", "getdata", requestData), new Action1<JSONObject>() {
            @Override
            public void call(JSONObject data) {
                handleTrackResult(data);
            }
        });
    }

    private void dialCustomService() {
        String number = activity.getResources().getString(R.string.custom_service_phone_number);
        // ACTION_DIAL opens the dialer with the number filled in; the user still places the call.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        activity.startActivity(intent);
    }

    private void shareSchedule() {
    }

    /**
     * The context must be a BaseActivity or the cast throws ClassCastException. The token is read
     * once here and is the default when none is stored.
     */
    public OrderMenuPopup(Context context) {
        this.activity = (BaseActivity) context;
        this.token = PrefsManager.getDefaultPrefs().getString("token", "");
    }

    public OrderMenuPopup build() {
        this.buildMenuItems();
        this.buildPopupView();
        return this;
    }

    public OrderMenuPopup setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
        return this;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    public OrderMenuPopup setShowTrack(boolean showTrack) {
        this.showTrack = showTrack;
        return this;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position parameter shadows the field and indexes menuItems, whose codes stay fixed
        // when flags hide items: with share hidden, position 0 holds code 1 (complain).
        switch (menuItems.get(position).getCode()) {
            case 0:
                shareSchedule();
                break;
            case 1:
                openComplain();
                break;
            case 2:
                dialCustomService();
                break;
            case 3:
                showCancelDialog();
                break;
            case 4:
                queryTrack();
                break;
            case 5:
                emergencyHelp();
                break;
        }
        // The popup closes after every tap, including codes with no matching case.
        dismiss();
    }

    @Override
    public void showAsDropDown(View anchor) {
        // Uses offsetX from buildPopupView; before build() it is 0.
        this.showAsDropDown(anchor, offsetX, 0);
    }


}
