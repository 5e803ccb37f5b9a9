/*
 * Drives the account screens end to end under Robolectric: registration, password reset and
 * change, phone change, closing the account, settings and the about page. Each test clicks real
 * views, types into TextInputLayouts and uses waitUntil until the StubServer's answer shows up as
 * a toast, a finishing activity or a started intent. Screens are chained by taking the intent one
 * screen started, through next or started. Results are handed back with returnTo, the way Android
 * would on finish. Server state is then checked directly through server.account and
 * server.lastCode.
 */
package com.priratix.ganzhixingclient;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.priratix.ganzhixingclient.activity.AboutUsActivity;
import com.priratix.ganzhixingclient.activity.AccountAndSafetyActivity;
import com.priratix.ganzhixingclient.activity.CommonAddressActivity;
import com.priratix.ganzhixingclient.activity.DrawerActivity;
import com.priratix.ganzhixingclient.activity.ForgetPasswordActivity;
import com.priratix.ganzhixingclient.activity.LoginActivity;
import com.priratix.ganzhixingclient.activity.ModifyPasswordActivity;
import com.priratix.ganzhixingclient.activity.RegisterActivity;
import com.priratix.ganzhixingclient.activity.RegisterConfirmActivity;
import com.priratix.ganzhixingclient.activity.SettingActivity;
import com.priratix.ganzhixingclient.activity.TelNumberActivity;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.service.PushService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTest {
    /**
     * An unregistered number, used for registration and phone change; it must differ from the
     * seeded PHONE.
     */
    private static final String NEW_PHONE = "13900139000";

    /**
     * The click itself runs synchronously, but any server reply it triggers still needs a
     * waitUntil afterwards.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * The id must be that of the TextInputLayout, not of its EditText, or the cast fails.
     */
    static String text(Activity activity, int textInputLayout) {
        return ((TextInputLayout) activity.findViewById(textInputLayout)).getEditText().getText().toString();
    }

    /**
     * Returns null when no toast has appeared since the last ShadowToast.reset; logIn relies on
     * this to notice a fresh answer.
     */
    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Hands the result that `child` set back to `parent`, as Android does when it finishes. */
    static void returnTo(Activity parent, Activity child) {
        // Fails unless the child has already called finish, so the result code and intent read
        // below are final.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /** The activity that `from` starts once the server has answered. */
    static <T extends Activity> T started(Activity from, Class<T> type) {
        // peek leaves the intent queued so that next can still take it; a consuming get here would
        // empty the queue on the first successful check.
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from, type);
    }

    /** Asks for a code on the screen's identify button and types the code the server kept. */
    private String requestCode(Activity activity, String phone) {
        type(activity, R.id.til_tel, phone);
        Button identify = activity.findViewById(R.id.btn_identify);
        identify.performClick();
        // Once the request succeeds, the button shows a countdown that begins with an opening
        // parenthesis and is disabled, which proves the server has issued a code.
        waitUntil(() -> identify.getText().toString().startsWith("("));
        assertFalse(identify.isEnabled());
        // The server keeps the last code it sent to each phone, so this is exactly the code it
        // will check.
        type(activity, R.id.til_idc, server.lastCode(phone));
        // Returned so a caller can deliberately type a code that differs from it.
        return server.lastCode(phone);
    }

    private DrawerActivity logIn(LoginActivity login, String phone, String password) {
        type(login, R.id.til_tel, phone);
        type(login, R.id.til_pwd, password);
        // Resetting first means the wait below ends only on this attempt's toast, not on one left
        // over from an earlier screen.
        ShadowToast.reset();
        click(login, R.id.btn_login);
        waitUntil(() -> toast() != null);
        // A refused login leaves the screen open, so null means failure and the caller checks the
        // toast for the reason.
        return login.isFinishing() ? next(login, DrawerActivity.class) : null;
    }

    private SettingActivity settings() {
        return settings(loginToHome());
    }

    static SettingActivity settings(DrawerActivity home) {
        NavigationView nav = home.findViewById(R.id.navigationView);
        // Triggers the drawer item's action directly, without opening the drawer.
        nav.getMenu().performIdentifierAction(R.id.nav_setting, 0);
        return next(home, SettingActivity.class);
    }

    private AccountAndSafetyActivity accountAndSafety() {
        SettingActivity setting = settings();
        click(setting, R.id.ll_account_and_safety);
        return next(setting, AccountAndSafetyActivity.class);
    }

    private static LoginActivity newLogin() {
        // setup runs create, start and resume, so the views are laid out and clickable.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void registerReturnsThePhoneToLogin() {
        LoginActivity login = newLogin();
        click(login, R.id.tv_register_for_free);
        RegisterActivity register = next(login, RegisterActivity.class);
        requestCode(register, NEW_PHONE);
        click(register, R.id.btn_register);
        // The register screen only checks the code; the password is set on the confirm screen it
        // opens once the server answers.
        RegisterConfirmActivity confirm = started(register, RegisterConfirmActivity.class);
        type(confirm, R.id.til_pwd, "abcdef");
        type(confirm, R.id.til_confirm_pwd, "abcdef");
        click(confirm, R.id.btn_register);
        waitUntil(confirm::isFinishing);
        assertEquals("注册成功", toast());
        // Results travel back in reverse order, confirm to register and then register to login,
        // which is how the phone reaches the login field.
        returnTo(register, confirm);
        returnTo(login, register);
        assertEquals(NEW_PHONE, text(login, R.id.til_tel));
        // The account record holds the Base64 form of the chosen password.
        assertEquals(Base64.getEncoder().encodeToString("abcdef".getBytes()), server.account(NEW_PHONE).optString("password"));
        assertTrue(logIn(login, NEW_PHONE, "abcdef") != null);
    }

    @Test
    public void registerShowsTheServersRefusals() {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        String code = requestCode(register, PHONE);
        // Picks a code that is sure to be wrong: if the server issued 0000, 1111 is typed, and
        // otherwise 0000.
        type(register, R.id.til_idc, code.equals("0000") ? "1111" : "0000");
        click(register, R.id.btn_register);
        waitUntil(() -> "验证码错误".equals(toast()));
        // A refused code must not open the confirm screen.
        assertNull(shadowOf(register).getNextStartedActivity());

        type(register, R.id.til_idc, code);
        click(register, R.id.btn_register);
        RegisterConfirmActivity confirm = started(register, RegisterConfirmActivity.class);
        type(confirm, R.id.til_pwd, "abcdef");
        type(confirm, R.id.til_confirm_pwd, "abcdeg");
        click(confirm, R.id.btn_register);
        // A mismatch is caught on the device, so the toast is checked right after the click with
        // no wait.
        assertEquals("输入密码不一致", toast());
        type(confirm, R.id.til_confirm_pwd, "abcdef");
        click(confirm, R.id.btn_register);
        // PHONE is already seeded, so the server refuses it even with a valid code, and the
        // confirm screen stays open.
        waitUntil(() -> "该手机号已注册".equals(toast()));
        assertFalse(confirm.isFinishing());
    }

    @Test
    public void forgottenPasswordIsReset() {
        LoginActivity login = newLogin();
        click(login, R.id.tv_forget_password);
        ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class);
        requestCode(forget, PHONE);
        type(forget, R.id.til_pwd, "654321");
        type(forget, R.id.til_confirm_pwd, "654321");
        click(forget, R.id.btn_reset);
        waitUntil(forget::isFinishing);
        returnTo(login, forget);
        assertEquals(PHONE, text(login, R.id.til_tel));
        // After the reset the old PASSWORD must fail, with a wrong-password toast.
        assertNull(logIn(login, PHONE, PASSWORD));
        assertEquals("密码错误", toast());
        assertTrue(logIn(login, PHONE, "654321") != null);
    }

    @Test
    public void passwordIsChangedAndRemembered() {
        AccountAndSafetyActivity safety = accountAndSafety();
        click(safety, R.id.ll_pwd);
        ModifyPasswordActivity modify = next(safety, ModifyPasswordActivity.class);
        type(modify, R.id.til_old_pwd, PASSWORD);
        type(modify, R.id.til_new_pwd, "abc12345");
        type(modify, R.id.til_confirm_pwd, "abc12345");
        click(modify, R.id.btn_modify);
        waitUntil(modify::isFinishing);
        assertEquals("修改成功", toast());
        // With remembering on, the new password is stored in the prefs under the phone number as
        // its key.
        assertEquals("abc12345", PrefsManager.getDefaultPrefs().getString(PHONE, ""));
        assertTrue(logIn(newLogin(), PHONE, "abc12345") != null);
    }

    @Test
    public void wrongOldPasswordIsRefusedAndAnUnrememberedOneIsNotSaved() {
        // Switching remembering off before logging in leaves the stored entry empty; the default x
        // shows the entry is present but blank rather than absent.
        PrefsManager.getDefaultPrefs().put("pwd", false);
        AccountAndSafetyActivity safety = accountAndSafety();
        assertEquals("", PrefsManager.getDefaultPrefs().getString(PHONE, "x"));
        click(safety, R.id.ll_pwd);
        ModifyPasswordActivity modify = next(safety, ModifyPasswordActivity.class);
        type(modify, R.id.til_old_pwd, "999999");
        type(modify, R.id.til_new_pwd, "abc12345");
        type(modify, R.id.til_confirm_pwd, "abc12345");
        click(modify, R.id.btn_modify);
        // A wrong old password is refused by the server and the screen stays open, so the same
        // screen can be retried.
        waitUntil(() -> "原密码错误".equals(toast()));
        type(modify, R.id.til_old_pwd, PASSWORD);
        click(modify, R.id.btn_modify);
        waitUntil(modify::isFinishing);
        // Even after a successful change, nothing is saved while remembering is off.
        assertEquals("", PrefsManager.getDefaultPrefs().getString(PHONE, "x"));
    }

    @Test
    public void phoneIsChangedAndTheAppLogsOut() {
        AccountAndSafetyActivity safety = accountAndSafety();
        click(safety, R.id.ll_tel);
        TelNumberActivity tel = next(safety, TelNumberActivity.class);
        requestCode(tel, NEW_PHONE);
        click(tel, R.id.btn_exchange);
        // A phone change logs the user out and opens the login screen with the new number already
        // filled in.
        LoginActivity login = started(tel, LoginActivity.class);
        assertEquals("更换成功", toast());
        assertFalse(PrefsManager.getDefaultPrefs().getBoolean("is_login", true));
        assertEquals(NEW_PHONE, text(login, R.id.til_tel));
        // The server moves the account, so the old number is unknown afterwards, while the old
        // password still works with the new number.
        assertNull(server.account(PHONE));
        assertTrue(logIn(login, NEW_PHONE, PASSWORD) != null);
    }

    @Test
    public void accountIsClosed() {
        AccountAndSafetyActivity safety = accountAndSafety();
        // The number is shown masked, keeping its first three and last four digits.
        assertEquals("138****8000", ((TextView) safety.findViewById(R.id.tv_tel)).getText().toString());
        click(safety, R.id.ll_account);
        // Closing first asks for confirmation; only the positive button sends the request.
        AlertDialog dialog = (AlertDialog) latestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LoginActivity login = started(safety, LoginActivity.class);
        assertEquals("注销成功", toast());
        assertNull(server.account(PHONE));
        // Unlike a phone change, closing the account leaves the login field empty.
        assertEquals("", text(login, R.id.til_tel));
        assertNull(logIn(login, PHONE, PASSWORD));
        assertEquals("该手机号尚未注册", toast());
    }

    @Test
    public void settingsOpenTheirScreensAndLogOut() {
        SettingActivity setting = settings();
        click(setting, R.id.ll_common_address);
        next(setting, CommonAddressActivity.class);
        click(setting, R.id.ll_about_net);
        next(setting, AboutUsActivity.class);
        // Each of these rows only shows the same not-yet-built toast; the reset makes each
        // assertion see the toast of its own click.
        for (int row : new int[]{R.id.ll_urgent_contacts, R.id.ll_schedule_safety, R.id.ll_user_guide,
                R.id.ll_give_net_good_assess, R.id.ll_legal_safeguards}) {
            ShadowToast.reset();
            click(setting, row);
            assertEquals("功能尚未开发,敬请期待", toast());
        }
        ToggleButton sound = setting.findViewById(R.id.tb_sound_tip);
        // Sound tips start switched on; one click stores false under tts.
        assertTrue(sound.isChecked());
        sound.performClick();
        assertFalse(PrefsManager.getDefaultPrefs().getBoolean("tts", true));

        click(setting, R.id.btn_logout);
        next(setting, LoginActivity.class);
        // Logging out stops PushService.
        assertEquals(PushService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // A first start makes MainActivity show its dialog; after accepting it and four seconds of
        // main-looper time, it must lead to the login screen, since the user is now logged out.
        PrefsManager.getDefaultPrefs().put("if_first_time", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        next(main, LoginActivity.class);
    }

    @Test
    public void aboutShowsTheVersionTheAgreementAndTheHiddenEntry() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        TextView version = about.findViewById(R.id.textView);
        assertEquals("V1.0", version.getText().toString());
        click(about, R.id.tv_sa_pp);
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The agreement page is served by the StubServer, so the link must point at its port.
        assertTrue(web.getDataString().endsWith(":" + server.getPort() + "/agreement.html"));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2)); // uptime as on a device
        // Four taps 200 ms apart leave the hidden entry hidden; the fifth reveals it.
        for (int i = 0; i < 4; i++) {
            version.performClick();
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        }
        assertEquals(android.view.View.GONE, about.findViewById(R.id.tv_more).getVisibility());
        version.performClick();
        assertEquals(android.view.View.VISIBLE, about.findViewById(R.id.tv_more).getVisibility());
    }
}
