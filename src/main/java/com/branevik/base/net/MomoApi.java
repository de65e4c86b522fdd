/*
 * Sends account requests to the server and delivers the replies on the UI thread. Each public
 * method builds a parameter map and hands it to Api. Api adds the device id, and for user calls
 * the stored uid and session, then form-encodes the map and POSTs it in an AsyncTask to api_url
 * plus the script name. The reply is parsed as JSON and reaches the listener as onError for
 * network or parse failures and for replies with an "error" key; anything else goes to onComplete.
 */
package com.branevik.base.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.branevik.base.R;
import com.branevik.base.activitys.UIActivity;
import com.branevik.base.listener.ApiError;
import com.branevik.base.listener.UIApiListener;
import com.branevik.base.util.UtilDuid;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 帐号服务器接口：表单POST到 api_url + 脚本名，返回JSON
 */
public class MomoApi {
	/**
	 * Supplies resources, preferences and the device id; replies go to listeners bound to this
	 * activity.
	 */
	private UIActivity mContext;

	public MomoApi(UIActivity context) {
		mContext = context;
	}

	public void getreginfo(UIApiListener listener) {
		Api("getreginfo", params(), listener, false);
	}

	public void regcheck(String username, String phone, UIApiListener listener) {
		Api("regcheck", params("username", username, "phone", phone), listener, false);
	}

	public void register(String username, String phone, String pass, String randcode, String message, UIApiListener listener) {
		Api("register", params("username", username, "phone", phone, "pass", pass, "randcode", randcode, "message", message), listener, false);
	}

	public void login(String username, String pass, UIApiListener listener) {
		Api("login", params("username", username, "pass", pass), listener, false);
	}

	public void gettestid(UIApiListener listener) {
		Api("gettestid", params(), listener, false);
	}

	public void forgetpasscheck(String phone, UIApiListener listener) {
		Api("forgetpasscheck", params("phone", phone), listener, false);
	}

	public void forgetpass(String phone, String pass, String randcode, String message, UIApiListener listener) {
		Api("forgetpass", params("phone", phone, "pass", pass, "randcode", randcode, "message", message), listener, false);
	}

	/**
	 * Pairs consecutive arguments as key then value, so params("phone", p) gives {phone=p}. An odd
	 * count throws ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its
	 * last value.
	 */
	private static Map<String, String> params(String... keyValues) {
		Map<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1]);
		}
		return params;
	}

	/**
	 * @param user 以登录用户身份调用：附加保存的 uid 和 session
	 */
	public void Api(final String script, Map<String, String> params, final UIApiListener listener, boolean user) {
		// Copies the caller's map, so the added duid, uid and session never reach it.
		final Map<String, String> mParams = new HashMap<String, String>(params);
		mParams.put("duid", UtilDuid.Create(mContext).getDuid());
		if (user) {
			SharedPreferences mShared = mContext.getSharedPreferences("data", Context.MODE_PRIVATE);
			// Missing stored values are sent as empty strings rather than left out.
			mParams.put("uid", mShared.getString("uid", ""));
			mParams.put("session", mShared.getString("session", ""));
		}
		// The script name is appended as it stands, so api_url must end where a script name can
		// directly follow.
		final String url = mContext.getString(R.string.api_url) + script;
		new AsyncTask<Void, Void, Object>() {
			@Override
			protected Object doInBackground(Void... v) {
				try {
					StringBuilder body = new StringBuilder();
					for (Map.Entry<String, String> param : mParams.entrySet()) {
						// Null values are left out of the body. The separator goes before every
						// pair except the first, giving for example duid=x&phone=y, in HashMap
						// order.
						if (param.getValue() != null) {
							body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
									.append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
						}
					}
					// setDoOutput(true) turns the request into a POST carrying the written body.
					HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
					http.setDoOutput(true);
					http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream os = http.getOutputStream();
					os.write(body.toString().getBytes("UTF-8"));
					os.close();
					// The \A delimiter makes the whole stream one token, so next() returns the
					// entire reply. An empty reply becomes "", which then fails JSON parsing.
					Scanner in = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A");
					String reply = in.hasNext() ? in.next() : "";
					in.close();
					return new JSONObject(reply);
				} catch (IOException e) {
					return new ApiError("网络连接失败", null);
				} catch (JSONException e) {
					return new ApiError("服务器返回数据错误", null);
				}
			}

			@Override
			protected void onPostExecute(Object result) {
				// There are three outcomes. A local failure is passed on as is. A server-reported
				// error has its "error" text and optional "dialog" object wrapped in an ApiError.
				// Everything else counts as success.
				if (result instanceof ApiError) {
					listener.onError((ApiError) result);
				} else if (((JSONObject) result).has("error")) {
					JSONObject json = (JSONObject) result;
					listener.onError(new ApiError(json.optString("error"), json.optJSONObject("dialog")));
				} else {
					listener.onComplete((JSONObject) result);
				}
			}
		}.execute();
	}
}
