/*
 * Builds alert dialogs whose title and body come from inflated custom layouts instead of the
 * platform's own areas. The constructor installs the title layout with setCustomTitle and the
 * message layout with setView, keeping references to their views. The overridden setTitle,
 * setMessage and setIcon then write straight into those views and return FlirBuilder, so chained
 * calls keep this type. Calling setView again on this builder would replace the message layout and
 * lose the message.
 */
package com.zentetor.flirsdk.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentetor.resources.AppResources;

public class FlirBuilder extends AlertDialog.Builder {
	private final ImageView icon;
	private final TextView title;
	private final ProgressBar progressIndicator;
	private final TextView message;

	public FlirBuilder(Context context) {
		super(context);

		View titleImpl = View.inflate(context, AppResources.LayoutIds.alert_dialog_title, null);
		title = (TextView) titleImpl.findViewById(AppResources.IdResources.alertTitle);
		icon = (ImageView) titleImpl.findViewById(AppResources.IdResources.icon);
		progressIndicator = (ProgressBar) titleImpl.findViewById(AppResources.IdResources.progressIndicator);
		// The spinner stays hidden until setIndeterminateProgressIndicator(true) is called.
		progressIndicator.setVisibility(View.GONE);

		setCustomTitle(titleImpl);

		View messageImpl = View.inflate(context, AppResources.LayoutIds.alert_dialog_message, null);
		message = (TextView) messageImpl.findViewById(AppResources.IdResources.message);

		setView(messageImpl);
	}

	@Override
	public FlirBuilder setIcon(int resId) {
		icon.setImageResource(resId);
		return this;
	}

	@Override
	public FlirBuilder setIcon(Drawable drawable) {
		icon.setImageDrawable(drawable);
		return this;
	}

	/**
	 * Returns void, so unlike the setters it cannot sit in a call chain.
	 */
	public void setIndeterminateProgressIndicator(boolean indeterminate) {
		progressIndicator.setVisibility(indeterminate ? View.VISIBLE : View.GONE);
	}

	@Override
	public FlirBuilder setMessage(int resId) {
		message.setText(resId);
		return this;
	}

	@Override
	public FlirBuilder setMessage(CharSequence message) {
		this.message.setText(message);
		return this;
	}

	@Override
	public FlirBuilder setTitle(int resId) {
		title.setText(resId);
		return this;
	}

	@Override
	public FlirBuilder setTitle(CharSequence title) {
		this.title.setText(title);
		return this;
	}
}
