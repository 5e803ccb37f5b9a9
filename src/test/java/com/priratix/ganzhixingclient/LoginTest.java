package com.priratix.ganzhixingclient;

import android.widget.Button;

import com.priratix.ganzhixingclient.activity.DrawerActivity;
import com.priratix.ganzhixingclient.activity.LoginActivity;
import com.priratix.ganzhixingclient.geo.PrefsManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTest {

    @Test
    public void rightPasswordOpensHome() {
        DrawerActivity home = loginToHome();
        assertTrue(PrefsManager.getDefaultPrefs().getBoolean("is_login", false));
        System.out.println(texts(home));
    }
}
