/*
 * Drives the account screens end to end against the local server. It covers registration across
 * its four flipper pages, login by name or phone, this device's test account, password reset and a
 * session that survives restarts. Each test starts at MainActivity. Helpers type into fields,
 * press buttons and wait for each reply, and SMS codes are read from what the server prints. Names
 * and phone numbers differ between tests because one server process serves the whole class.
 */
package com.branevik.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ViewFlipper;

import com.branevik.base.activitys.AppActivity;
import com.branevik.base.activitys.ForgetPassActivity;
import com.branevik.base.activitys.LoginActivity;
import com.branevik.base.activitys.MainActivity;
import com.branevik.base.activitys.RegisterActivity;
import com.branevik.base.util.UtilDuid;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AccountTest extends AppTest {
	/**
	 * Started once for the class; AppTest's AfterClass stops it.
	 */
	@BeforeClass
	public static void server() throws Exception {
		startServer();
	}

	/** the SMS code sent to the phone, as its owner reads it */
	static String code(String phone) throws Exception {
		// Waits, idling the UI thread, until the server has printed a code for this phone. It then
		// removes the code, so a later request for the same phone needs a fresh one.
		await(() -> sms.containsKey(phone));
		return sms.remove(phone);
	}

	/**
	 * Returns a different six-digit code: 123456 becomes 123457, and 999999 wraps to 000000 with
	 * its leading zeros kept.
	 */
	static String wrong(String code) {
		return String.format("%06d", (Integer.parseInt(code) + 1) % 1000000);
	}

	static void awaitPage(Activity activity, int page) throws Exception {
		// Pages count from 0. ForgetPassActivity uses the same flipper id, so this works for both
		// screens.
		await(() -> ((ViewFlipper) activity.findViewById(R.id.register_viewflipper)).getDisplayedChild() == page);
	}

	static void back(Activity activity) {
		// Sends only the key-down event, which is the one onKeyDown handles.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	SharedPreferences data() {
		return main.getSharedPreferences("data", Context.MODE_PRIVATE);
	}

	/**
	 * awaitReply waits on the latest dialog, which here is the progress of the request the
	 * register screen makes on opening, so typing never races it.
	 */
	RegisterActivity openRegister(Activity from, int button) throws Exception {
		click(from, button);
		RegisterActivity register = next(from, RegisterActivity.class);
		awaitReply();
		return register;
	}

	/** password page to SMS page: the first press moves to the confirmation field */
	static void passwords(Activity activity, String pass, String repass) {
		type(activity, R.id.register_user_pass, pass);
		type(activity, R.id.register_user_repass, repass);
		click(activity, R.id.register_next);
		click(activity, R.id.register_next);
	}

	/**
	 * Walks all four pages: name, phone, passwords, then the SMS code. It waits for every page
	 * change because most steps wait on the server, and it ends on the AppActivity that
	 * registration starts.
	 */
	AppActivity register(String name, String phone, String pass) throws Exception {
		RegisterActivity register = openRegister(main, R.id.main_register);
		type(register, R.id.register_user_name, name);
		click(register, R.id.register_next);
		awaitPage(register, 1);
		type(register, R.id.register_user_phone, phone);
		click(register, R.id.register_next);
		awaitPage(register, 2);
		passwords(register, pass, pass);
		awaitPage(register, 3);
		type(register, R.id.register_user_message, code(phone));
		click(register, R.id.register_next);
		return next(register, AppActivity.class);
	}

	LoginActivity logout(AppActivity app) throws Exception {
		click(app, R.id.app_logout);
		return next(app, LoginActivity.class);
	}

	@Test
	public void registerEndsInAppWithNewSession() throws Exception {
		AppActivity app = register("alice01", "13800000001", "secret1");
		assertEquals("uid: " + data().getString("uid", ""), text(app, R.id.app_uid));
		assertEquals(32, data().getString("session", "").length());
		assertEquals("alice01", data().getString("username", ""));
		assertFalse(data().contains("password"));
	}

	@Test
	public void registerRefusesBadOrTakenNameDifferentPasswordsAndWrongCode() throws Exception {
		RegisterActivity register = openRegister(logout(register("bobby01", "13800000002", "secret1")), R.id.login_register);
		assertEquals("用户名：字母开头，6-16位字母、数字或下划线", text(register, R.id.register_user_hint));
		type(register, R.id.register_user_name, "_bob");
		click(register, R.id.register_next);
		assertEquals("用户名格式错误", toast());
		// The progress dialog is not showing, so the format check happens before any request is
		// sent.
		assertFalse(dialog().isShowing());
		type(register, R.id.register_user_name, "bobby01");
		click(register, R.id.register_next);
		awaitToast("用户名已被注册");
		awaitPage(register, 0);
		type(register, R.id.register_user_name, "carol01");
		click(register, R.id.register_next);
		awaitPage(register, 1);
		type(register, R.id.register_user_phone, "13800000003");
		click(register, R.id.register_next);
		awaitPage(register, 2);
		passwords(register, "secret1", "secret2");
		awaitToast("两次密码填写不同");
		passwords(register, "secret1", "secret1");
		awaitPage(register, 3);
		// code() is read before being altered, which also removes it from sms.
		type(register, R.id.register_user_message, wrong(code("13800000003")));
		click(register, R.id.register_next);
		awaitToast("验证码错误");
		awaitPage(register, 3);
	}

	@Test
	public void registerBackStepsPagesAndCleanIconsEmptyFields() throws Exception {
		RegisterActivity register = openRegister(main, R.id.main_register);
		View clean = register.findViewById(R.id.register_user_name_clean);
		assertEquals(View.INVISIBLE, clean.getVisibility());
		type(register, R.id.register_user_name, "dave01");
		assertEquals(View.VISIBLE, clean.getVisibility());
		clean.performClick();
		assertEquals("", text(register, R.id.register_user_name));
		assertEquals(View.INVISIBLE, clean.getVisibility());
		type(register, R.id.register_user_name, "dave01");
		click(register, R.id.register_next);
		awaitPage(register, 1);
		back(register);
		awaitPage(register, 0);
		back(register);
		next(register, MainActivity.class);
	}

	@Test
	public void loginByNameOrPhoneOpensAppAndSavesUsernameOnly() throws Exception {
		AppActivity app = register("erin01", "13800000004", "secret1");
		String uid = data().getString("uid", "");
		LoginActivity login = logout(app);
		assertEquals("erin01", text(login, R.id.login_user_name));
		assertEquals("", text(login, R.id.login_user_pass));
		type(login, R.id.login_user_pass, "secret1");
		click(login, R.id.login_login);
		assertEquals("uid: " + uid, text(next(login, AppActivity.class), R.id.app_uid));
		assertFalse(data().contains("password"));
		// A fresh LoginActivity built directly, without going through MainActivity.
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_user_name, "13800000004");
		type(login, R.id.login_user_pass, "secret1");
		click(login, R.id.login_login);
		assertEquals("uid: " + uid, text(next(login, AppActivity.class), R.id.app_uid));
		assertEquals("13800000004", data().getString("username", ""));
	}

	@Test
	public void loginRefusesEmptyFieldsAndShowsServerErrors() throws Exception {
		click(main, R.id.main_login);
		LoginActivity login = next(main, LoginActivity.class);
		click(login, R.id.login_login);
		assertEquals("请输入用户名", toast());
		type(login, R.id.login_user_name, "nobody01");
		click(login, R.id.login_login);
		assertEquals("请输入密码", toast());
		// No dialog exists yet, which shows the empty-field checks sent no request.
		assertNull(dialog());
		click(login, R.id.login_test);
		// The test button fills in this device's test account name, which begins with "test".
		await(() -> text(login, R.id.login_user_name).startsWith("test"));
		type(login, R.id.login_user_pass, "wrongpass");
		click(login, R.id.login_login);
		awaitToast("密码错误");
		type(login, R.id.login_user_name, "nobody01");
		click(login, R.id.login_login);
		awaitDialog("用户不存在，是否注册？");
		confirm();
		next(login, RegisterActivity.class);
	}

	@Test
	public void testAccountIsThisDevicesAndLogsIn() throws Exception {
		assertTrue(UtilDuid.Create(main).getDuid().matches("[0-9a-f]{16}"));
		LoginActivity login = logout(loggedIn());
		String username = text(login, R.id.login_user_name);
		type(login, R.id.login_user_name, "");
		click(login, R.id.login_test);
		await(() -> text(login, R.id.login_user_name).equals(username));
	}

	@Test
	public void forgetPassSetsNewPasswordThatLogsIn() throws Exception {
		LoginActivity login = logout(register("frank01", "13800000005", "secret1"));
		click(login, R.id.login_forgetpass);
		ForgetPassActivity forget = next(login, ForgetPassActivity.class);
		awaitReply();
		View clean = forget.findViewById(R.id.register_user_phone_clean);
		assertEquals(View.INVISIBLE, clean.getVisibility());
		type(forget, R.id.register_user_phone, "13900000009");
		assertEquals(View.VISIBLE, clean.getVisibility());
		click(forget, R.id.register_next);
		awaitToast("该手机号未注册");
		type(forget, R.id.register_user_phone, "13800000005");
		click(forget, R.id.register_next);
		awaitPage(forget, 1);
		passwords(forget, "newpass1", "newpass1");
		awaitPage(forget, 2);
		String code = code("13800000005");
		type(forget, R.id.register_user_message, wrong(code));
		click(forget, R.id.register_next);
		awaitToast("验证码错误");
		type(forget, R.id.register_user_message, code);
		click(forget, R.id.register_next);
		login = next(forget, LoginActivity.class);
		assertEquals("13800000005", text(login, R.id.login_user_name));
		assertEquals("", text(login, R.id.login_user_pass));
		type(login, R.id.login_user_pass, "newpass1");
		click(login, R.id.login_login);
		next(login, AppActivity.class);
	}

	@Test
	public void appSessionOpensNextStartUntilLogout() throws Exception {
		AppActivity app = loggedIn();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		app = next(main, AppActivity.class);
		logout(app);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
