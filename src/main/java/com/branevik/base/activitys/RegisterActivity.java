/*
 * Registers an account over a four-page ViewFlipper: page 0 the username, page 1 the phone, page 2
 * the password twice, page 3 a verification code. Hints and validation patterns come from
 * getreginfo on creation. OnClickNext, or an editor action, runs the post_ method for the shown
 * page, which validates locally, calls the API and advances only in its callback. Username and
 * phone are each checked with regcheck, then register is sent with all earlier values; on
 * completion the username is stored and the new uid and session go to OnBackApp instead of to the
 * login screen.
 */
package com.branevik.base.activitys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.branevik.base.R;
import com.branevik.base.listener.CleanEditTextListener;
import com.branevik.base.listener.UIApiListener;

import org.json.JSONObject;

public class RegisterActivity extends UIActivity implements
		TextView.OnEditorActionListener {
	private ViewFlipper register_vf;
	private EditText register_username, register_phone, register_password,
			register_repassword, register_message;
	private ImageView register_username_clean, register_phone_clean,
			register_password_clean, register_repassword_clean,
			register_message_clean;

	private TextView register_username_hint, register_phone_hint,
			register_password_hint, register_message_hint;

	/**
	 * Filled step by step; s_username and s_phone are reused in every register call, so the pages
	 * must be passed in order, and s_randcode is the token from a captcha reply.
	 */
	private String s_username, s_phone, s_pass, s_randcode, s_message;

	/**
	 * Set only by SetRegInfo, from the server reply or built-in defaults.
	 */
	private String register_username_rex, register_phone_rex, register_password_rex,
			register_message_rex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);

		register_vf = findViewById(R.id.register_viewflipper);
		register_username = findViewById(R.id.register_user_name);
		register_phone = findViewById(R.id.register_user_phone);
		register_password = findViewById(R.id.register_user_pass);
		register_repassword = findViewById(R.id.register_user_repass);
		register_message = findViewById(R.id.register_user_message);

		register_username_clean = findViewById(R.id.register_user_name_clean);
		register_phone_clean = findViewById(R.id.register_user_phone_clean);
		register_password_clean = findViewById(R.id.register_user_pass_clean);
		register_repassword_clean = findViewById(R.id.register_user_repass_clean);
		register_message_clean = findViewById(R.id.register_user_message_clean);

		// The first password field is not listed, so its editor actions do not reach OnClickNext.
		register_username.setOnEditorActionListener(this);
		register_phone.setOnEditorActionListener(this);
		register_repassword.setOnEditorActionListener(this);
		register_message.setOnEditorActionListener(this);

		register_username_hint = findViewById(R.id.register_user_hint);
		register_phone_hint = findViewById(R.id.register_phone_hint);
		register_password_hint = findViewById(R.id.register_pass_hint);
		register_message_hint = findViewById(R.id.register_message_hint);

		new CleanEditTextListener(register_username,register_username_clean);
		new CleanEditTextListener(register_phone,register_phone_clean);
		new CleanEditTextListener(register_password,register_password_clean);
		new CleanEditTextListener(register_repassword,register_repassword_clean);
		new CleanEditTextListener(register_message,register_message_clean);
		GetRegInfo();
	}

	private void GetRegInfo() {
		ProgressMessage("正在获取注册信息。。。");
		getMomoApi().getreginfo(new UIApiListener(this) {
			@Override
			public void onUIComplete(JSONObject result) {
				SetRegInfo(result);
			}
		});
	}

	// Server-provided hints and patterns override the built-in defaults
	private void SetRegInfo(JSONObject result) {
		// Hint views are null-checked in case the layout lacks them; Html.fromHtml renders markup
		// in server or resource text.
		if (register_username_hint != null) {
			if (result.has("user_hint")) {
				register_username_hint.setText(Html.fromHtml(result.optString("user_hint")));
			} else {
				register_username_hint.setText(Html.fromHtml((String) getText(R.string.register_note_user)));
			}
		}
		if (register_phone_hint != null) {
			if (result.has("phone_hint")) {
				register_phone_hint.setText(Html.fromHtml(result.optString("phone_hint")));
			} else {
				register_phone_hint.setText(Html.fromHtml((String) getText(R.string.register_note_phone)));
			}
		}
		if (register_password_hint != null) {
			if (result.has("pass_hint")) {
				register_password_hint.setText(Html.fromHtml(result.optString("pass_hint")));
			} else {
				register_password_hint.setText(Html.fromHtml((String) getText(R.string.register_note_pass)));
			}
		}
		if (register_message_hint != null) {
			if (result.has("message_hint")) {
				register_message_hint.setText(Html.fromHtml(result.optString("message_hint")));
			} else {
				register_message_hint.setText(Html.fromHtml((String) getText(R.string.register_note_message)));
			}
		}
		if (result.has("user_rex")) {
			register_username_rex = result.optString("user_rex");
		} else {
			// Default username: 6 to 20 letters, digits or underscores, not starting or ending
			// with an underscore; user_01 passes, _user01 and user01_ fail the lookaheads, abc
			// fails the length.
			register_username_rex = "^(?!_)(?!.*?_$)[A-Za-z0-9_]{6,20}$";
		}
		if (result.has("phone_rex")) {
			register_phone_rex = result.optString("phone_rex");
		} else {
			// Default phone: 11 digits, 1 followed by 3, 4, 5, 7 or 8, e.g. 15912345678.
			register_phone_rex = "^1[34578]\\d{9}$";
		}
		if (result.has("pass_rex")) {
			register_password_rex = result.optString("pass_rex");
		} else {
			register_password_rex = "^[0-9a-zA-Z_]{6,20}$";
		}
		if (result.has("message_rex")) {
			register_message_rex = result.optString("message_rex");
		} else {
			register_message_rex = "";
		}
	}

	@Override
	public void OnClickBack(View view) {
		// Back moves one page left; only on page 0 does it leave through OnBackMain.
		int viewid = register_vf.getDisplayedChild();
		if (viewid > 0) {
			register_vf.setDisplayedChild(viewid - 1);
		} else {
			OnBackMain();
		}
	}

	public void OnClickNext(View v) {
		int viewid = register_vf.getDisplayedChild();
		switch (viewid) {
			case 0:
				post_username();
				break;
			case 1:
				post_phone();
				break;
			case 2:
				post_pass();
				break;
			case 3:
				post_message();
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		OnClickNext(v);
		return true;
	}

	private void post_username() {
		if(checkEditEmpty(register_username)){
			ToastMessage("用户名不能为空");
			return;
		}
		if(checkEditEmpty(register_username,register_username_rex)){
			ToastMessage("用户名格式错误");
			return;
		}
		s_username = getEditText(register_username);
		ProgressMessage("正在检测用户名");
		// regcheck gets only the username here and only the phone in post_phone, so each value is
		// checked on its own page, and the flipper moves only from the callback.
		getMomoApi().regcheck(s_username,null, new UIApiListener(this) {

			@Override
			public void onUIComplete(JSONObject result) {
				register_vf.setDisplayedChild(1);
				setfocus(register_phone);
			}
		});
	}

	private void post_phone() {
		if(checkEditEmpty(register_phone)){
			ToastMessage("手机不能为空");
			return;
		}
		if(checkEditEmpty(register_phone,register_phone_rex)){
			ToastMessage("手机格式错误");
			return;
		}
		s_phone = getEditText(register_phone);
		ProgressMessage("正在检测手机");
		getMomoApi().regcheck(null,s_phone, new UIApiListener(this) {

			@Override
			public void onUIComplete(JSONObject result) {
				register_vf.setDisplayedChild(2);
				setfocus(register_password);
			}
		});
	}

	private void post_pass() {
		// The first press only moves focus to the confirmation field
		if(!register_repassword.hasFocus()){
			setfocus(register_repassword);
			return;
		}
		// Matching is tested first, so two empty fields pass and are stopped by the empty check
		// that follows.
		if(!register_password.getText().toString().equals(register_repassword.getText().toString())){
			ToastMessage("两次密码填写不同");
			return;
		}
		if(checkEditEmpty(register_password)){
			ToastMessage("密码不能为空");
			return;
		}
		if(checkEditEmpty(register_password,register_password_rex)){
			ToastMessage("密码格式错误");
			return;
		}
		s_pass = getEditText(register_password);
		ProgressMessage("正在提交");
		// randcode and code are null on the first try; a captcha reply sends the user to page 3,
		// any other reply completes registration directly.
		getMomoApi().register(s_username, s_phone, s_pass, null, null,new UIApiListener(this) {

			@Override
			public void onUIComplete(JSONObject result) {
				if (result.optBoolean("captcha")) {
					// Falls back to "1" when the reply asks for a code without a randcode.
					s_randcode = result.optString("randcode", "1");
					register_vf.setDisplayedChild(3);
					setfocus(register_message);
				} else {
					// Storing the username and removing any saved password leaves LoginActivity
					// prefilled with the new account and a blank password.
					SharedPreferences.Editor mEditor = getSharedPreferences("data", Context.MODE_PRIVATE).edit();
					mEditor.putString("username", s_username);
					mEditor.remove("password");
					mEditor.commit();
					OnBackApp(result.optString("uid"), result.optString("session"));
				}
			}
		});
	}


	private void post_message() {
		if(checkEditEmpty(register_message)){
			ToastMessage("请填写验证码");
			return;
		}
		if(checkEditEmpty(register_message,register_message_rex)){
			ToastMessage("验证码格式错误");
			return;
		}
		s_message = getEditText(register_message);
		ProgressMessage("正在注册");
		// This callback does not test captcha again: any completion stores the username and passes
		// uid and session, empty strings when absent, to OnBackApp.
		getMomoApi().register(s_username, s_phone, s_pass, s_randcode, s_message,
				new UIApiListener(this) {

					@Override
					public void onUIComplete(JSONObject result) {
						SharedPreferences.Editor mEditor = getSharedPreferences("data", Context.MODE_PRIVATE).edit();
						mEditor.putString("username", s_username);
						mEditor.remove("password");
						mEditor.commit();
						OnBackApp(result.optString("uid"), result.optString("session"));
					}
				});
	}

}
