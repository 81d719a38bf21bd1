package com.zentetor.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Spinner;

/**
 * A spinner whose listener hears every pick, also a pick of the entry that is already selected.
 * Only picks made after the listener is set are heard; the spinner's first layout is not a pick.
 */
public class SortModeSpinner extends Spinner {

	private AdapterView.OnItemSelectedListener mListener;

	public SortModeSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener listener) {
		mListener = listener;
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		if (mListener != null) {
			mListener.onItemSelected(this, getSelectedView(), position, getItemIdAtPosition(position));
		}
	}
}
