/*
 * An abstract base activity that gives subclasses shared UI helpers: toasts, one blocking progress
 * dialog, field checks, clipboard copy, and navigation to screens whose classes are registered
 * once in static fields. Server-driven actions flow through JSON. dialogJson shows a dialog whose
 * confirm button acts on whichever key the JSON holds. postJson sends a script request through the
 * lazily built MomoApi and passes replies to the overridable OnPostSuessful hook. Login state
 * lives in the "data" shared preferences, where autoLogin reads uid and session and most
 * navigation methods clear them. The back key and the exit dialog both end in dismiss.
 */
package com.branevik.base.activitys;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.branevik.base.listener.ApiError;
import com.branevik.base.listener.UIApiListener;
import com.branevik.base.net.MomoApi;
import com.branevik.base.ui.IOSDialog;
import com.branevik.base.ui.IOSDialogPay;
import com.branevik.base.ui.IOSSwitchButton;
import com.branevik.base.util.UtilUpdate;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public abstract class UIActivity extends AppCompatActivity {
	/**
	 * Reused only by non-waiting toasts, so a new message replaces the one on screen instead of
	 * queueing behind it; it stays null until the first such call.
	 */
	private Toast mToast;
	/**
	 * At most one progress dialog per activity; the field is null whenever none is showing, which
	 * ProgressMessage and ProgressHide rely on.
	 */
	private ProgressDialog mProgressDialog;
	private MomoApi mMomoApi;
	
	/**
	 * These are static, so one setActivityClass call serves every UIActivity subclass; each stays
	 * null until set, and the matching OnBack method then does nothing.
	 */
	private static Class<?> mainActivityClass;
	private static Class<?> loginActivityClass;
	private static Class<?> registerActivityClass;
	private static Class<?> forgetpassActivityClass;
	private static Class<?> appActivityClass;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


	/**
	 * Back is consumed here: it opens the exit confirmation through OnClickBack and returns false
	 * rather than letting the superclass handle it, while every other key gets default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret=true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			OnClickBack(getWindow().getCurrentFocus());
			ret=false;
			break;
		default:			
			ret=super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}
    /**
     * 返回方法
     */
    public void OnClickBack(View v){
    	exit();
    }
    
    /**
     * Closes any progress dialog and clears the field before finishing the activity; this runs
     * from onDestroy, from exit and after each successful navigation.
     */
    public void dismiss(){
    	if(mProgressDialog!=null){
    		mProgressDialog.dismiss();
    		mProgressDialog=null;
    	}
    	finish();
    }
    public void ToastMessage(Spanned message) {
    	ToastMessage(message,true);
    }
    public void ToastMessage(String message) {
    	ToastMessage(message,true);
    }
    /**
     * When wait is true, a fresh centered toast is built on each call, so messages queue and each
     * one is seen; when false, mToast is reused and its text swapped. Null or empty messages are
     * ignored.
     */
    public void ToastMessage(String message,boolean wait) {
		if(message!=null && message.length()!=0){
			if(wait){
				Toast mwToast=Toast.makeText(this, message, Toast.LENGTH_SHORT);
				mwToast.setGravity(Gravity.CENTER,0,0);
				mwToast.show();
			}else{
				if(mToast==null){
					mToast=Toast.makeText(this, message, Toast.LENGTH_SHORT);
					mToast.setGravity(Gravity.CENTER,0,0);
				}else{
					mToast.setText(message);
				}
				mToast.show();
			}
		}
	}
    /**
     * Same rules as the String version, used for styled text such as Html.fromHtml output.
     */
    public void ToastMessage(Spanned message,boolean wait) {
		if(message!=null && message.length()!=0){
			if(wait){
				Toast mwToast=Toast.makeText(this, message, Toast.LENGTH_SHORT);
				mwToast.setGravity(Gravity.CENTER,0,0);
				mwToast.show();
			}else{
				if(mToast==null){
					mToast=Toast.makeText(this, message, Toast.LENGTH_SHORT);
					mToast.setGravity(Gravity.CENTER,0,0);
				}else{
					mToast.setText(message);
				}
				mToast.show();
			}
		}
	}
    /**
     * An existing dialog is reused and only its message changes; a new one is indeterminate and
     * not cancelable, so it stays until ProgressHide or dismiss.
     */
    public void ProgressMessage(String message) {
		if(mProgressDialog==null){
			mProgressDialog= new ProgressDialog(this);
			mProgressDialog.setMessage(message);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}else{
			mProgressDialog.setMessage(message);
			mProgressDialog.show();
		}
    }
    /**
     * Nulling the field makes the next ProgressMessage build a fresh dialog.
     */
    public void ProgressHide(){
    	if(mProgressDialog!=null){
    		mProgressDialog.hide();
    		mProgressDialog.dismiss();
    		mProgressDialog=null;
    	}
    }
    /**
     * Progress is hidden first so the error is not covered. An error that carries a JSON dialog
     * description goes to dialogJson; otherwise errorMessage is shown as HTML in a toast.
     */
    public void onUIError(ApiError error){
    	ProgressHide();
    	if (error.errorDialog!=null) {
    		dialogJson(error.errorDialog);
		}else {
			ToastMessage(Html.fromHtml(error.errorMessage));
		}
    }
    /**
     * Empty hook that postJson calls with the reply JSON; subclasses override it to use results.
     */
    public void OnPostSuessful(JSONObject json){
    	
    }
    public void OnPaySuessful(){
    	
    }
    public void OnNull(View v){
    	
    }
    /**
     * Builds a dialog from the keys title, hint (HTML), confirm and cancel, with defaults for
     * title and confirm; a null json shows nothing. On confirm, the first key present among
     * install, openurl, payuid, login, register, clip and post, checked in that order, picks the
     * action. For example, JSON with both openurl and post only opens the URL.
     */
    public void dialogJson(final JSONObject json){
    	if(json!=null){
    		new IOSDialog(this).Builder()
	    	.setTitle(json.optString("title", "提示"))
	    	.setMessage(Html.fromHtml(json.optString("hint")))
	    	.setPositiveButton(json.optString("confirm", "确认"), new DialogInterface.OnClickListener() {	
				public void onClick(DialogInterface dialog, int which) {
					if(json.has("install")){
						new UtilUpdate(UIActivity.this).install(json.optString("install","http://www.vendor.example/app.apk"),json.optString("openurl", "http://www.vendor.example"));
					}else if(json.has("openurl")){
						Uri uri = Uri.parse(json.optString("openurl", "http://www.vendor.example"));
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
					    startActivity(it);
					}else if(json.has("payuid")){
						new IOSDialogPay(UIActivity.this,json.optString("payuid",null)).Builder().show();	
					}else if(json.has("login")){
						OnBackLogin();
					}else if(json.has("register")){
						OnBackRegister();
					}else if(json.has("clip")){
						// Clipboard copy here needs API 11, so older devices get a toast instead.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							setClipTextView(json.optString("clip"));
						} else {
							ToastMessage("版本过低无法复制");
						}
					}else if(json.has("post")){
						postJson(json.optJSONObject("post"));
					}
				}
			})
	    	.setNegativeButton(json.optString("cancel",""), null)
	    	.show();
    	}
    }
    public void postJson(JSONObject json){
    	postJson(json, null);
    }
    /**
     * Does nothing unless json has script, and a null Params is replaced by a new map. Entries
     * from json params overwrite same keys, so Params {a:1} plus params {a:2,b:3} sends {a:2,b:3}.
     * The optional toast and progress show before the request.
     */
    public void postJson(JSONObject json,Map<String, String> Params){
    	if(json!=null && json.has("script")){
    		if(Params==null){
    			Params=new HashMap<String, String>();
    		}
    		if(json.has("params")){
    			JSONObject mjson = json.optJSONObject("params");
        		Iterator<String> it=mjson.keys();
        		while(it.hasNext()){
        			String key = it.next();
        			Params.put(key, mjson.optString(key));
        		}
    		}
    		if(json.has("toast")){
    			ToastMessage(Html.fromHtml(json.optString("toast")));
    		}
    		if(json.has("progress")){
    			ProgressMessage(json.optString("progress"));
    		}
    		getMomoApi().Api(json.optString("script"), Params, new UIApiListener(this) {					
    			@Override
    			public void onUIComplete(JSONObject json) {
    				OnPostSuessful(json);
    			}
    		},true);
    	}
    }
    /**
     * Sends the switch state to the script as value "1" or "0". If the reply holds value, the
     * switch is set through setCheckedSilently to value > 0; for example, a reply value of 0
     * unchecks it.
     */
    public void checkBoxJson(JSONObject json,final IOSSwitchButton button){
    	if(button!=null && json!=null && json.has("script")){
    		if(json.has("toast")){
    			ToastMessage(Html.fromHtml(json.optString("toast")));
    		}
    		if(json.has("progress")){
    			ProgressMessage(json.optString("progress"));
    		}
    		Map<String, String> Params=new HashMap<String, String>();
    		Params.put("value", button.isChecked() ? "1":"0" );
    		getMomoApi().Api(json.optString("script"), Params, new UIApiListener(this) {					
    			@Override
    			public void onUIComplete(JSONObject json) {
    				if (json.has("value")) {
						button.setCheckedSilently(json.optInt("value")>0);
					}
    			}
    		},true);
    	}
    }
    /**
     * Copies the text as plain text; when the clipboard service is null, a failure toast is shown
     * instead.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setClipTextView(String text) {
    	ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE); 
    	if(clip==null){
    		ToastMessage("复制失败");
    	}else{
			ClipData mClip = ClipData.newPlainText("vendor",text); 
            clip.setPrimaryClip(mClip); 
    	}
    	
    }
    public void setTextView(TextView mTextView,Spanned text) {
    	if (mTextView != null) {
    		mTextView.setText(text);
		}
	}
    public void setTextView(TextView mTextView,CharSequence text) {
    	if (mTextView != null) {
    		mTextView.setText(text);
		}
	}
    /**
     * Returns the trimmed text, or "" for a null field, so callers never get null; for example, "
     * ab " gives "ab".
     */
    public String getEditText(EditText edit) {
    	return (edit == null ? "" : edit.getText().toString().trim());
    }
    /**
     * True means invalid: the whole trimmed text must match rex, and on a mismatch the field gets
     * focus. A null field or a null or empty pattern returns false. For example, rex "\\d{4}" with
     * "12a4" returns true.
     */
    public boolean checkEditEmpty(EditText edit,String rex) {
    	boolean ret=false;
        if (edit != null && rex != null && rex.length() != 0) {
            Pattern p = Pattern.compile(rex);
            Matcher m = p.matcher(getEditText(edit));
            if (!m.matches()) {
                setfocus (edit);
                ret = true;
            }
        }
        return ret;
    }
    /**
     * True when the trimmed text is empty, which also focuses the field; input of only spaces
     * counts as empty, and a null field returns false.
     */
    public boolean checkEditEmpty(EditText edit) {
    	boolean ret=false;
        if (edit != null && isEmpty(getEditText(edit))) {
            setfocus (edit);
            ret = true;
        }
        return ret;
    }
    /**
     * The view is made focusable in both modes first, because requestFocus does not take effect on
     * a view that cannot hold focus.
     */
    public void setfocus(View edit){
    	edit.setFocusable(true);
    	edit.setFocusableInTouchMode(true);
        edit.requestFocus();
    }
    public boolean isEmpty(String str) {
        return ((str == null || str.length() <= 0) ? true : false);
    }
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	dismiss();
    }
    /**
     * Confirming runs dismiss and then ends the process with System.exit(0); cancel leaves
     * everything as it is.
     */
    public void exit(){
    	new IOSDialog(this).Builder().setTitle("提示").setMessage("是否退出程序")
		.setNegativeButton("取消", null)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {				
				dismiss();
				System.exit(0);
			}
		}).show();
    }
    
    /**
     * Created on first use and then reused for the life of the activity.
     */
    public MomoApi getMomoApi(){
    	if(mMomoApi==null){
    		mMomoApi=new MomoApi(this);
    	}
    	return mMomoApi;
    }

	/**
	 * An instance method that writes static fields, so classes registered from any activity apply
	 * to all of them; passing null turns a route off.
	 */
	public void setActivityClass(Class<?> mainActivityClass,
			Class<?> loginActivityClass, Class<?> registerActivityClass,
			Class<?> forgetpassActivityClass, Class<?> appActivityClass) {
		UIActivity.mainActivityClass = mainActivityClass;
		UIActivity.loginActivityClass = loginActivityClass;
		UIActivity.registerActivityClass = registerActivityClass;
		UIActivity.forgetpassActivityClass = forgetpassActivityClass;
		UIActivity.appActivityClass = appActivityClass;
	}
    /**
     * The main, login, register and forget-password routes blank the stored uid and session, start
     * the target, then finish this activity.
     */
    public void OnBackMain(){
    	if(mainActivityClass!=null){
    		cleanUidData();
    		Intent intent = new Intent(this,mainActivityClass);
    		startActivity(intent);
    		dismiss();
    	}  	
    }
    public void OnBackLogin(View v){
    	OnBackLogin();
    }
    public void OnBackLogin(){
    	if(loginActivityClass!=null){
    		cleanUidData();
    		Intent intent = new Intent(this,loginActivityClass);
    		startActivity(intent);
    		dismiss();
    	} 	
    }
    public void OnBackRegister(View v){
    	OnBackRegister();
    }
    public void OnBackRegister(){
    	if(registerActivityClass!=null){
    		cleanUidData();
    		Intent intent = new Intent(this,registerActivityClass);
    		startActivity(intent);
    		dismiss();
    	}    	
    }
    public void OnBackForgetPass(View v){
    	OnBackForgetPass();
    }
    public void OnBackForgetPass(){
    	if(forgetpassActivityClass!=null){
    		cleanUidData();
    		Intent intent = new Intent(this,forgetpassActivityClass);
    		startActivity(intent);
    		dismiss();
    	}    	
    }
    /**
     * The uid and session travel as extras under those names; unlike the other routes, this one
     * keeps the stored login data.
     */
    public void OnBackApp(String uid,String session){
    	if(appActivityClass!=null){
    		Intent intent = new Intent(this,appActivityClass);
    		Bundle bundle = new Bundle();
    		bundle.putString("uid", uid);
    		bundle.putString("session", session);
    		intent.putExtras(bundle );
    		startActivity(intent);
    		dismiss();
    	}    	
    }
	/**
	 * Blanks username and password in the "data" preferences; commit writes synchronously.
	 */
	public void cleanUserData() {
		SharedPreferences mShared = getSharedPreferences("data", MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mShared.edit();
		mEditor.putString("username", "");
		mEditor.putString("password", "");
		mEditor.commit();
	}
	/**
	 * Blanking uid and session makes autoLogin skip the app screen.
	 */
	public void cleanUidData() {
		SharedPreferences mShared = getSharedPreferences("data", MODE_PRIVATE);
		SharedPreferences.Editor mEditor = mShared.edit();
		mEditor.putString("uid", "");
		mEditor.putString("session", "");
		mEditor.commit();
	}
	/**
	 * Opens the app screen only when both stored values are non-empty; for example, a saved uid
	 * with an empty session does nothing.
	 */
	public void autoLogin(){
		SharedPreferences mShared = getSharedPreferences("data", MODE_PRIVATE);
		String uid=mShared.getString("uid", "");
		String session=mShared.getString("session", "");
		if(!isEmpty(uid)&&!isEmpty(session)){
			OnBackApp(uid, session);
		}
	}
}
