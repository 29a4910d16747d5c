/*
 * Registration in two steps through the chat SDK's account manager: the get-code button sends
 * phone, nick and a password to request a verification code, and the register button sends the
 * entered code to create the account. Successful registration closes the screen; any failure shows
 * the SDK's error text in a toast.
 */
package com.gw.baidu.push.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.gw.baidu.push.R;
import com.selrilin.sdk.manager.CMIMHelper;
import com.selrilin.sdk.utils.CMChatListener;

import java.util.HashMap;

/**
 * 用手机号注册聊天账号
 */
public class RegistorActivity extends Activity {
	/**
	 * The phone number also serves as the account's user name.
	 */
	private EditText phone, nick, code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registor);
		((TextView) findViewById(R.id.ivTitleName)).setText("注 册");
		findViewById(R.id.layRight).setVisibility(View.INVISIBLE);
		findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		phone = (EditText) findViewById(R.id.phone);
		nick = (EditText) findViewById(R.id.nick);
		code = (EditText) findViewById(R.id.code);

		findViewById(R.id.getCode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The password is a fixed string resource, sent both as password and as
				// confirmation; the user never types one.
				String password = getString(R.string.password);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("userName", phone.getText().toString().trim());
				map.put("nickName", nick.getText().toString().trim());
				map.put("phone", phone.getText().toString().trim());
				map.put("passWord", password);
				map.put("confirmPassWord", password);
				// 验证码以短信发送到手机
				CMIMHelper.getCmAccountManager().getConfigurationForm(map,
						new CMChatListener.OnCMListener() {
							@Override
							public void onSuccess() {
								Toast.makeText(RegistorActivity.this, "验证码已发送", Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onFailed(String errorMessage) {
								Toast.makeText(RegistorActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
							}
						});
			}
		});

		findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only the code is passed here; phone, nick and password were sent only with the
				// get-code request.
				CMIMHelper.getCmAccountManager().createAccountWithCode(code.getText().toString().trim(),
						new CMChatListener.OnCMListener() {
							@Override
							public void onSuccess() {
								Toast.makeText(RegistorActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
								finish();
							}

							@Override
							public void onFailed(String errorMessage) {
								Toast.makeText(RegistorActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
							}
						});
			}
		});
	}
}
