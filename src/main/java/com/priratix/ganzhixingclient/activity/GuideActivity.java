/*
 * Shows the guide layout and, when its data loads, stores true under the if_first_time key of the
 * default preferences, without attaching any listeners.
 */
package com.priratix.ganzhixingclient.activity;

import android.os.Bundle;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.geo.PrefsManager;

public class GuideActivity extends BaseActivity {
    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_guide);
    }

    @Override
    protected void loadData() {
        PrefsManager.getDefaultPrefs().put("if_first_time", true);
    }

    @Override
    protected void bindListeners() {

    }
}
