/*
 * Shared base for the Robolectric tests. It starts the account server as a child Java process and
 * collects SMS codes from its output. It also builds MainActivity before each test and offers
 * helpers to type, click, read views and wait. Requests run on background threads and finish on
 * the main looper, so await idles that looper in a loop until a condition holds or ten seconds
 * pass.
 */
package com.branevik.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.branevik.base.activitys.AppActivity;
import com.branevik.base.activitys.LoginActivity;
import com.branevik.base.activitys.MainActivity;
import com.branevik.base.ui.IOSDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Every test begins at the app's start, MainActivity; the account server stand-in runs as a child process. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Static, so one process serves a whole test class; stopServer clears it.
	 */
	private static Process server;
	/** the SMS codes that the stand-in's gateway sent, by phone */
	protected static final Map<String, String> sms = new ConcurrentHashMap<String, String>();
	protected MainActivity main;

	protected static void startServer() throws Exception {
		// Runs the server source file with the JVM that runs the tests, relative to the working
		// directory. Stderr is merged into stdout so one reader sees everything.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/MomoServer.java")
				.redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
		// The first line must announce the server before any test begins.
		if (!out.readLine().startsWith("MomoServer listening")) fail("server did not start");
		// A background thread drains the rest of the output, which also keeps the child from
		// blocking on a full pipe.
		new Thread() {
			public void run() {
				try {
					for (String line; (line = out.readLine()) != null;) {
						// A line such as "SMS 13800000001: 123456" stores 123456 under
						// 13800000001. The phone runs from index 4 to the colon, and the code
						// starts two characters after the colon.
						if (line.startsWith("SMS ")) sms.put(line.substring(4, line.indexOf(':')), line.substring(line.indexOf(':') + 2));
					}
				} catch (Exception e) {
				}
			}
		}.start();
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			// waitFor makes sure the process has exited before the next class starts another.
			server.waitFor();
			server = null;
		}
	}

	@Before
	public void startApp() {
		// setup runs create, start and resume, so MainActivity may already have started its next
		// screen.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** idles the UI thread until the condition holds, as the server's replies come in */
	protected static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 10 ms for up to 10 s. Each round idles the main looper first, so results
		// posted to it are delivered before the condition is checked.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
		}
		fail("timed out");
	}

	/** waits for the request to end: its progress hidden */
	protected static void awaitReply() throws Exception {
		// Treats the latest dialog as the progress dialog; one must already exist.
		await(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** the activity that from started, as the system would start it */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
		// Takes the started intent off the queue, checks its target class, and builds that
		// activity with the same intent so its extras arrive as they would in the app.
		await(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void awaitToast(final String text) throws Exception {
		await(() -> text.equals(toast()));
	}

	protected static void awaitDialog(final String message) throws Exception {
		// Looks up the latest dialog every round, because a new dialog can replace the one that
		// was showing.
		await(() -> dialog() instanceof IOSDialog && dialog().isShowing() && text(dialog(), R.id.dialog_message).equals(message));
	}

	protected static void confirm() {
		// Presses the confirm button of the most recent dialog.
		dialog().findViewById(R.id.dialog_positive).performClick();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** logs in with this device's test account */
	protected AppActivity loggedIn() throws Exception {
		click(main, R.id.main_login);
		LoginActivity login = next(main, LoginActivity.class);
		click(login, R.id.login_test);
		await(() -> text(login, R.id.login_user_name).length() > 0);
		click(login, R.id.login_login);
		return next(login, AppActivity.class);
	}
}
