/*
 * Asks the user to confirm payment of an order id. Confirming shows progress and calls the
 * server's pay script as the logged-in user. On success it calls the activity's OnPaySuessful;
 * errors go through UIApiListener to the activity.
 */
package com.branevik.base.ui;

import android.content.DialogInterface;

import com.branevik.base.activitys.UIActivity;
import com.branevik.base.listener.UIApiListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 支付对话框：确认后以登录用户身份调用服务器的 pay 脚本
 */
public class IOSDialogPay extends IOSDialog {
	private UIActivity mActivity;
	private String mPayuid;

	public IOSDialogPay(UIActivity activity, String payuid) {
		super(activity);
		mActivity = activity;
		mPayuid = payuid;
	}

	@Override
	public IOSDialog Builder() {
		super.Builder();
		setTitle("支付");
		setMessage("支付订单：" + mPayuid);
		setNegativeButton("取消", null);
		setPositiveButton("确认支付", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Map<String, String> params = new HashMap<String, String>();
				params.put("payuid", mPayuid);
				mActivity.ProgressMessage("正在支付");
				// The final true adds the stored uid and session, so the request carries the
				// session that AppActivity saved.
				mActivity.getMomoApi().Api("pay", params, new UIApiListener(mActivity) {
					@Override
					public void onUIComplete(JSONObject json) {
						mActivity.OnPaySuessful();
					}
				}, true);
			}
		});
		return this;
	}
}
