/*
 * Builds a message dialog with a title, a confirm button and a cancel button. Builder must run
 * first: it inflates the layout that every setter looks up, and it hides both buttons by giving
 * them empty text. The setters return this for chaining. A button appears once it is given
 * non-empty text. A click dismisses the dialog when mDismissOnClick is set, then reports the
 * button as BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
package com.branevik.base.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.branevik.base.R;

/**
 * 提示对话框：标题、内容、确认和取消按钮（文字为空则不显示）
 */
public class IOSDialog extends Dialog {
	/** 点击按钮时先关闭对话框 */
	protected boolean mDismissOnClick = true;

	public IOSDialog(Context context) {
		super(context);
	}

	public IOSDialog Builder() {
		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_ios);
		setButton(R.id.dialog_positive, "", null);
		setButton(R.id.dialog_negative, "", null);
		return this;
	}

	public IOSDialog setTitle(String title) {
		((TextView) findViewById(R.id.dialog_title)).setText(title);
		return this;
	}

	public IOSDialog setMessage(CharSequence message) {
		((TextView) findViewById(R.id.dialog_message)).setText(message);
		return this;
	}

	public IOSDialog setPositiveButton(String text, DialogInterface.OnClickListener listener) {
		return setButton(R.id.dialog_positive, text, listener);
	}

	public IOSDialog setNegativeButton(String text, DialogInterface.OnClickListener listener) {
		return setButton(R.id.dialog_negative, text, listener);
	}

	private IOSDialog setButton(final int id, String text, final DialogInterface.OnClickListener listener) {
		Button button = findViewById(id);
		button.setText(text);
		// Null or empty text hides the button with GONE, so a one-button dialog leaves no gap for
		// the other.
		button.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is read at click time, so a subclass that clears it in its constructor
				// keeps the dialog open.
				if (mDismissOnClick) {
					dismiss();
				}
				if (listener != null) {
					// The id is captured per button, so one listener can tell which was pressed
					// from the which argument.
					listener.onClick(IOSDialog.this, id == R.id.dialog_positive ? BUTTON_POSITIVE : BUTTON_NEGATIVE);
				}
			}
		});
		return this;
	}
}
