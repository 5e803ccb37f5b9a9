/*
 * Completes registration by setting a password for the phone number handed over in the "tel"
 * extra. Both password fields must pass RegexUtils.isAtLeastSixChars before the register button is
 * enabled, and their equality is checked only on click. A passengerRegister request then sends the
 * phone, the Base64Utils-encoded password, the app version and OS info. A success reply ends the
 * page with RESULT_OK, which lets RegisterActivity finish too.
 */
package com.priratix.ganzhixingclient.activity;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.priratix.ganzhixingclient.MyApplication;
import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.geo.Base64Utils;
import com.priratix.ganzhixingclient.geo.RegexUtils;
import com.priratix.ganzhixingclient.geo.SoapClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterConfirmActivity extends BaseActivity implements View.OnClickListener {

	private TextInputLayout tilPwd;
	private TextInputLayout tilConfirmPwd;
	private EditText etPwd;
	private EditText etConfirmPwd;
	private Button btnRegister;
	private ImageView ivBack;
	
	/**
	 * Taken from the "tel" extra in loadData, null if the extra is missing, and sent as is in the
	 * register request.
	 */
	private String phone;
	
	@Override
	protected void initContent(Bundle savedInstanceState) {
		setContentView(R.layout.activity_register_confirm);
		
		initViews();
		
		tilPwd = findView(R.id.til_pwd);
		etPwd = tilPwd.getEditText();
		
		tilConfirmPwd = findView(R.id.til_confirm_pwd);
		etConfirmPwd = tilConfirmPwd.getEditText();
		
		btnRegister = findView(R.id.btn_register);
	}
	
	private void initViews() {
		setSupportActionBar(findView(R.id.toolbar));
		ivBack = findView(R.id.iv_pre);
	}

	@Override
	protected void loadData() {
		phone = getIntent().getStringExtra("tel");
	}

	@Override
	protected void bindListeners() {
		ivBack.setOnClickListener(this);
		btnRegister.setOnClickListener(this);
		
		// The button starts disabled, and each field's watcher rechecks both fields, so editing
		// either one can turn it on or off.
		disableButton(btnRegister);
		
		etPwd.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				if (RegexUtils.isAtLeastSixChars(s.toString())
						&& RegexUtils.isAtLeastSixChars(etConfirmPwd.getText().toString())) {
					enableButton(btnRegister);
				} else {
					disableButton(btnRegister);
				}
			}
		});
		
		etConfirmPwd.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				if (RegexUtils.isAtLeastSixChars(s.toString())
						&& RegexUtils.isAtLeastSixChars(etPwd.getText().toString())) {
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
		case R.id.btn_register:
			submitRegister();
			break;
		default:
			break;
		}
	}
	
	/**
	 *	提交注册申请。
	 */
	private void submitRegister() {
		String pwd = etPwd.getText().toString();
		String confirmPwd = etConfirmPwd.getText().toString();
		
		// Mismatched passwords only show a toast; no request is sent and no loading dialog
		// appears.
		if (pwd.equals(confirmPwd)) {
			getLoadingDialog().show();
			
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("phone", phone);
			// The password is sent through Base64Utils.encode rather than as typed.
			params.put("password", Base64Utils.encode(pwd));
			params.put("clientVersion", MyApplication.getVersionName(this));
			params.put("clientOS", MyApplication.getOsInfo());
			
			SoapClient client = new SoapClient();
			client.callSoapJson(client.buildInputData("passengerRegister", "setdata", params), new rx.functions.Action1<JSONObject>() {

				@Override
				public void call(JSONObject response) {
					onRegisterResponse(response);
				}
			});
			
		} else {
			showToast("输入密码不一致");
		}
	}
	
	/**
	 *	收到注册请求的响应，成功时返回结果并关闭页面。
	 */
	private void onRegisterResponse(JSONObject response) {
		getLoadingDialog().dismiss();
		try {
			// Success returns RESULT_OK without data, since RegisterActivity returns the phone
			// from its own field. Any other code shows desc and keeps the page open, and an
			// unreadable reply is only logged.
			if (response.getInt("code") == 0) {
				showToast("注册成功");
				
				setResult(RESULT_OK);
				finish();
				
			} else {
				showToast(response.getString("desc"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Enabled state and background change together: gray when disabled, the common selector when
	 * enabled.
	 */
	private void disableButton(Button button) {
		button.setEnabled(false);
		button.setBackgroundResource(R.drawable.shape_common_btn_gray);
	}
	
	private void enableButton(Button button) {
		button.setEnabled(true);
		button.setBackgroundResource(R.drawable.selector_common_btn);
	}
	
}
