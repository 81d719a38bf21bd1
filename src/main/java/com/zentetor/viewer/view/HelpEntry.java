/*
 * A clickable, vertical help block that inflates its own layout and fills a header and a
 * description, either from XML attributes or through setContent.
 */
package com.zentetor.viewer.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetor.resources.AppResources;

public class HelpEntry extends LinearLayout {

	public HelpEntry(Context context) {
		this(context, null);
	}

	public HelpEntry(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@SuppressLint("NewApi")
	public HelpEntry(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setClickable(true);

		Drawable background = context.getResources().getDrawable(AppResources.ColorIds.help_bg_color);

		// setBackground exists from API 16. Older systems use setBackgroundDrawable instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			setBackground(background);
		else {
			setBackgroundDrawable(background);
		}
		setOrientation(LinearLayout.VERTICAL);

		LayoutInflater.from(context).inflate(AppResources.LayoutIds.help_entry, this);

		// When created from code, attrs is null and no attributes are found, so both title and
		// description end up null.
		TypedArray a = context.obtainStyledAttributes(attrs, AppResources.StyleableIds.HelpEntry);

		String title = a.getString(AppResources.StyleableIds.HelpEntry_textTitle);

		// A value that is not a plain string is resolved through its resource id. A missing
		// attribute gives id 0, which getString would reject with Resources.NotFoundException, so it is skipped.
		if (title == null && a.getResourceId(AppResources.StyleableIds.HelpEntry_textTitle, 0) != 0)
			title = context.getString(a.getResourceId(AppResources.StyleableIds.HelpEntry_textTitle, 0));

		String description = a.getString(AppResources.StyleableIds.HelpEntry_textDescription);

		if (description == null && a.getResourceId(AppResources.StyleableIds.HelpEntry_textDescription, 0) != 0)
			description = context.getString(a.getResourceId(AppResources.StyleableIds.HelpEntry_textDescription, 0));

		setContent(title, description);
		// The TypedArray is recycled only after both values have been read.
		a.recycle();
	}

	/**
	 * The two text views come from the inflated help_entry layout, so this works only after the
	 * constructor has inflated it.
	 */
	public void setContent(String title, String description) {
		((TextView) findViewById(AppResources.IdResources.HelpHeader)).setText(title);
		((TextView) findViewById(AppResources.IdResources.HelpDesc)).setText(description);
	}

}
