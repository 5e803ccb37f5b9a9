package com.priratix.ganzhixingclient;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.priratix.ganzhixingclient.activity.BaseActivity;
import com.priratix.ganzhixingclient.activity.DrawerActivity;
import com.priratix.ganzhixingclient.activity.PermissionsActivity;
import com.priratix.ganzhixingclient.activity.SettingActivity;
import com.priratix.ganzhixingclient.geo.PrefsManager;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import server.UpdateFtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends AppTest {

    private SettingActivity settings() {
        DrawerActivity home = loginToHome();
        PrefsManager.getDefaultPrefs().put("ftpIP", "127.0.0.1");
        ((NavigationView) home.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.nav_setting, 0);
        return next(home, SettingActivity.class);
    }

    /** Waits for the dialog that says the text (as message, or as title of a progress dialog). */
    private static Dialog shown(String text) {
        // Only a dialog that is showing and whose text matches exactly counts, so an earlier
        // dialog with other text is waited past.
        waitUntil(() -> latestDialog() != null && latestDialog().isShowing() && text.equals(textOf(latestDialog())));
        return latestDialog();
    }

    private static String textOf(Dialog dialog) {
        // A progress dialog shows its text as a title; otherwise the standard message view is
        // read, and null is returned when the dialog has none, which never matches.
        if (dialog instanceof ProgressDialog) {
            return String.valueOf(shadowOf((ProgressDialog) dialog).getTitle());
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * The support AlertDialog and the framework one are unrelated classes, so each needs its own
     * cast; the framework branch also covers ProgressDialog, which extends it.
     */
    private static void click(Dialog dialog, int button) {
        if (dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).getButton(button).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(button).performClick();
        }
    }

    @Test
    public void updateIsCheckedDownloadedWithPauseAndOfferedForInstall() throws Exception {
        UpdateFtp ftp = server.startFtp(21);
        // With only this first publication, the check must answer that the app is already up to
        // date.
        ftp.publish(1, 1000);
        SettingActivity settings = settings();
        settings.findViewById(R.id.ll_version_update).performClick();
        click(shown("当前为最新版本,无需更新"), DialogInterface.BUTTON_POSITIVE);

        File apk = ftp.publish(2, 160 * 1024);
        settings.findViewById(R.id.ll_version_update).performClick();
        click(shown("检测到更新版本,是否立即更新?"), DialogInterface.BUTTON_POSITIVE);
        ProgressDialog downloading = (ProgressDialog) shown("正在下载");
        // Pressing positive after some progress pauses the download.
        waitUntil(() -> downloading.getProgress() >= 9);
        click(downloading, DialogInterface.BUTTON_POSITIVE);
        Dialog paused = shown("暂停下载");
        File local = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "zhclient"), apk.getName());
        long[] size = {-1};
        // The file size is read every 300 ms until two reads agree, which shows the paused
        // download has stopped writing; size starts at -1, so the first round never matches (for
        // example, reading 40000 and then 40000 again ends the wait).
        waitUntil(() -> {
            long was = size[0];
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            return (size[0] = local.length()) == was;
        });
        // The paused file must be partial: not empty, and shorter than the published archive.
        assertTrue(size[0] > 0 && size[0] < apk.length());

        // Positive on the pause dialog resumes the download, which then reports completion.
        click(paused, DialogInterface.BUTTON_POSITIVE);
        click(shown("下载完成"), DialogInterface.BUTTON_POSITIVE);
        // Not signed like the app: deleted, not installed.
        Dialog refused = shown("下载失败");
        // The rejected download is deleted and no install screen is started.
        assertFalse(local.exists());
        assertNull(shadowOf(settings).getNextStartedActivity());
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        // The installed app and the downloaded archive are both given the signature "0102", so
        // their signatures now match on the retry.
        archive.signatures = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(archive.packageName).signatures = new Signature[]{new Signature("0102")};
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(local.getAbsolutePath(), archive);
        click(refused, DialogInterface.BUTTON_POSITIVE);
        click(shown("下载完成"), DialogInterface.BUTTON_POSITIVE);
        Intent[] started = {null};
        // The array holds the intent found by the poll so it can be used after the lambda.
        waitUntil(() -> (started[0] = shadowOf(settings).getNextStartedActivity()) != null);
        Intent install = started[0];
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(local.getAbsolutePath(), install.getData().getPath());
        // The resumed download must equal the published file byte for byte.
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(local.toPath()));
    }

    @Test
    public void failedConnectionAndLoginShowTheirErrors() throws Exception {
        SettingActivity settings = settings();
        settings.findViewById(R.id.ll_version_update).performClick();
        // With no FTP server running yet, the check fails with "未知错误"; the server is then started
        // without its user, so the retry fails at login.
        Dialog refused = shown("获取版本信息失败:未知错误");
        server.startFtp(21).users.delete(UpdateFtp.USER);
        click(refused, DialogInterface.BUTTON_POSITIVE);
        shown("获取版本信息失败:登录失败");
    }

    @Test
    public void withoutStoragePermissionItAsksForIt() {
        SettingActivity settings = settings();
        // With storage permissions denied, the update click must open PermissionsActivity asking
        // for exactly those permissions.
        shadowOf(app).denyPermissions(BaseActivity.storagePermissions);
        settings.findViewById(R.id.ll_version_update).performClick();
        Intent ask = shadowOf(settings).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());
        assertArrayEquals(BaseActivity.storagePermissions, ask.getStringArrayExtra("permissions"));
    }
}
