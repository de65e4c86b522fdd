/*
 * A progress dialog built on IOSDialog. Back and outside touches cannot cancel it, the progress
 * bar is shown, and its buttons leave it open, so the caller decides when it closes.
 */
package com.branevik.base.ui;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.branevik.base.R;

/**
 * 进度对话框：按钮不自动关闭对话框，由调用者关闭
 */
public class IOSProgressBar extends IOSDialog {
	public IOSProgressBar(Context context) {
		super(context);
		mDismissOnClick = false;
	}

	@Override
	public IOSProgressBar Builder() {
		super.Builder();
		setCancelable(false);
		findViewById(R.id.dialog_progress).setVisibility(View.VISIBLE);
		return this;
	}

	public IOSProgressBar setprogress(int progress) {
		((ProgressBar) findViewById(R.id.dialog_progress)).setProgress(progress);
		return this;
	}

	/**
	 * Only relabels the confirm button. Unlike the inherited overload, it changes neither
	 * visibility nor the click handler, so a button still hidden by Builder stays hidden.
	 */
	public IOSDialog setPositiveButton(String text) {
		((Button) findViewById(R.id.dialog_positive)).setText(text);
		return this;
	}
}
