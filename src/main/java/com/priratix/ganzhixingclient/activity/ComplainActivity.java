/*
 * Lets a user choose one complaint reason from two expandable groups and submit it against an
 * order. loadData builds complainGroups from two string-array resources, the MultiChoiceAdapter
 * draws that list, and onChildClick changes the checked flags on its ChildItem objects.
 * submitComplaint reads those same flags to find the chosen reason and sends it with the saved
 * token and the "num" intent extra. The reply reaches handleComplainResult, which closes the
 * loading dialog that submitComplaint opened.
 */
package com.priratix.ganzhixingclient.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.adapter.MultiChoiceAdapter;
import com.priratix.ganzhixingclient.adapter.model.ChildItem;
import com.priratix.ganzhixingclient.adapter.model.ExpandableGroup;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.SoapClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import rx.functions.Action1;

public class ComplainActivity extends BaseActivity implements View.OnClickListener, ExpandableListView.OnChildClickListener {

    /**
     * The adapter, the click handler and the submit code all share this list, and each reason's
     * checked state is held on its ChildItem rather than in the views.
     */
    private List<ExpandableGroup> complainGroups = new ArrayList<>();
    private MultiChoiceAdapter adapter;
    private String token;
    private String servicePhone;
    private String orderNumber;

    private LinearLayout telLayout;
    private ExpandableListView complainList;
    private Button submitButton;

    /**
     * Code 0 closes the page. Any other code keeps the page open and shows the server's desc, so
     * the user can send again. A reply missing either key is only logged, and by then the dialog
     * is already closed.
     */
    private void handleComplainResult(JSONObject jsonObject){
        getLoadingDialog().dismiss();
        try
        {
            if (jsonObject.getInt("code")==0){
                showToast("匿名投诉成功");
                finish();
            }else {
                showToast(jsonObject.getString("desc"));
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // The first entry is the group title, the rest are its selectable reasons
    private void addComplainGroup(String[] titles) {
        // An array such as {"A", "x", "y"} gives group A with the unchecked reasons x and y. A
        // one-entry array gives a group with no reasons, and an empty array fails at titles[0].
        List<ChildItem> childItems = new ArrayList<>();
        ExpandableGroup group = new ExpandableGroup();
        group.setTitle(titles[0]);
        for (int i=1, length=titles.length; i<length; i++) {
            ChildItem item = new ChildItem();
            item.setChecked(false);
            item.setTitle(titles[i]);
            childItems.add(item);
        }
        group.setChildren(childItems);
        complainGroups.add(group);
    }

    private void callCustomerService(){
        // ACTION_DIAL only opens the dialer with the number filled in, and the user still places
        // the call.
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + servicePhone));
        startActivity(callIntent);
    }

    private void initToolbar() {
        Toolbar toolbar = findView(R.id.toolbar);
        setSupportActionBar(toolbar);
        ImageView preView = findView(R.id.iv_pre);
        preView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * This sends the title of the group and of the checked reason. The break ends only the inner
     * loop, so if several items were checked, the last group's item would win, but onChildClick
     * keeps at most one. With nothing checked, the request carries no title or content.
     */
    private void submitComplaint(){
        getLoadingDialog().show();

        Map<String, Object> pairs = new HashMap<>();
        Iterator<ExpandableGroup> groupIterator = complainGroups.iterator();
        while(groupIterator.hasNext()){
            ExpandableGroup group = groupIterator.next();
            List<ChildItem> childItems = group.getChildren();
            Iterator<ChildItem> childIterator = childItems.iterator();
            while(childIterator.hasNext()){
                ChildItem item = childIterator.next();
                if (item.isChecked()){
                    pairs.put("title", group.getTitle());
                    pairs.put("content", item.getTitle());
                    break;
                }
            }
        }

        pairs.put("token", token);
        pairs.put("orderNumber", orderNumber);

        SoapClient client = new SoapClient();
        JSONObject input = client.buildInputData("complaint", "setdata", pairs);
        client.callSoapJson(input, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject jsonObject) {
                handleComplainResult(jsonObject);
            }
        });
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_complain);

        initToolbar();

        // loadData and bindListeners use these views, so they depend on initContent having run
        // first.
        telLayout = findView(R.id.ll_tel);
        complainList = findView(R.id.el_complain);
        submitButton = findView(R.id.btn_complain);
        submitButton.setBackgroundResource(R.drawable.shape_common_btn_gray);
    }

    @Override
    protected void loadData() {
        submitButton.setClickable(false);

        servicePhone = getResources().getString(R.string.custom_service_phone_number);

        String[] fareTitles = getResources().getStringArray(R.array.complain_fare);
        String[] driverTitles = getResources().getStringArray(R.array.complain_driver);

        // The order of these calls sets the groupPosition values that onChildClick uses to index
        // complainGroups.
        addComplainGroup(fareTitles);
        addComplainGroup(driverTitles);

        token = PrefsManager.getDefaultPrefs().getString("token", "");
        orderNumber = getIntent().getStringExtra("num");

        // The adapter is given this same list, so toggling a ChildItem and invalidating the
        // adapter redraws the change without rebuilding any data.
        adapter = new MultiChoiceAdapter(this, complainGroups);
        complainList.setAdapter(adapter);
    }

    @Override
    protected void bindListeners() {
        telLayout.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        complainList.setOnChildClickListener(this);
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        ExpandableGroup group = complainGroups.get(groupPosition);
        List<ChildItem> childItems = group.getChildren();
        final ChildItem childItem = childItems.get(childPosition);
        childItem.toggleChecked();
        adapter.notifyDataSetInvalidated();

        // Only one reason may stay checked across all groups
        if (childItem.isChecked()){
            Iterator<ExpandableGroup> groupIterator = complainGroups.iterator();
            while(groupIterator.hasNext()){
                ExpandableGroup g = groupIterator.next();
                List<ChildItem> items = g.getChildren();
                Iterator<ChildItem> childIterator = items.iterator();
                while(childIterator.hasNext()){
                    ChildItem ci = childIterator.next();
                    // Items are matched by title, not by identity. Any item in any group with the
                    // clicked item's title is skipped and keeps its state, and every other checked
                    // item is cleared. Example: with "x" checked, clicking "y" checks y and
                    // unchecks x.
                    if (ci.getTitle().equals(childItem.getTitle())){
                        continue;
                    }
                    if (ci.isChecked()){
                        ci.setChecked(false);
                    }
                }
            }
        }

        // Clicking the checked reason again unchecks it and leaves nothing chosen, so submit turns
        // grey and unclickable. A newly checked reason makes submit clickable with the normal
        // style.
        if (childItem.isChecked()) {
            submitButton.setClickable(true);
            submitButton.setBackgroundResource(R.drawable.selector_common_btn);
        } else {
            submitButton.setClickable(false);
            submitButton.setBackgroundResource(R.drawable.shape_common_btn_gray);
        }
        // This second invalidation redraws the items that the loop above unchecked.
        adapter.notifyDataSetInvalidated();

        return true;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.ll_tel:
                callCustomerService();
                break;
            case R.id.btn_complain:
                submitComplaint();
                break;
            default:
                break;
        }
    }
}
