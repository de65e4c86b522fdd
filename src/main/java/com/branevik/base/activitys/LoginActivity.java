/*
 * Signs a user in, prefilling username and password from the "data" shared preferences that the
 * register and reset screens also write. OnClickLogin checks both fields, calls the login API and,
 * in the callback, stores the username, removes any saved password and hands the returned uid and
 * session to OnBackApp. OnTestLogin only fills the fields with a test account from the server; the
 * user still has to press login.
 */
package com.branevik.base.activitys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.branevik.base.R;
import com.branevik.base.listener.UIApiListener;

import org.json.JSONObject;

public class LoginActivity extends UIActivity {

    EditText login_username, login_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);


        login_username = findViewById(R.id.login_user_name);
        login_password = findViewById(R.id.login_user_pass);

        login_password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only Done or an unspecified action (IME_NULL, as from a hardware Enter) logs in;
                // returning false leaves the event unconsumed so default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                    OnClickLogin(v);
                }
                return false;
            }
        });

        SharedPreferences mShared = getSharedPreferences("data", Context.MODE_PRIVATE);
        login_username.setText(mShared.getString("username", ""));
        // A missing key falls back to an empty string.
        login_password.setText(mShared.getString("password", ""));
    }

    public void OnClickLogin(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding the keyboard first means it closes even when a check below fails.
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        }
        if (checkEditEmpty(login_username)) {
            ToastMessage("请输入用户名");
            return;
        }
        if (checkEditEmpty(login_password)) {
            ToastMessage("请输入密码");
            return;
        }
        final String username = getEditText(login_username);
        final String pass = getEditText(login_password);
        ProgressMessage("正在登录请稍后");
        getMomoApi().login(username, pass, new UIApiListener(this) {
            @Override
            public void onUIComplete(JSONObject result) {

                SharedPreferences.Editor mEditor = getSharedPreferences("data", Context.MODE_PRIVATE).edit();
                // The username is read again from the field instead of the captured value;
                // optString below gives an empty string when uid or session is missing.
                mEditor.putString("username", getEditText(login_username));
                mEditor.remove("password");
                mEditor.commit();

                OnBackApp(result.optString("uid"), result.optString("session"));
            }
        });
    }

    public void OnTestLogin(View view) {
        ProgressMessage("正在获取测试帐号");
        getMomoApi().gettestid(new UIApiListener(this) {
            @Override
            public void onUIComplete(JSONObject result) {
                // The "test" fallback applies only to whichever key the reply lacks.
                login_username.setText(result.optString("username", "test"));
                login_password.setText(result.optString("password", "test"));
            }
        });
    }

    @Override
    public void OnClickBack(View view) {
        OnBackMain();
    }
}
