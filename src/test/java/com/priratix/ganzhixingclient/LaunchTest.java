package com.priratix.ganzhixingclient;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertTrue;

public class LaunchTest extends AppTest {

    @Test
    public void launchShowsTheAgreement() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertTrue(dialog.isShowing());
        System.out.println(texts(dialog.getWindow().getDecorView()));
    }
}
