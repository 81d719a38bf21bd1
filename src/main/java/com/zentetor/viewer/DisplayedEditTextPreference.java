package com.zentetor.viewer;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

import com.zentetor.resources.AppResources;

/**
 * Subclass of EditTextPreference to show edited text as summary.
 * Use * as summary for password data.
 */
public class DisplayedEditTextPreference extends EditTextPreference {
	/**
	 * Shows the stored text as the summary; when the edit field's input type is a text or number
	 * password variation, each character is shown as '*'.
	 */
	public DisplayedEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	public DisplayedEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DisplayedEditTextPreference(Context context) {
		super(context);
	}

	private boolean isPassword() {
		// Compares the class and variation of the edit field's input type with the password variations.
		int type = getEditText().getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
		return type == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
				|| type == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
				|| type == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
				|| type == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// Runs after both OK and cancel, so the summary always matches the stored text.
		setupSummary();
	}

	@Override
	public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		super.onSetInitialValue(restoreValue, defaultValue);
		setupSummary();
	}

	/**
	 * Set summary from stored preference
	 */
	void setupSummary() {
		String txt = getText();
		if (txt != null && txt.length()>0) {
			// Regex "." masks one character each, e.g. "abc1" becomes "****"; line breaks are not
			// matched and stay.
			setSummary(this.isPassword() ? txt.replaceAll(".", "*") : txt);
		} else {
			// A null or empty value shows the "not set" text.
			setSummary(AppResources.StringResources.settings_generic_notset);
		}

	}
}
