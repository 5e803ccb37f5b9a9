package com.priratix.ganzhixingclient;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.priratix.ganzhixingclient.activity.BaseActivity;
import com.priratix.ganzhixingclient.activity.CommonAddressActivity;
import com.priratix.ganzhixingclient.activity.DrawerActivity;
import com.priratix.ganzhixingclient.activity.PoiActivity;
import com.priratix.ganzhixingclient.activity.SettingActivity;
import com.priratix.ganzhixingclient.activity.UserInfoActivity;
import com.priratix.ganzhixingclient.geo.PrefsManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.util.Base64;

import static com.priratix.ganzhixingclient.AccountTest.click;
import static com.priratix.ganzhixingclient.AccountTest.returnTo;
import static com.priratix.ganzhixingclient.AccountTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    /**
     * The bitmap is blank; only its size matters, since the tests read the width back from the
     * upload (for example, picture(8, 6) must come back 8 wide).
     */
    private static byte[] picture(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * This is a depth-first search in child order: it returns the view itself if it is a ListView,
     * otherwise the first ListView found under it, or null when there is none. The loop condition
     * checks for ViewGroup on each pass, so a leaf view skips the loop.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = listIn(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The row view is built fresh from the adapter with no view to recycle, and the position is
     * passed as both position and id, so an item-click listener sees the same index whichever one
     * it reads.
     */
    private static void choose(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Taps a field whose dialog lists choices and picks one. */
    private static void pick(Activity activity, int field, int position) {
        // The dialog's list is searched for from its decor view, so this does not depend on how
        // that dialog lays out its choices.
        click(activity, field);
        choose(listIn(latestDialog().getWindow().getDecorView()), position);
    }

    /**
     * Header index 0 is the drawer's only header here. AppTest's next returns the UserInfoActivity
     * that this tap started.
     */
    private UserInfoActivity profile(DrawerActivity home) {
        NavigationView nav = home.findViewById(R.id.navigationView);
        nav.getHeaderView(0).findViewById(R.id.sdv_pic).performClick();
        return next(home, UserInfoActivity.class);
    }

    /** Chooses "照相" (0) or "相册" (1) for the avatar and returns the intent that asks for the picture. */
    private static Intent askPicture(UserInfoActivity info, int source) {
        click(info, R.id.ll_pic);
        choose(((AlertDialog) latestDialog()).getListView(), source);
        // The returned intent is later handed back to receiveResult, so the screen matches the
        // result to its own request.
        return shadowOf(info).getNextStartedActivity();
    }

    /**
     * This gives the drawee controller's string form; the tests search it for the image uri it
     * loaded.
     */
    private static String avatarShown(DrawerActivity home) {
        NavigationView nav = home.findViewById(R.id.navigationView);
        return String.valueOf(((SimpleDraweeView) nav.getHeaderView(0).findViewById(R.id.sdv_pic)).getController());
    }

    /**
     * The prefix of the "headUrl" data URI is stripped and the rest is Base64-decoded as JPEG
     * bytes, then decoded to a bitmap only to read its width.
     */
    private static int sentAvatarWidth(JSONObject account) {
        byte[] jpeg = Base64.getDecoder().decode(account.optString("headUrl").replace("data:image/jpeg;base64,", ""));
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth();
    }

    @Test
    public void profileIsEditedWithAGalleryAvatar() throws Exception {
        // The permissions in BaseActivity.cameraPermissions are granted before any screen starts.
        shadowOf(app).grantPermissions(BaseActivity.cameraPermissions);
        DrawerActivity home = loginToHome();
        UserInfoActivity info = profile(home);
        assertEquals("张三", ((TextView) info.findViewById(R.id.et_nickname)).getText().toString());
        ((EditText) info.findViewById(R.id.et_nickname)).setText("小张");
        // Positions are zero-based rows; the server later holds sex 2, age 5 and industry 3, so
        // each stored value here is the row plus one (1→2, 4→5, 2→3).
        pick(info, R.id.et_sex, 1);
        pick(info, R.id.et_age, 4);
        pick(info, R.id.et_trade, 2);
        ((EditText) info.findViewById(R.id.et_company)).setText("感知科技");
        ((EditText) info.findViewById(R.id.et_signature)).setText("你好");

        // Source 1 is the gallery, which asks through ACTION_PICK.
        Intent gallery = askPicture(info, 1);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        byte[] png = picture(8, 6);
        // a picture the gallery has no row for: the screen stays
        Uri gone = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "999");
        // The bytes are readable, but the media store has no row for id 999, so only the
        // missing-row path runs.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(gone, () -> new ByteArrayInputStream(png));
        shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(gone));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "me.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // A real media-store row named me.png backs this second result; the avatar's local file
        // name is later expected to start with "me-".
        Uri image = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(png));
        shadowOf(info).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(image));

        // The save is checked by polling until the screen finishes, because the upload completes
        // later than this click.
        click(info, R.id.tv_complete);
        waitUntil(info::isFinishing);
        JSONObject kept = server.account(PHONE);
        assertEquals("小张", kept.optString("nickName"));
        assertEquals(2, kept.optInt("sex"));
        assertEquals(5, kept.optInt("age"));
        assertEquals(3, kept.optInt("industry"));
        assertEquals("感知科技", kept.optString("company"));
        assertEquals("你好", kept.optString("sign"));
        // Width 8 shows the 8×6 gallery picture was sent at its own size, unlike the 640-wide
        // camera photo below.
        assertEquals(8, sentAvatarWidth(kept));
        // "backup_data" holds a JSON array; its first element must carry the edited nickname and
        // age too.
        JSONObject saved = new JSONArray(PrefsManager.getDefaultPrefs().getString("backup_data", "")).getJSONObject(0);
        assertEquals("小张", saved.optString("nickName"));
        assertEquals(5, saved.optInt("age"));
        returnTo(home, info);
        // After returning home, the drawer avatar must load a local file under Pictures whose name
        // starts with the gallery name "me-".
        assertTrue(avatarShown(home), avatarShown(home).matches(".*uri=file:///.*/Pictures/me-.*"));
    }

    @Test
    public void cameraPhotoGoesThroughTheFileProvider() throws Exception {
        shadowOf(app).grantPermissions(BaseActivity.cameraPermissions);
        // Storage is marked mounted and the public directory is pointed at external storage, so
        // the photo file under Pictures/passenger can be created.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        DrawerActivity home = loginToHome();
        UserInfoActivity info = profile(home);
        // With nothing edited, saving finishes at once with RESULT_CANCELED, so no polling is
        // needed here.
        click(info, R.id.tv_complete);
        assertTrue(info.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(info).getResultCode());

        info = profile(home);
        Intent camera = askPicture(info, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write into a uri served by the app's own provider.
        assertEquals("com.priratix.ganzhixingclient.PhotoProvider", output.getAuthority());
        byte[] photo = picture(640, 480);
        // Registering bytes on the output uri stands for the camera having written the photo; the
        // result carries no data intent, because with EXTRA_OUTPUT the picture is read from that
        // uri.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(output, () -> new ByteArrayInputStream(photo));
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
        click(info, R.id.tv_complete);
        waitUntil(info::isFinishing);
        // The 640×480 photo arrives 320 wide, so the app shrinks a camera photo before sending it.
        assertEquals(320, sentAvatarWidth(server.account(PHONE)));
        returnTo(home, info);
        assertTrue(avatarShown(home), avatarShown(home).contains("Pictures/passenger/"));
    }

    @Test
    public void commonAddressIsPickedAndKept() {
        // AccountTest.settings opens the settings screen from the logged-in home screen.
        SettingActivity setting = AccountTest.settings(loginToHome());
        click(setting, R.id.ll_common_address);
        CommonAddressActivity common = next(setting, CommonAddressActivity.class);
        click(common, R.id.et_home);
        PoiActivity poi = next(common, PoiActivity.class);
        ((EditText) poi.findViewById(R.id.et_city)).setText("北京");
        ((EditText) poi.findViewById(R.id.et_search)).setText("公园");
        ListView list = poi.findViewById(R.id.lv_poi);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);
        choose(list, 0);
        waitUntil(poi::isFinishing);
        returnTo(common, poi);
        waitUntil(() -> "修改成功".equals(toast()));
        String shown = ((TextView) common.findViewById(R.id.et_home)).getText().toString();
        assertTrue(shown, shown.startsWith("东城区"));
        assertEquals(View.VISIBLE, common.findViewById(R.id.tv_home).getVisibility());
        // The first stored address is the home one (label 0); its text must equal what the screen
        // shows, and its coordinates must match within 1e-6.
        JSONObject home = server.account(PHONE).optJSONArray("addresses").optJSONObject(0);
        assertEquals(0, home.optInt("label"));
        assertEquals(shown, home.optString("details"));
        assertEquals(39.917, home.optDouble("lat"), 1e-6);
        assertEquals(116.407, home.optDouble("long"), 1e-6);

        // The settings screen is still alive, so the address screen is opened again from it and
        // reloads its data, which is why the field is polled.
        click(setting, R.id.ll_common_address);
        CommonAddressActivity again = next(setting, CommonAddressActivity.class);
        waitUntil(() -> shown.equals(((TextView) again.findViewById(R.id.et_home)).getText().toString()));
        // Only the home address was set, so the company entry stays hidden.
        assertFalse(again.findViewById(R.id.tv_company).getVisibility() == View.VISIBLE);
    }
}
