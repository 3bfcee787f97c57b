package com.lanmetra.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * An EditText that tells a listener of the keys it sees before the input method handles them
 * (back while the keyboard is up, enter), so a screen can end editing (SettingsAdapter).
 */
public class EditTextIme extends EditText {

	public interface OnImeListener {
		void onImeKey(int keyCode, KeyEvent event);
	}

	private OnImeListener onImeListener;

	public EditTextIme(Context context) {
		super(context);
	}

	public EditTextIme(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EditTextIme(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setOnImeListener(OnImeListener onImeListener) {
		this.onImeListener = onImeListener;
	}

	/**
	 * This runs before the input method sees the key, so the listener hears back even while the
	 * keyboard is up. The listener only observes, and the default handling always follows.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		if (onImeListener != null) {
			onImeListener.onImeKey(keyCode, event);
		}
		return super.onKeyPreIme(keyCode, event);
	}
}
