/*
 * A switch that remembers its listener, so its state can be changed without that listener hearing
 * about it.
 */
package com.branevik.base.ui;

import android.content.Context;
import android.widget.Switch;

/**
 * 开关：setCheckedSilently 改变状态但不通知监听者
 */
public class IOSSwitchButton extends Switch {
	private OnCheckedChangeListener mListener;

	public IOSSwitchButton(Context context) {
		super(context);
	}

	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		mListener = listener;
		super.setOnCheckedChangeListener(listener);
	}

	/**
	 * Detaches the listener around setChecked and then reattaches the remembered one, so this
	 * change is never reported.
	 */
	public void setCheckedSilently(boolean checked) {
		super.setOnCheckedChangeListener(null);
		setChecked(checked);
		super.setOnCheckedChangeListener(mListener);
	}
}
