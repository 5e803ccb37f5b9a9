/*
 * Lets the user send a text to a driver, either typed or picked from a list of stock phrases.
 * loadData reads a Venue from the "driver_info" extra, shows the driver's name and fills the list
 * from a string array resource; tapping a phrase copies it into the input. A TextWatcher keeps the
 * send button gray and unclickable while the input is empty. Sending hands the text and the
 * driver's phone to the SMS app through an ACTION_SENDTO intent. loadData writes to views found in
 * initContent, so initContent must run first.
 */
package com.priratix.ganzhixingclient.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.adapter.SimpleTextAdapter;
import com.priratix.ganzhixingclient.model.Venue;

import java.util.Arrays;
import java.util.List;

public class SendMessageActivity extends BaseActivity implements View.OnClickListener {
    private ImageView keyboardButton;
    private Button sendButton;
    private EditText messageInput;
    private TextView driverNameView;
    private ListView messageList;

    /**
     * Fixed-size list from Arrays.asList; list positions from the adapter index straight into it.
     */
    private List<String> instantMessages;
    private SimpleTextAdapter messageAdapter;
    private Venue driverInfo;
    private InputMethodManager inputMethodManager;

    private void sendSms(String msg) {
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        // The recipient is the driver's phone. The user still confirms the send in the SMS app.
        sendIntent.setData(Uri.parse("smsto:" + driverInfo.getDriverPhone()));
        // The text goes in the "sms_body" extra; startActivity throws ActivityNotFoundException if
        // no app handles smsto: URIs.
        sendIntent.putExtra("sms_body", msg);
        startActivity(sendIntent);
    }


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
        // Found here with the toolbar views; loadData sets its text.
        driverNameView = findView(R.id.tv_name);
    }


    private void sendMessage(){
        sendSms(messageInput.getText().toString());
    }

    private void toggleKeyboard(){
        // toggleSoftInput shows the keyboard when it is hidden and hides it when it is shown.
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }
    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.activity_send_message);
        initToolbar();
        keyboardButton = findView(R.id.iv_keyboard);
        sendButton = findView(R.id.btn_send);
        messageInput = findView(R.id.et_msg);
        messageList = findView(R.id.lv_msg);
    }

    @Override
    protected void loadData() {
        // Callers must put a Venue under "driver_info"; the next line reads it at once.
        driverInfo = (Venue) getIntent().getSerializableExtra("driver_info");
        driverNameView.setText(driverInfo.getDriverName());

        //从values.xml中读取常用语的数据
        String[] messageArray = getResources().getStringArray(R.array.instant_message);
        instantMessages = Arrays.asList(messageArray);

        messageAdapter = new SimpleTextAdapter(this, instantMessages, R.layout.item_instant_msg);
        messageList.setAdapter(messageAdapter);
        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Setting the text fires the TextWatcher, so a non-empty phrase also enables the
                // send button.
                messageInput.setText(instantMessages.get(position));
            }
        });

        // Fetched here and used by toggleKeyboard, so the keyboard button works only after
        // loadData.
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void bindListeners() {
        keyboardButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        // Must follow setOnClickListener, which makes a view clickable again; the button starts
        // gray and unclickable.
        sendButton.setClickable(false);
        sendButton.setBackgroundResource(R.drawable.shape_common_btn_gray);
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any character counts, so a message of only spaces still enables sending.
                if (s.length() > 0){
                    sendButton.setClickable(true);
                    sendButton.setBackgroundResource(R.drawable.selector_common_btn);
                }else {
                    sendButton.setClickable(false);
                    sendButton.setBackgroundResource(R.drawable.shape_common_btn_gray);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener and are told apart by view id.
        switch (v.getId()){
            case R.id.iv_keyboard:toggleKeyboard();break;
            case R.id.btn_send:sendMessage();break;
            default:break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
}
