/*
 * Lets the user view and set two saved addresses, home and company. loadData fetches the list with
 * an addressQuery request; parseAddresses turns each item into a UserBrief and picks the home and
 * company entries by label, and refreshLabels writes their details into the two fields. Tapping a
 * field opens PoiActivity with request code 2 or 3. The chosen UserBrief comes back in
 * onActivityResult, gets label 0 or 1 and is sent with editAddress, and only a success reply
 * stores it and refreshes the fields.
 */
package com.priratix.ganzhixingclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.SoapClient;
import com.priratix.ganzhixingclient.model.UserBrief;

import rx.functions.Action1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonAddressActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backImage;
    private TextView homeLabel;
    private TextView companyLabel;
    private EditText homeEdit;
    private EditText companyEdit;
    private UserBrief homeAddress;
    private UserBrief companyAddress;
    private String token;

    /**
     * Filled only by parseAddresses and never cleared, so a second parse would append to the
     * earlier entries.
     */
    private List<UserBrief> addresses=new ArrayList<>();

    // label 0 is the home address, label 1 the company address
    private void storeAddress(UserBrief addr){
        int id=addr.getId();
        if (id==0)
            homeAddress=addr;
        if (id==1)
            companyAddress=addr;
        // Labels other than 0 and 1 change neither field, yet the fields are still refreshed.
        refreshLabels();
    }

    private void onListResponse(JSONObject json){
        // Dismissed before parsing, so the loading dialog closes for every reply, including one
        // that throws.
        getLoadingDialog().dismiss();
        try {
            int code=json.getInt("code");
            if (code==0){
                String data=json.getString("data");
                parseAddresses(data);
            }else{
                showToast(json.getString("desc"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * addr is the object that was sent, so the stored address changes only after the server
     * accepts it.
     */
    private void onSaveResponse(JSONObject json,UserBrief addr){
        getLoadingDialog().dismiss();
        try {
            int code=json.getInt("code");
            if (code==0){
                showToast("修改成功");
                storeAddress(addr);
            }else{
                showToast(json.getString("desc"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveAddress(final UserBrief addr){
        getLoadingDialog().show();
        Map<String,Object> params=new HashMap<>();
        params.put("token",token);
        params.put("label",addr.getId());
        // The coordinate keys are paired with the getters the same way parseAddresses pairs them
        // with the setters, so a saved address reads back into the same fields; change both places
        // together.
        params.put("long",addr.getLatitude());
        params.put("lat",addr.getLongitude());
        // A null province, city or county is sent as an empty string.
        params.put("province",addr.getProvince()==null?"":addr.getProvince());
        params.put("city",addr.getCity()==null?"":addr.getCity());
        params.put("county",addr.getCounty()!=null?addr.getCounty():"");
        params.put("details",addr.getDetails());
        SoapClient client=new SoapClient();
        JSONObject inputData=client.buildInputData("editAddress","setdata",params);
        client.callSoapJson(inputData, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject json) {
                onSaveResponse(json,addr);
            }
        });
    }

    /**
     * The request code is also passed as request_type, so PoiActivity sees the same 2 or 3 that
     * onActivityResult later checks.
     */
    private void startPoiSearch(int requestCode){
        Intent intent=new Intent(this,PoiActivity.class);
        intent.putExtra("request_type",requestCode);
        startActivityForResult(intent,requestCode);
    }

    private void parseAddresses(String data){
        try {
            JSONArray array=new JSONArray(data);
            for (int i=0;i<array.length();i++){
                JSONObject item=array.getJSONObject(i);
                UserBrief userBrief=new UserBrief();
                userBrief.setId(item.optInt("label"));
                userBrief.setLongitude(item.optDouble("lat"));
                userBrief.setLatitude(item.optDouble("long"));
                userBrief.setDetails(item.optString("details"));
                userBrief.setCity(item.optString("city"));
                userBrief.setProvince(item.optString("province"));
                userBrief.setCounty(item.optString("county"));
                addresses.add(userBrief);
            }
            if (!addresses.isEmpty()){
                for (int i=0;i<addresses.size();i++){
                    UserBrief addr=addresses.get(i);
                    // If several items share a label, the last one wins.
                    if (addr.getId()==0) homeAddress=addr;
                    if (addr.getId()==1) companyAddress=addr;
                }
            }
            refreshLabels();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initToolbar(){
        Toolbar toolbar= findView(R.id.toolbar);
        setSupportActionBar(toolbar);
        backImage= findView(R.id.iv_pre);
        // bindListeners later sets the activity itself as this view's listener, whose iv_pre case
        // also finishes.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
    }

    /**
     * Fields are only ever filled, never cleared: a null address leaves the field and its label as
     * the layout set them.
     */
    private void refreshLabels(){
        if (homeAddress!=null){
            homeEdit.setText(homeAddress.getDetails());
            homeLabel.setVisibility(View.VISIBLE);
        }
        if (companyAddress!=null){
            companyEdit.setText(companyAddress.getDetails());
            companyLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_common_address);
        initToolbar();
        homeLabel= findView(R.id.tv_home);
        companyLabel= findView(R.id.tv_company);
        homeEdit= findView(R.id.et_home);
        companyEdit= findView(R.id.et_company);
    }

    @Override
    protected void loadData() {
        PrefsManager prefs=PrefsManager.getDefaultPrefs();
        token=prefs.getString("token","");
        getLoadingDialog().show();
        Map<String,Object> params=new HashMap<>();
        params.put("token",token);
        SoapClient client=new SoapClient();
        JSONObject inputData=client.buildInputData("addressQuery","transformdata",params);
        client.callSoapJson(inputData, new Action1<JSONObject>() {
            @Override
            public void call(JSONObject json) {
                onListResponse(json);
            }
        });
    }

    @Override
    protected void bindListeners() {
        backImage.setOnClickListener(this);
        homeEdit.setOnClickListener(this);
        companyEdit.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the home field and 3 the company field; the picked address is
        // relabelled 0 or 1 before saving, and a cancelled pick does nothing.
        if (requestCode==2&&resultCode==RESULT_OK){
            UserBrief addr= (UserBrief) data.getSerializableExtra("addr");
            addr.setId(0);
            saveAddress(addr);
        }
        if (requestCode==3&&resultCode==RESULT_OK){
            UserBrief addr= (UserBrief) data.getSerializableExtra("addr");
            addr.setId(1);
            saveAddress(addr);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_pre:
                finish();
                break;
            case R.id.et_home:
                startPoiSearch(2);
                break;
            case R.id.et_company:
                startPoiSearch(3);
                break;
        }
    }
}
