package com.branevik.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import com.branevik.base.ui.IOSDialog;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {
	@Test
	public void launcherShowsMainScreenWhoseButtonsOpenLoginAndRegister() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		View screen = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/main.png"));
		assertTrue(main.findViewById(R.id.main_register).isShown());

		click(main, R.id.main_login);
		next(main, LoginActivity.class);
		main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		click(main, R.id.main_register);
		next(main, RegisterActivity.class);
	}
}
