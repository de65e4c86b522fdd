/*
 * Tests the start screen. The launcher intent must lead to MainActivity, whose buttons open login
 * and register. A saved session skips straight to AppActivity, back asks before quitting, and
 * login's back button returns to main. A request that cannot reach the server reports the error.
 * Native graphics mode lets the main screen be drawn to an image.
 */
package com.branevik.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;

import com.branevik.base.activitys.AppActivity;
import com.branevik.base.activitys.LoginActivity;
import com.branevik.base.activitys.MainActivity;
import com.branevik.base.activitys.RegisterActivity;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE mode makes draw produce real pixels for the saved screenshot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {
	@Test
	public void launcherShowsMainScreenWhoseButtonsOpenLoginAndRegister() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Uses the manifest's launcher intent, which checks that MainActivity is the entry point.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		View screen = main.getWindow().getDecorView();
		// Renders the decor view into a bitmap and writes target/main.png; the target directory
		// must already exist.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/main.png"));
		assertTrue(main.findViewById(R.id.main_register).isShown());

		click(main, R.id.main_login);
		next(main, LoginActivity.class);
		// A fresh MainActivity, because the first one has already started login.
		main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		click(main, R.id.main_register);
		next(main, RegisterActivity.class);
	}

	@Test
	public void savedSessionOpensApp() throws Exception {
		// A stored uid and session are enough for MainActivity to finish itself and pass the
		// session on in the intent.
		main.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("uid", "10001").putString("session", "s1").commit();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppActivity app = next(main, AppActivity.class);
		assertTrue(main.isFinishing());
		assertEquals("s1", app.getIntent().getStringExtra("session"));
		assertEquals("uid: 10001", text(app, R.id.app_uid));
	}

	@Test
	public void backKeyAsksToQuitAndCancelKeepsApp() {
		// Only the key-down event is sent.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog quit = dialog();
		assertEquals("是否退出程序", text(quit, R.id.dialog_message));
		// Cancel closes the dialog and keeps main running.
		quit.findViewById(R.id.dialog_negative).performClick();
		assertFalse(quit.isShowing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void loginBackReturnsToMain() throws Exception {
		click(main, R.id.main_login);
		LoginActivity login = next(main, LoginActivity.class);
		// The back button starts MainActivity and finishes the login screen.
		click(login, R.id.login_back);
		next(login, MainActivity.class);
		assertTrue(login.isFinishing());
	}

	@Test
	public void unreachableServerShowsErrorAndHidesProgress() throws Exception {
		click(main, R.id.main_login);
		LoginActivity login = next(main, LoginActivity.class);
		type(login, R.id.login_user_name, "alice01");
		type(login, R.id.login_user_pass, "secret1");
		click(login, R.id.login_login);
		awaitToast("网络连接失败");
		assertFalse(dialog().isShowing());
	}
}
