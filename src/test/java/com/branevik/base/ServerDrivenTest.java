/*
 * Tests the app's server-driven behaviour from a logged-in screen: dialogs described by JSON,
 * posts to scripts, a switch that saves its state, the pay dialog and app update downloads.
 * Recorder subclasses AppActivity to capture what reaches the success hooks. It is built from the
 * logged-in AppActivity's intent, so it has that activity's uid and session extras. JSON is
 * written with single quotes, which json() turns into double quotes.
 */
package com.branevik.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import com.branevik.base.activitys.AppActivity;
import com.branevik.base.activitys.LoginActivity;
import com.branevik.base.activitys.MainActivity;
import com.branevik.base.activitys.RegisterActivity;
import com.branevik.base.ui.IOSSwitchButton;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

public class ServerDrivenTest extends AppTest {
	@BeforeClass
	public static void server() throws Exception {
		// Started once for the class; AppTest's AfterClass stops it.
		startServer();
	}

	/** a screen of the app that shows what reaches its hooks */
	public static class Recorder extends AppActivity {
		JSONObject posted;
		boolean paid;

		@Override
		public void OnPostSuessful(JSONObject json) {
			posted = json;
		}

		@Override
		public void OnPaySuessful() {
			paid = true;
		}
	}

	Recorder app() throws Exception {
		// Logs in with the test account, then builds a Recorder from that screen's intent.
		return Robolectric.buildActivity(Recorder.class, loggedIn().getIntent()).setup().get();
	}

	static JSONObject json(String text) throws Exception {
		// Swaps every single quote for a double quote, so text cannot contain a literal
		// apostrophe.
		return new JSONObject(text.replace('\'', '"'));
	}

	@Test
	public void dialogShowsServerTextsAndConfirmCarriesOutItsAction() throws Exception {
		Recorder app = app();
		app.dialogJson(json("{'title':'更新','hint':'<b>新版本</b>','confirm':'打开','openurl':'http://localhost/news'}"));
		Dialog dialog = dialog();
		assertEquals("更新", text(dialog, R.id.dialog_title));
		assertEquals("新版本", text(dialog, R.id.dialog_message));
		assertEquals("打开", text(dialog, R.id.dialog_positive));
		assertEquals(View.GONE, dialog.findViewById(R.id.dialog_negative).getVisibility());
		confirm();
		assertFalse(dialog.isShowing());
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost/news", view.getDataString());

		app.dialogJson(json("{'cancel':'取消','clip':'ABC123'}"));
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.dialog_negative).getVisibility());
		confirm();
		ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("ABC123", clip.getPrimaryClip().getItemAt(0).getText().toString());

		app.dialogJson(json("{'post':{'script':'setting','params':{'value':'1'}}}"));
		confirm();
		// The post action reaches OnPostSuessful once the server answers, and the reply is
		// expected to carry the sent value back.
		await(() -> app.posted != null && app.posted.optString("value").equals("1"));

		app.dialogJson(json("{'login':1}"));
		confirm();
		next(app, LoginActivity.class);
		// The register action is checked from main, which has no logged-in user.
		main.dialogJson(json("{'register':1}"));
		confirm();
		next(main, RegisterActivity.class);
	}

	@Test
	public void postJsonSendsItsAndTheCallersParamsForTheUser() throws Exception {
		Recorder app = app();
		Map<String, String> own = new HashMap<String, String>();
		own.put("value", "7");
		app.postJson(json("{'script':'setting','params':{'other':'x'},'toast':'正在保存','progress':'请稍后'}"), own);
		assertEquals("正在保存", toast());
		assertTrue(dialog().isShowing());
		await(() -> app.posted != null);
		assertEquals("7", app.posted.optString("value"));
		assertFalse(dialog().isShowing());
	}

	@Test
	public void switchSendsItsStateAndTakesTheAnswerWithoutSendingAgain() throws Exception {
		final Recorder app = app();
		final IOSSwitchButton button = new IOSSwitchButton(app);
		final JSONObject setting = json("{'script':'setting','progress':'正在保存'}");
		final int[] sent = { 0 };
		button.setOnCheckedChangeListener((view, checked) -> {
			sent[0]++;
			app.checkBoxJson(setting, button);
		});
		button.setChecked(true);
		button.setCheckedSilently(false);
		awaitReply();
		// The answer restores the checked state without another send, as sent stays at 1.
		assertTrue(button.isChecked());
		assertEquals(1, sent[0]);

		// Overwrites the stored session, so the server refuses the next user call.
		app.getSharedPreferences("data", Context.MODE_PRIVATE).edit().putString("session", "expired").commit();
		button.setChecked(false);
		awaitDialog("登录已失效，请重新登录");
		confirm();
		next(app, LoginActivity.class);
	}

	@Test
	public void payDialogCallsBillingWhichAnswersUnpaid() throws Exception {
		Recorder app = app();
		app.dialogJson(json("{'hint':'开通会员','payuid':'vip30'}"));
		confirm();
		awaitDialog("支付订单：vip30");
		confirm();
		awaitToast("支付未完成：计费服务不可用");
		assertFalse(app.paid);
	}

	@Test
	public void updateDownloadsThenInstallsOrOffersTheWebsite() throws Exception {
		// Serves files from an in-process HTTP server on a free port. app.apk is 5000 bytes sent
		// at once; slow.apk is 1,000,000 bytes in 1000 chunks 10 ms apart, which leaves time to
		// cancel.
		HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		files.createContext("/app.apk", exchange -> {
			exchange.sendResponseHeaders(200, 5000);
			exchange.getResponseBody().write(new byte[5000]);
			exchange.close();
		});
		files.createContext("/slow.apk", exchange -> {
			exchange.sendResponseHeaders(200, 1000000);
			try {
				for (int i = 0; i < 1000; i++, Thread.sleep(10)) exchange.getResponseBody().write(new byte[1000]);
			} catch (Exception e) {
			}
			exchange.close();
		});
		files.start();
		String site = "http://localhost:" + files.getAddress().getPort();
		// Marks external storage as mounted, since the file is expected under getExternalFilesDir.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		try {
			main.dialogJson(json("{'install':'" + site + "/app.apk'}"));
			confirm();
			await(() -> shadowOf(main).peekNextStartedActivity() != null);
			// The file lands in the app's external download folder under a fixed name. It is
			// handed to the installer as a file URI with the package-archive type.
			File apk = new File(main.getExternalFilesDir("download"), "zhaomomo.apk");
			assertEquals("file://" + apk, shadowOf(main).peekNextStartedActivity().getDataString());
			assertEquals("application/vnd.android.package-archive", shadowOf(main).getNextStartedActivity().getType());
			assertEquals(5000, apk.length());
			assertFalse(dialog().isShowing());

			// A missing file turns the dialog into an error whose confirm button offers the
			// openurl site.
			main.dialogJson(json("{'install':'" + site + "/missing.apk','openurl':'" + site + "/news'}"));
			confirm();
			await(() -> text(dialog(), R.id.dialog_message).equals("文件下载失败"));
			assertEquals("网站更新", text(dialog(), R.id.dialog_positive));
			confirm();
			assertEquals(site + "/news", shadowOf(main).getNextStartedActivity().getDataString());

			main.dialogJson(json("{'install':'" + site + "/slow.apk'}"));
			confirm();
			Dialog bar = dialog();
			// This confirm presses the progress dialog's button. The button is relabelled and the
			// dialog stays open until the download stops, after which nothing is started.
			confirm();
			assertEquals("正在取消", text(bar, R.id.dialog_positive));
			await(() -> !bar.isShowing());
			assertNull(shadowOf(main).getNextStartedActivity());

			// A malformed URL is refused with a toast.
			main.dialogJson(json("{'install':'not a url'}"));
			confirm();
			assertEquals("下载地址错误！", toast());
		} finally {
			// Stops the file server even when an assertion fails.
			files.stop(0);
		}
	}
}
