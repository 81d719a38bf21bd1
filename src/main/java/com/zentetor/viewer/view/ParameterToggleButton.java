/*
 * Forwards each checked change either to the editor's sketch visibility or to one mode of a
 * measurement item, depending on whether setSketchToggle or setMeasurement configured it; with
 * neither, a change does nothing.
 */
package com.zentetor.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.zentetor.flirsdk.measurement.MeasureMode;
import com.zentetor.viewer.fragment.ImageEditorActivity;
import com.zentetor.viewer.manager.data.MeasureItem;

public class ParameterToggleButton extends ToggleButton implements
		CompoundButton.OnCheckedChangeListener {
	private ImageEditorActivity mEditor;
	private boolean mIsUpdateBlocked = false;
	private MeasureItem mMeasureItem = null;
	private MeasureMode mMeasureEdit = MeasureMode.UNKNOW;
	private boolean mIsSketchToggle = false;

	public ParameterToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The button is its own listener, so a programmatic setChecked also edits the bound target
		// when the state changes.
		setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (!mIsUpdateBlocked) {
			// The sketch role takes precedence over a bound measurement once setSketchToggle has
			// been called.
			if (mIsSketchToggle) {
				mEditor.setSketchVisibility(isChecked);
			} else if (mMeasureItem != null) {
				mMeasureItem.edit(mMeasureEdit, isChecked);	
			}
			
		}
	}

	public void setEditor(ImageEditorActivity editor) {
		mEditor = editor;
	}

	public void setMeasurement(MeasureItem item, MeasureMode editParam) {
		mMeasureItem = item;
		mMeasureEdit = editParam;
	}
	
	public void setSketchToggle() {
		mIsSketchToggle = true;
	}
}
