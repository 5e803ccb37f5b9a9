/*
 * Settings menu screen. Rows open other pages, several only show the default toast, and the
 * version row runs an update check once storage permissions are held. The sound-tip toggle reads
 * and writes the boolean "tts" preference. Logout clears the session through MyApplication and
 * restarts at the login page in a fresh task, so no earlier page stays on the back stack. Views
 * are found in initContent, filled in loadData and wired in bindListeners.
 */
package com.priratix.ganzhixingclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.priratix.ganzhixingclient.MyApplication;
import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.service.AppUpdater;

public class SettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private LinearLayout accountSafetyItem;
    private LinearLayout commonAddressItem;
    private LinearLayout urgentContactsItem;
    private LinearLayout scheduleSafetyItem;
    private LinearLayout userGuideItem;
    private LinearLayout goodAssessItem;
    private TextView versionView;
    private LinearLayout legalItem;
    private LinearLayout aboutItem;
    private ToggleButton soundTipToggle;
    private Button logoutButton;

    private void initToolbar() {
        Toolbar toolbar = findView(R.id.toolbar);
        setSupportActionBar(toolbar);
        ImageView previousPage = findView(R.id.iv_pre);
        previousPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * permissionHelper and storagePermissions come from BaseActivity. When permissions are missing
     * this only requests them; the update check itself runs on a tap made while they are already
     * held.
     */
    private void checkUpdate(){
        if (permissionHelper.lacksPermissions(storagePermissions)){
            requestPermissions(storagePermissions);
        }else {
            new AppUpdater(this).checkUpdate();
        }
    }
    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_setting);
        initToolbar();
        accountSafetyItem = findView(R.id.ll_account_and_safety);
        commonAddressItem = findView(R.id.ll_common_address);
        urgentContactsItem = findView(R.id.ll_urgent_contacts);
        scheduleSafetyItem = findView(R.id.ll_schedule_safety);
        userGuideItem = findView(R.id.ll_user_guide);
        goodAssessItem = findView(R.id.ll_give_net_good_assess);
        // Kept local: its listener is set here instead of in bindListeners, so no field is needed.
        LinearLayout updateItem = findView(R.id.ll_version_update);
        updateItem.setOnClickListener(this);
        versionView = findView(R.id.tv_version);
        legalItem = findView(R.id.ll_legal_safeguards);
        aboutItem = findView(R.id.ll_about_net);
        soundTipToggle = findView(R.id.tb_sound_tip);
        logoutButton = findView(R.id.btn_logout);
    }

    @Override
    protected void loadData() {
        // The version name is shown with a "V" prefix.
        String version = "V" + MyApplication.getVersionName(this);
        versionView.setText(version);

        // Defaults to true when "tts" has never been written, so sound tips start enabled.
        boolean isTtsTip = PrefsManager.getDefaultPrefs().getBoolean("tts", true);
        soundTipToggle.setChecked(isTtsTip);
    }

    @Override
    protected void bindListeners() {
        accountSafetyItem.setOnClickListener(this);
        commonAddressItem.setOnClickListener(this);
        urgentContactsItem.setOnClickListener(this);
        scheduleSafetyItem.setOnClickListener(this);
        userGuideItem.setOnClickListener(this);
        goodAssessItem.setOnClickListener(this);
        legalItem.setOnClickListener(this);
        aboutItem.setOnClickListener(this);

        soundTipToggle.setOnCheckedChangeListener(this);
        logoutButton.setOnClickListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Written on every change under the same key loadData reads.
        PrefsManager.getDefaultPrefs().put("tts", isChecked);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_account_and_safety:
                openActivity(AccountAndSafetyActivity.class);
                break;
            case R.id.ll_common_address:
                openActivity(CommonAddressActivity.class);
                break;
            case R.id.ll_urgent_contacts:
                // This row and the four like it below only show the default toast.
                showDefaultToast();
                break;
            case R.id.ll_schedule_safety:
                showDefaultToast();
                break;
            case R.id.ll_user_guide:
                showDefaultToast();
                break;
            case R.id.ll_give_net_good_assess:
                showDefaultToast();
                break;
            case R.id.ll_version_update:
                checkUpdate();
                break;
            case R.id.ll_legal_safeguards:
                showDefaultToast();
                break;
            case R.id.ll_about_net:
                openActivity(AboutUsActivity.class);
                break;
            case R.id.btn_logout:
                // The flags clear the current task, so Back from the login page cannot return to
                // settings.
                MyApplication.onLogout();
                //销毁重启
                startActivity(new Intent(SettingActivity.this,LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));
                break;
            default:break;
        }

    }
}
