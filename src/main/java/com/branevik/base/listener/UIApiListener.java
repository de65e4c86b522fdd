/*
 * Routes a request's outcome back to the screen that started it. On success it hides that
 * activity's progress and hands the JSON to the subclass's onUIComplete; errors go straight to the
 * activity's onUIError.
 */
package com.branevik.base.listener;

import com.branevik.base.activitys.UIActivity;

import org.json.JSONObject;

public abstract class UIApiListener {
	private UIActivity mActivity;

	public UIApiListener(UIActivity activity) {
		mActivity = activity;
	}

	public void onComplete(JSONObject json) {
		mActivity.ProgressHide();
		onUIComplete(json);
	}

	public void onError(ApiError error) {
		mActivity.onUIError(error);
	}

	public abstract void onUIComplete(JSONObject json);
}
