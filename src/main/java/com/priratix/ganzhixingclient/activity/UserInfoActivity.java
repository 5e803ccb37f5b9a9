/*
 * Lets the user edit a profile that arrives as a LoginInfo extra, then saves every edit to the
 * server in a single request. loadData fills the fields and then attaches watchers. Each watcher
 * keeps a changed flag for its field by comparing the current text with the original. Sex, age and
 * industry are chosen from one shared list dialog. A new avatar comes from the camera or the
 * gallery through onActivityResult, which sets bitmap, imageUri and picturePath. submit turns the
 * flags into a JSON array of typed edit items, and onSaveResult copies the saved values into the
 * cached backup_data and returns the updated LoginInfo to the caller.
 */
package com.priratix.ganzhixingclient.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.geo.ImageUtils;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.geo.SoapClient;
import com.priratix.ganzhixingclient.model.LoginInfo;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：个人信息页面
 */

public class UserInfoActivity extends BaseActivity implements View.OnClickListener {
    private TextView cancelView, completeView;
    private LinearLayout picLayout;
    private SimpleDraweeView avatarView;
    private EditText nicknameEdit, sexEdit, ageEdit, tradeEdit, companyEdit,professionEdit, signatureEdit;

    /**
     * Source of the avatar upload: the file or FileProvider URI set by takePhoto, or the item URI
     * returned by a gallery pick.
     */
    private Uri imageUri;
    private String picturePath;
    /**
     * Non-null only after a picture was decoded; submit and onSaveResult treat that as the sign
     * that the avatar changed.
     */
    private Bitmap bitmap = null;

    private String token;
    private LoginInfo userInfo;
    /**
     * The order of pickerItems must match the switch in showPickerDialog: position 0 opens the
     * camera, 1 the gallery. sexes, ages and industries are indexed by the 1-based codes in
     * LoginInfo minus one.
     */
    private String[] pickerItems = {"照相", "相册"}, industries, sexes, ages;
    /**
     * listDialog is shared by the sex, age and industry pickers; each picker swaps in its own
     * adapter contents and item listener.
     */
    private AlertDialog pickerDialog, listDialog;
    private ListView listView;
    private ArrayAdapter<String> listAdapter;
    /**
     * One flag per field, recomputed by its watcher on every edit; submit sends only the fields
     * whose flag is true.
     */
    private boolean nicknameChanged = false, sexChanged = false, ageChanged = false, tradeChanged = false, companyChanged = false, professionChanged = false, signatureChanged = false;

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_user_info);
        // initToolbar sets cancelView and completeView, which bindListeners dereferences, so
        // initContent has to run first.
        initToolbar();
        picLayout = findView(R.id.ll_pic);
        avatarView = findView(R.id.sdv_pic);
        nicknameEdit = findView(R.id.et_nickname);
        sexEdit = findView(R.id.et_sex);
        ageEdit = findView(R.id.et_age);
        tradeEdit = findView(R.id.et_trade);
        companyEdit = findView(R.id.et_company);
        professionEdit = findView(R.id.et_profession);
        signatureEdit = findView(R.id.et_signature);
        // The list dialog is built only once here; the option pickers just refill its adapter
        // before showing it.
        listView = new ListView(this);
        listAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(listAdapter);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setView(listView);
        listDialog = dialogBuilder.create();
    }

    @Override
    protected void loadData() {
        token = PrefsManager.getDefaultPrefs().getString("token", "");
        sexes = getResources().getStringArray(R.array.sex);
        ages = getResources().getStringArray(R.array.age);
        industries = getResources().getStringArray(R.array.industry);

        // A LoginInfo under login_info is required; without one, userInfo is null and the next
        // line throws.
        userInfo = (LoginInfo) getIntent().getSerializableExtra("login_info");
        String headUrl = userInfo.getHeadUrl();
        if (!TextUtils.isEmpty(headUrl)) {
            avatarView.setImageURI(headUrl);
        }
        nicknameEdit.setText(userInfo.getNickName());
        // Codes are 1-based: sex code 2 gives index 1 and shows sexes[1]. The loop acts only when
        // the index lies inside the array, so code 0 or a code past the end leaves the field
        // empty.
        int sex = userInfo.getSex() - 1;
        for (int i = 0; i < sexes.length; i++) {
            if (sex == i) sexEdit.setText(sexes[i]);
        }
        int age = userInfo.getAge() - 1;
        for (int i = 0; i < ages.length; i++) {
            if (age == i) ageEdit.setText(ages[i]);
        }
        int industry = userInfo.getIndustry() - 1;
        for (int i = 0; i < industries.length; i++) {
            if (industry == i) tradeEdit.setText(industries[i]);
        }
        companyEdit.setText(userInfo.getCompany());
        professionEdit.setText(userInfo.getOccupation());
        signatureEdit.setText(userInfo.getSign());

        // The watchers are attached after the initial setText calls, so filling the form leaves
        // every flag false. A flag turns true once the text differs from the original, and false
        // again if the user restores it.
        nicknameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                nicknameChanged = isTextChanged(nicknameEdit, userInfo.getNickName(), false);
            }
        });
        sexEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // For option fields the original is the label at the stored index, or an empty
                // string when the code was out of range.
                sexChanged = isOptionChanged(sexEdit, userInfo.getSex() - 1, sexes, false);
            }
        });
        ageEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                ageChanged = isOptionChanged(ageEdit, userInfo.getAge() - 1, ages, false);
            }
        });
        tradeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                tradeChanged = isOptionChanged(tradeEdit, userInfo.getIndustry() - 1, industries, false);
            }
        });
        companyEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                companyChanged = isTextChanged(companyEdit, userInfo.getCompany(), false);
            }
        });
        professionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                professionChanged = isTextChanged(professionEdit, userInfo.getOccupation(), false);
            }
        });
        signatureEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                signatureChanged = isTextChanged(signatureEdit, userInfo.getSign(), false);
            }
        });
    }

    @Override
    protected void bindListeners() {
        // Clicking the sex, age or trade field opens its option list through onClick.
        cancelView.setOnClickListener(this);
        completeView.setOnClickListener(this);
        picLayout.setOnClickListener(this);
        sexEdit.setOnClickListener(this);
        ageEdit.setOnClickListener(this);
        tradeEdit.setOnClickListener(this);
    }

    private void initToolbar() {
        setSupportActionBar(findView(R.id.toolbar));
        cancelView = findView(R.id.tv_cancel);
        completeView = findView(R.id.tv_complete);
    }

    /**
     * Returns true when the current text differs from text, and otherwise returns the passed
     * changed value; callers pass false, so the result is a plain inequality test. A null original
     * counts as changed on any edit, because equals(null) is false.
     */
    private boolean isTextChanged(EditText editText, String text, boolean changed) {
        String currentText = editText.getText().toString();
        if (!currentText.equals(text)) changed = true;
        return changed;
    }

    /**
     * Takes the label at defaultIndex, or an empty string if the index is outside items, and
     * compares it with the field. Example: defaultIndex 0 with the field showing items[0] returns
     * false.
     */
    private boolean isOptionChanged(EditText editText, int defaultIndex, String[] items, boolean changed) {
        String currentText = editText.getText().toString();
        String text = "";
        for (int i = 0; i < items.length; i++) {
            if (defaultIndex == i) text = items[i];
        }
        if (!currentText.equals(text)) changed = true;
        return changed;
    }

    // 1-based index of the first matching option, 0 if none matches
    private int findOptionIndex(EditText editText, String[] items) {
        String currentText = editText.getText().toString();
        for (int i = 0; i < items.length; i++) {
            if (currentText.equals(items[i])) return i + 1;
        }

        return 0;
    }

    /**
     * Builds one {editType, editData} entry of the info array. On a JSONException only the stack
     * trace is printed, and the object comes back with whatever keys were already set.
     */
    private JSONObject buildEditItem(int editType, Object editData) {
        JSONObject editItem = new JSONObject();
        try {
            editItem.put("editType", editType);
            editItem.put("editData", editData);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return editItem;
    }

    /**
     * Appends the 1-based index of the option matching the field, so the second option is sent as
     * 2. If no option matches, nothing is appended; if labels repeat, the first match wins.
     */
    private void putEditItem(EditText editText, String[] valueSet, int editType, JSONArray data) {
        String text = editText.getText().toString();
        for (int i = 0; i < valueSet.length; i++) {
            if (text.equals(valueSet[i])) {
                data.put(buildEditItem(editType, i + 1));
                break;
            }
        }
    }

    /**
     * Adds one edit item per changed field, tagged with an editType code: 1 avatar, 2 nickname, 3
     * sex, 4 age, 5 signature, 6 industry, 7 company, 8 profession. userInfo is updated in place
     * before the request, so the copy returned on success already holds every edit. With nothing
     * changed, the screen closes without a request.
     */
    private void submit() {
        boolean changed = false;
        JSONArray data = new JSONArray();
        if (bitmap != null) {
            try {
                // If encoding throws, the avatar item is left out of data, the head URL stays and
                // changed keeps its earlier value.
                String base64Image = ImageUtils.encodeImage(this, imageUri);
                userInfo.setHeadUrl(picturePath);
                data.put(buildEditItem(1, base64Image));
                changed = true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (nicknameChanged) {
            userInfo.setNickName(nicknameEdit.getText().toString());
            data.put(buildEditItem(2, nicknameEdit.getText().toString()));
            changed = true;
        }
        // The stored option value comes from findOptionIndex and is 0 when the text matches no
        // option; in that case putEditItem adds no item.
        if (sexChanged) {
            userInfo.setSex(findOptionIndex(sexEdit, sexes));
            putEditItem(sexEdit, sexes, 3, data);
            changed = true;
        }
        if (ageChanged) {
            userInfo.setAge(findOptionIndex(ageEdit, ages));
            putEditItem(ageEdit, ages, 4, data);
            changed = true;
        }
        if (tradeChanged) {
            userInfo.setIndustry(findOptionIndex(tradeEdit, industries));
            putEditItem(tradeEdit, industries, 6, data);
            changed = true;
        }
        if (companyChanged) {
            userInfo.setCompany(companyEdit.getText().toString());
            data.put(buildEditItem(7, companyEdit.getText().toString()));
            changed = true;
        }
        if (professionChanged) {
            userInfo.setOccupation(professionEdit.getText().toString());
            data.put(buildEditItem(8, professionEdit.getText().toString()));
            changed = true;
        }
        if (signatureChanged) {
            userInfo.setSign(signatureEdit.getText().toString());
            data.put(buildEditItem(5, signatureEdit.getText().toString()));
            changed = true;
        }
        // The token and the whole array go in one request under info, and the response is handed
        // to onSaveResult.
        if (changed) {
            getLoadingDialog().show();
            Map<String, Object> extras = new HashMap<>();
            extras.put("token", token);
            extras.put("info", data);
            SoapClient soapClient = new SoapClient();
            soapClient.callSoapJson(soapClient.buildInputData("editPersonalInfo", "setdata", extras), new rx.functions.Action1<JSONObject>() {
                @Override
                public void call(JSONObject response) {
                    onSaveResult(response);
                }
            });
        } else {
            finish();
        }
    }

    /**
     * On code 0, rewrites the first object of the cached backup_data with the edited fields and
     * returns the updated LoginInfo with RESULT_OK. Any other code shows desc and keeps the screen
     * open. The loading dialog is dismissed first, so it closes on every path.
     */
    private void onSaveResult(JSONObject response) {
        getLoadingDialog().dismiss();
        try {
            int code = response.getInt("code");
            if (code == 0) {
                // Clears Fresco's image caches, so images are loaded again instead of being served
                // from cache.
                if (bitmap != null) com.facebook.drawee.backends.pipeline.Fresco.getImagePipeline().clearCaches();

                // backup_data must hold a JSON array whose first element is an object. An empty or
                // malformed value throws, only the trace is printed, and the activity stays open
                // with no result set.
                String jsonStr = PrefsManager.getDefaultPrefs().getString("backup_data", "");
                JSONArray data = new JSONArray(jsonStr);
                JSONObject info = data.getJSONObject(0);
                info.put("headUrl", userInfo.getHeadUrl());
                info.put("nickName", userInfo.getNickName());
                info.put("sex", userInfo.getSex());
                info.put("age", userInfo.getAge());
                info.put("sign", userInfo.getSign());
                info.put("industry", userInfo.getIndustry());
                info.put("company", userInfo.getCompany());
                info.put("occupation", userInfo.getOccupation());
                // Replaces element 0 with info, the same object that was just edited.
                data.put(0, info);

                String dataStr = data.toString();
                Log.i("UserInfoActivity", "checkResult: " + dataStr);
                Intent intent = new Intent();
                intent.putExtra("login_info", userInfo);
                PrefsManager.getDefaultPrefs().put("backup_data", dataStr);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                String desc = response.getString("desc");
                showToast(desc);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 0 && resultCode == RESULT_OK) {
            try {
                bitmap = ImageUtils.decodeBitmap(this, imageUri);
                picturePath = "file://" + picturePath;
                avatarView.setImageURI(picturePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }

        if (requestCode == 1 && resultCode == RESULT_OK) {
            try {
                // The picked URI replaces imageUri, so submit encodes the gallery image.
                imageUri = data.getData();
                bitmap = ImageUtils.decodeBitmap(this, imageUri);
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                // The file path is read from the MediaStore DATA column. If the query returns
                // null, no row or no such column, picturePath keeps its earlier value.
                Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
                if (cursor != null) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if (cursor.moveToFirst() && columnIndex >= 0)
                        picturePath = "file://" + cursor.getString(columnIndex);
                    cursor.close();
                }
                avatarView.setImageURI(picturePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        Log.i("UserInfoActivity", "onActivityResult: " + picturePath);
    }

    private void takePhoto() {
        // When lacksPermissions returns true, the permissions are requested and the camera is not
        // opened. The user has to choose again after granting.
        if(permissionHelper.lacksPermissions(cameraPermissions)){
            requestPermissions(cameraPermissions);
        }else {
            // When external storage is not mounted, nothing happens and no message is shown.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                File photoDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "passenger");
                if (!photoDir.exists()) photoDir.mkdirs();

                // The file is named by the current time in milliseconds plus .jpg. An existing
                // file with that name is deleted and recreated empty; creation errors are only
                // printed.
                File pictureFile = new File(photoDir, System.currentTimeMillis() + ".jpg");
                try {
                    if (pictureFile.exists()) pictureFile.delete();
                    pictureFile.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                picturePath = pictureFile.getAbsolutePath();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) imageUri = Uri.fromFile(pictureFile);
                else
                    imageUri = FileProvider.getUriForFile(this, getPackageName() + ".PhotoProvider", pictureFile);

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                // The capture result returns to onActivityResult with request code 0.
                startActivityForResult(intent, 0);
            }
        }
    }

    /**
     * Applies the same cameraPermissions check as takePhoto; the pick returns with request code 1.
     */
    private void pickFromGallery() {
        if(permissionHelper.lacksPermissions(cameraPermissions)){
            requestPermissions(cameraPermissions);
        }else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Built on first use and reused afterwards; it opens at the bottom of the screen with the
     * bottom_animation window animation.
     */
    private void showPickerDialog() {
        if (pickerDialog == null) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setCancelable(true);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int pos) {
                    switch (pos) {
                        case 0:
                            takePhoto();
                            break;
                        case 1:
                            pickFromGallery();
                            break;
                    }
                    // Dismissed after either choice, including when a permission request was made
                    // instead.
                    pickerDialog.dismiss();
                }
            };
            dialogBuilder.setItems(pickerItems, listener);
            pickerDialog = dialogBuilder.create();
            Window window = pickerDialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.bottom_animation);
        }
        pickerDialog.show();
    }

    /**
     * Refills the shared list with sexes and rebinds the item listener, because the age and trade
     * pickers reuse the same ListView with other arrays. Setting the field text fires its watcher,
     * which updates sexChanged.
     */
    private void showSexDialog() {
        listAdapter.clear();
        listAdapter.addAll(sexes);
        listAdapter.notifyDataSetChanged();
        listDialog.show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                sexEdit.setText(sexes[position]);
                listDialog.dismiss();
            }
        });
    }

    /**
     * Same pattern with ages; position indexes ages directly because the adapter holds exactly
     * that array.
     */
    private void showAgeDialog() {
        listAdapter.clear();
        listAdapter.addAll(ages);
        listAdapter.notifyDataSetChanged();
        listDialog.show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ageEdit.setText(ages[position]);
                listDialog.dismiss();
            }
        });
    }

    private void showTradeDialog() {
        listAdapter.clear();
        listAdapter.addAll(industries);
        listAdapter.notifyDataSetChanged();
        listDialog.show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tradeEdit.setText(industries[position]);
                listDialog.dismiss();
            }
        });
    }

    /**
     * Cancel closes the screen without saving; complete runs submit.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_complete:
                submit();
                break;
            case R.id.ll_pic:
                showPickerDialog();
                break;
            case R.id.et_sex:
                showSexDialog();
                break;
            case R.id.et_age:
                showAgeDialog();
                break;
            case R.id.et_trade:
                showTradeDialog();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
