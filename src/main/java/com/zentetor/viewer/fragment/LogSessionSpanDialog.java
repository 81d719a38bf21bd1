/*
 * Lets the user narrow the time window of a log session and then re-renders that session for a PDF
 * view. Call setLogSession and setParentView before the dialog is created, because onCreateDialog
 * builds the RangeSeekBar from the total range that setLogSession computes. Dragging the bar
 * updates the selected-range fields and the label, and spans narrower than the minimum are snapped
 * back. Save applies the range to the session and renders it on a worker thread, then invalidates
 * the parent view on the UI thread.
 */
package com.zentetor.viewer.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.gui.FlirBuilder;
import com.zentetor.flirsdk.logging.LogRenderer;
import com.zentetor.flirsdk.sample.meterlink.view.RangeSeekBar;
import com.zentetor.viewer.manager.data.DatasetDataItem;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class LogSessionSpanDialog extends DialogFragment {
	
	/**
	 * 180 days in milliseconds (15,552,000,000); a start below this is formatted in GMT, so
	 * 3,600,000 shows as 01:00:00.
	 */
	private static final long LOG_TIME_FRAME = 1000l * 60 * 60 * 24 * 180;

	private Activity mParent;
	private ViewGroup mRootView;
	private TextView mRangeDisplay;
	
	private AlertDialog mDialog;
	private DatasetDataItem mSession;
	private long mSelectedRangeFrom;
	private long mSelectedRangeTo;
	private long mTotalRangeFrom;
	private long mTotalRangeTo;
	private long mMinTimespan;
	private View mParentPDFView;
	
	/**
	 * (0, 0) selects the whole range; any other span is accepted only when strictly wider than
	 * mMinTimespan. With a minimum of 3000, from 1000 to 3500 is ignored and the previous
	 * selection stays.
	 */
	private void setSelectedRange(long from, long to) {
		if (from == 0 && to == 0) {
			mSelectedRangeFrom = mTotalRangeFrom;
			mSelectedRangeTo = mTotalRangeTo;
		} else {
			if (to - from > mMinTimespan) {
				mSelectedRangeFrom = from;
				mSelectedRangeTo = to;
			}
		}
	}
	
	private void setTotalRange() {
		mTotalRangeFrom = mSession.getDataRangeFrom();
		mTotalRangeTo = mSession.getDataRangeTo();
		// The minimum span is three measurement intervals, so an interval of 1000 gives 3000.
		mMinTimespan = 3 * mSession.getMeasurementTimeDiff();
		// Goes through the span check, so a total range no wider than the minimum leaves the
		// previous selection unchanged.
		setSelectedRange(mTotalRangeFrom, mTotalRangeTo);
	}
	
	@SuppressLint("SimpleDateFormat")
	private void updateRangeLabel() {
		Date from = new Date(mSelectedRangeFrom);
		Date to = new Date(mSelectedRangeTo);
		Calendar cal1 = new GregorianCalendar();
		Calendar cal2 = new GregorianCalendar();
		cal1.setTime(from);
		cal2.setTime(to);
		String format = "HH:mm:ss";
		// Adds month and day only when the two ends fall on different days of the year.
		if (mSelectedRangeFrom > LOG_TIME_FRAME 
			&& cal1.get(Calendar.DAY_OF_YEAR) != cal2.get(Calendar.DAY_OF_YEAR)) {
			format = "MMM dd, HH:mm:ss";
		}
		SimpleDateFormat s = new SimpleDateFormat(format);
		if (mSelectedRangeFrom < LOG_TIME_FRAME) {
			s.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		String displayText = String.format(
				getActivity().getString(AppResources.StringResources.plot_selected_range),
				String.valueOf(s.format(from)), 
			String.valueOf(s.format(to)));
		mRangeDisplay.setText(displayText);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    mParent = getActivity();
	    // Keeps the session and range fields when the fragment is recreated after a configuration
	    // change.
	    setRetainInstance(true);    
    }
	
	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mRootView = (ViewGroup)LayoutInflater.from(mParent).inflate(
				AppResources.LayoutIds.log_range_dialog, null);
		ViewGroup range = (ViewGroup)mRootView.findViewById(AppResources.IdResources.range);
		mRangeDisplay = (TextView) mRootView.findViewById(AppResources.IdResources.rangeDisplay);
		final RangeSeekBar<Long> bar = new RangeSeekBar<Long>(mTotalRangeFrom, mTotalRangeTo, mParent);
		bar.setNotifyWhileDragging(true);
		// A 0/0 selection means none has been made, so the bar's own initial thumbs are left in
		// place.
		if (!(mSelectedRangeFrom == 0 && mSelectedRangeTo == 0)) {
			bar.setSelectedMinValue(mSelectedRangeFrom);
			bar.setSelectedMaxValue(mSelectedRangeTo);
		}
		updateRangeLabel();
		bar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Long>() {
			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> changedBar, Long minValue, Long maxValue) {
				// If a drag makes the span too narrow, the moved thumb is pushed back: if the
				// minimum is unchanged, the maximum was the one dragged.
				if (maxValue - minValue > mMinTimespan) {
					mSelectedRangeFrom = minValue;
					mSelectedRangeTo = maxValue;
					updateRangeLabel();
				} else {
					if (mSelectedRangeFrom != minValue) {
						bar.setSelectedMinValue(mSelectedRangeFrom);
					} else {
						bar.setSelectedMaxValue(mSelectedRangeTo);
					}
				}
			}
		});
		range.addView(bar);
		
		mDialog = new FlirBuilder(mParent)
		.setTitle(AppResources.StringResources.dialog_title_select_displayed_range)
		.setIcon(null)
		.setView(mRootView)
		.setPositiveButton(
			AppResources.StringResources.grab_button_save,
			mSetRangeListener)
		.setNegativeButton(AppResources.StringResources.cancel, null)
		.create();
		return mDialog;
	}
	
	private final DialogInterface.OnClickListener mSetRangeListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Closes the range dialog before the progress dialog appears.
			dismiss();
			final ProgressDialog pd = ProgressDialog.show(mParent, 
					"", 
					mParent.getString(AppResources.StringResources.ReportBuildingMessage));
			// Created on the click's UI thread, so posted work runs there and may touch views.
			final Handler h = new Handler();
			new Thread() {
				public void run() {
					// Applying the range and rendering run off the UI thread while the progress
					// dialog is shown.
					mSession.setRange(mSelectedRangeFrom, mSelectedRangeTo);
					LogRenderer renderer = new LogRenderer(mParent, 
							mSession.getName(),
							mSession.getPdfRenderWidth(),
							true);
					mSession.renderLogSessionForPDF(renderer);
					h.post(new Runnable() {						
						@Override
						public void run() {
							// mParentPDFView must have been set through setParentView, otherwise
							// this throws on the UI thread.
							mParentPDFView.invalidate();
							pd.dismiss();
						}
					});	
				};
			}.start();
		}
	};
	
	public void setLogSession(DatasetDataItem mSession) {
		this.mSession = mSession;
		setTotalRange();
		// After the full range is selected, the session's saved render range replaces it if wide
		// enough; 0/0 keeps the full range.
		setSelectedRange(mSession.getRenderRangeFrom(), 
				mSession.getRenderRangeTo());
	}
	
	public void setParentView(View pdf) {
		mParentPDFView = pdf;
	}
}
