/*
 * Shows the logged-in screen. It copies the uid and session from the starting intent into the
 * private "data" preferences, where MomoApi reads them for user calls, and it displays the uid.
 */
package com.branevik.base.activitys;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.branevik.base.R;

public class AppActivity extends UIActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app);
		String uid = getIntent().getStringExtra("uid");
		SharedPreferences.Editor mEditor = getSharedPreferences("data", Context.MODE_PRIVATE).edit();
		mEditor.putString("uid", uid);
		mEditor.putString("session", getIntent().getStringExtra("session"));
		// commit writes synchronously, so the values are stored before any later request reads
		// them.
		mEditor.commit();
		setTextView(findViewById(R.id.app_uid), "uid: " + uid);
	}
}
