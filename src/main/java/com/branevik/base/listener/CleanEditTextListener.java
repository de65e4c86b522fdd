/*
 * Ties a clear icon to a text field. The icon is visible only while the field holds text, and
 * tapping it empties the field, which in turn hides the icon through the same text watcher.
 */
package com.branevik.base.listener;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * 输入框有内容时显示清除图标，点击图标清空输入框
 */
public class CleanEditTextListener implements TextWatcher, View.OnClickListener {
	private EditText mEdit;
	private ImageView mClean;

	public CleanEditTextListener(EditText edit, ImageView clean) {
		mEdit = edit;
		mClean = clean;
		mEdit.addTextChangedListener(this);
		mClean.setOnClickListener(this);
		// Applies the rule once at the start, so a field that starts with text shows the icon and
		// an empty one hides it.
		afterTextChanged(mEdit.getText());
	}

	@Override
	public void afterTextChanged(Editable s) {
		// INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift as text
		// comes and goes.
		mClean.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void onClick(View v) {
		mEdit.setText("");
	}
}
