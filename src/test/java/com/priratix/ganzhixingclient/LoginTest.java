package com.priratix.ganzhixingclient;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.Button;

import com.priratix.ganzhixingclient.activity.DrawerActivity;
import com.priratix.ganzhixingclient.activity.LoginActivity;
import com.priratix.ganzhixingclient.geo.PrefsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppTest {

    private static void type(LoginActivity login, int layout, String text) {
        ((TextInputLayout) login.findViewById(layout)).getEditText().setText(text);
    }

    @Test
    public void rightPasswordOpensHome() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button button = login.findViewById(R.id.btn_login);
        type(login, R.id.til_tel, "13800138000");
        type(login, R.id.til_pwd, "123");
        assertFalse(button.isEnabled());
        type(login, R.id.til_pwd, "123456");
        assertTrue(button.isEnabled());
        button.performClick();
        waitUntil(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(DrawerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(PrefsManager.getDefaultPrefs().getBoolean("is_login", false));
        DrawerActivity home = Robolectric.buildActivity(DrawerActivity.class, next).setup().get();
        System.out.println(texts(home));
    }
}
