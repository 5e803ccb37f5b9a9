/*
 * Runs the first registration step: the user enters a phone number, requests a verification code,
 * submits it, and then continues in RegisterConfirmActivity. Text watchers enable the code button
 * only for a valid phone number while no countdown runs. They enable the register button only for
 * a valid phone plus a four-digit code. A successful code request posts message 0 to the handler,
 * which disables the code button and starts a Timer whose ticks return as message 1 to update the
 * countdown label. When the confirm page returns RESULT_OK, this page returns the phone number
 * under "tel" and closes.
 */
package com.priratix.ganzhixingclient.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.geo.RegexUtils;
import com.priratix.ganzhixingclient.geo.SoapClient;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
	
	private ImageView ivBack;
	private Button btnIdentify;
	private Button btnRegister;
	private TextInputLayout tilPhone;
	private TextInputLayout tilRandcode;
	private EditText etPhone;
	private EditText etRandcode;
	/**
	 * Set from the phone field on each code request and each submit, then passed on as "tel" to
	 * the confirm page and in this page's result.
	 */
	private String phone;
	
	private Timer countdownTimer;
	
	/**
	 * Built with the activity, so it runs messages on the thread that created the activity; the
	 * Timer thread only posts to it. Message 0 starts a countdown, and message 1 is one tick.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 0:
				updateCountdown(true);
				break;
			case 1:
				updateCountdown(false);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Seconds shown on the code button, reset to 60 when a countdown ends.
	 */
	private int countdown = 60;
	
	@Override
	protected void initContent(Bundle savedInstanceState) {
		setContentView(R.layout.activity_register);
		
		initViews();
		
		btnIdentify = findView(R.id.btn_identify);
		btnRegister = findView(R.id.btn_register);
		
		tilPhone = findView(R.id.til_tel);
		etPhone = tilPhone.getEditText();
		
		tilRandcode = findView(R.id.til_idc);
		etRandcode = tilRandcode.getEditText();
	}
	
	private void initViews() {
		setSupportActionBar(findView(R.id.toolbar));
		ivBack = findView(R.id.iv_pre);
	}

	@Override
	protected void loadData() {
		
	}

	@Override
	protected void bindListeners() {
		ivBack.setOnClickListener(this);
		btnIdentify.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
		
		disableButton(btnIdentify);
		disableButton(btnRegister);
		
		etPhone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				if (RegexUtils.isPhoneNumber(s.toString())) {
					// A running countdown keeps the code button disabled even after the number
					// becomes valid.
					if (countdownTimer == null) {
						enableButton(btnIdentify);
					}
					if (RegexUtils.isFourDigits(etRandcode.getText().toString())) {
						enableButton(btnRegister);
					}
				} else {
					disableButton(btnIdentify);
					disableButton(btnRegister);
				}
			}
		});
		
		etRandcode.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				if (RegexUtils.isPhoneNumber(etPhone.getText().toString()) 
						&& RegexUtils.isFourDigits(s.toString())) {
					enableButton(btnRegister);
				} else {
					disableButton(btnRegister);
				}
			}
		});
		
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.iv_pre:
			finish();
			break;
		case R.id.btn_identify:
			requestRandcode();
			break;
		case R.id.btn_register:
			submitVerify();
			break;
		default:
			break;
		}
	}
	
	
	/**
	 *	点击获取验证码按钮，向服务器发送一个验证码请求。
	 */
	private void requestRandcode() {
		// The loading dialog shown here is dismissed first thing in onSendCodeResponse, whatever
		// the reply.
		phone = etPhone.getText().toString();
		
		getLoadingDialog().show();
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone", phone);
		
		SoapClient client = new SoapClient();
		client.callSoapJson(client.buildInputData("sendRandcode", "setdata", params), new rx.functions.Action1<JSONObject>() {

			@Override
			public void call(JSONObject response) {
				onSendCodeResponse(response);
			}
		});
		
	}
	
	/**
	 *	点击获取验证码按钮后，收到服务器的响应。
	 */
	private void onSendCodeResponse(JSONObject response) {
		getLoadingDialog().dismiss();
		try {
			// Code 0 is success; any other code shows the server's desc text, and a reply missing
			// these keys is only logged, with the dialog already closed.
			if (response.getInt("code") == 0) {
				showToast("成功发送获取验证码请求");
				
				handler.sendEmptyMessage(0);
				
			} else {
				showToast(response.getString("desc"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 *	向服务器提交发送验证码的请求后，为获取验证码按钮启动一个60秒的倒计时。
	 */
	private void startCountdown() {
		// Any earlier timer is cancelled first, so only one ever posts ticks.
		if (countdownTimer != null) {
			countdownTimer.cancel();
			countdownTimer = null;
		}
		countdownTimer = new Timer();
		countdownTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				handler.sendEmptyMessage(1);
			}
		}, 0, 1000);
	}
	
	private void updateCountdown(boolean start) {
		if (start) {
			disableButton(btnIdentify);
			startCountdown();
		} else {
			// Each tick shows the value and then decrements it. The first tick shows 60, and the
			// tick that shows 0 drops it to -1, so there are 61 ticks, about 60 seconds.
			btnIdentify.setText("(" + countdown + ")s");
			countdown--;
			// The timer is nulled so the phone watcher may enable the button again; that also
			// happens here if the number is still valid.
			if (countdown == -1) {
				if (countdownTimer != null) {
					countdownTimer.cancel();
					countdownTimer = null;
				}
				if (RegexUtils.isPhoneNumber(etPhone.getText().toString()))
					enableButton(btnIdentify);
				btnIdentify.setText(getString(R.string.identify));
				countdown = 60;
			}
		}
	}
	
	/**
	 *	点击提交按钮，向服务器提交验证码进行校验。
	 */
	private void submitVerify() {
		// Sends verifyRandcode with the phone and code; onVerifyResponse closes the loading
		// dialog.
		phone = etPhone.getText().toString();
		String code = etRandcode.getText().toString();
		
		getLoadingDialog().show();

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("phone", phone);
		params.put("randcode", code);
		
		SoapClient client = new SoapClient();
		client.callSoapJson(client.buildInputData("verifyRandcode", "setdata", params), new rx.functions.Action1<JSONObject>() {

			@Override
			public void call(JSONObject response) {
				onVerifyResponse(response);
			}
		});
		
	}
	
	/**
	 *	点击提交按钮后，服务器返回响应。
	 */
	private void onVerifyResponse(JSONObject response) {
		getLoadingDialog().dismiss();
		try {
			if (response.getInt("code") == 0) {
				showToast("验证成功");
				
				// The verified number goes to the confirm page under "tel"; request code 0 is what
				// onActivityResult matches.
				Intent intent = new Intent(this, RegisterConfirmActivity.class);
				intent.putExtra("tel", phone);
				startActivityForResult(intent, 0);
				
			} else {
				showToast(response.getString("desc"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 0:
			// Only RESULT_OK from the confirm page closes this page; any other result leaves the
			// user here.
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent();
				intent.putExtra("tel", phone);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		default:
			break;
		}
	}
	
	private void disableButton(Button button) {
		button.setEnabled(false);
		button.setBackgroundResource(R.drawable.shape_common_btn_gray);
	}
	
	private void enableButton(Button button) {
		button.setEnabled(true);
		button.setBackgroundResource(R.drawable.selector_common_btn);
	}
	
	@Override
	protected void onDestroy() {
		// A countdown still running is stopped with the page.
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		super.onDestroy();
	}
	
}
