/*
 * Registers the five screen classes through setActivityClass, then calls autoLogin, both after the
 * layout is set.
 */
package com.branevik.base.activitys;

import android.os.Bundle;

import com.branevik.base.R;

public class MainActivity extends UIActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		setActivityClass(MainActivity.class, LoginActivity.class, RegisterActivity.class,
				ForgetPassActivity.class, AppActivity.class);
		autoLogin();
	}
}
