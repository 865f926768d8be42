package com.ralvotec.security.common;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * For one-digit boxes: a typed digit moves the focus to the next box; the last box (next is
 * itself) hides the keyboard instead.
 */
public class WCodeTextWatcher implements TextWatcher {

	private final EditText current;
	private final EditText next;
	private final Activity activity;

	public WCodeTextWatcher(EditText current, EditText next, Activity activity) {
		this.current = current;
		this.next = next;
		this.activity = activity;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		if (s.length() == 0)
			return;
		if (next != current) {
			next.requestFocus();
			return;
		}
		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (keyboard != null)
			keyboard.hideSoftInputFromWindow(current.getWindowToken(), 0);
	}
}
