/*
 * Shows a color-span bar whose temperature range lives in the shared SystemImage instance rather
 * than in the view, so every getter re-reads it from there. Span drags and auto-adjust go through
 * setTemperature, which pins any selected end and keeps the range at least TEMPERATURE_LIMIT wide;
 * pan writes directly. Each accepted range goes to storeTemperature, which writes it to
 * SystemImage, refreshes labels, re-renders the editor image and marks it modified. setImageEditor
 * must be called before any range change or palette reversal, because those steps dereference the
 * editor.
 */
package com.zentetor.viewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.gui.ColorSpanView;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.instrument.interfaces.Units;
import com.zentetor.viewer.SystemImage;
import com.zentetor.viewer.fragment.ImageEditorActivity;

public class LocalColorSpanView extends ColorSpanView {
	private ImageEditorActivity mImageEditor;

	public LocalColorSpanView(Context context) {
		super(context);
		
		close();
	}

	public LocalColorSpanView(Context context, AttributeSet attrs) {
		super(context, attrs);

		close();
	}

	public LocalColorSpanView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		close();
	}

	/**
	 * The range is written to SystemImage before the labels and the render are updated, so both
	 * see the new values rather than the old ones.
	 */
	private void storeTemperature(double min, double max) {
		SystemImage.getInstance(getContext()).setTemperature(min, max);
		updateMinMaxLabels();
		mImageEditor.renderImage();
		mImageEditor.setModified(true);
	}
	
	/**
	 * Besides keeping the editor, this binds the min and max label TextViews found in the editor's
	 * layout.
	 */
	public void setImageEditor(ImageEditorActivity editor) {
		mImageEditor = editor;
		
		setLabels((TextView)mImageEditor.findViewById(AppResources.IdResources.LabelTempMin), 
				(TextView)mImageEditor.findViewById(AppResources.IdResources.LabelTempMax));
	}

	@Override
	protected void autoAdjust() {
		unlockLabels();
		
		SystemImage.getInstance(getContext()).autoAdjust(true, false);
		
		// Re-applying the auto-adjusted range through setTemperature lets a selected end and the
		// minimum width rule still take effect.
		setTemperature(getMin(), getMax());
		
		init();
	}

	@Override
	protected void fillBitmap(int height, Bitmap bitmap) {	
		SystemImage.getInstance(getContext()).getSpanColors(height, bitmap);
	}

	/**
	 * Returns Kelvin, the unit the range arithmetic in pan and setTemperature works in, while
	 * getMaxTemperature gives the same bound in the user's default unit.
	 */
	@Override
	protected double getMax() {
		return SystemImage.getInstance(getContext()).getTemperatureMaxValue(Units.TemperatureUnit.KELVIN.ordinal());
	}

	@Override
	protected double getMaxTemperature() {

		Context context = getContext();
		
		
		Units.TemperatureUnit filter = (Units.TemperatureUnit) EsQuantity.ES_QUANTITY_TEMPERATURE
								.getDefaultUnit(context);
		
		//retrieve highest dynamic temperature
		return SystemImage.getInstance(context).getTemperatureMaxValue(filter.ordinal());
	}

	@Override
	protected double getMin() {
		return SystemImage.getInstance(getContext()).getTemperatureMinValue(Units.TemperatureUnit.KELVIN.ordinal());
	}

	@Override
	protected double getMinTemperature() {

		Context context = getContext();
		
		
		Units.TemperatureUnit filter = (Units.TemperatureUnit) EsQuantity.ES_QUANTITY_TEMPERATURE
								.getDefaultUnit(context);
		
		//retrieve minimum dynamic temperature
		return SystemImage.getInstance(context).getTemperatureMinValue(filter.ordinal());
	}

	@Override
	protected void handleRemoteActionDown() {
	}

	@Override
	protected void handleSpanChange(double newSpan) {
		// Both ends move by the span change, so the width grows by twice it: span start 10, new
		// span 14, min start 20, max start 30 gives a request of 16 to 34.
		double spanChange = newSpan - getSpanStart();
		
		double min = getMinStart() - spanChange;
		double max = getMaxStart() + spanChange;
		setTemperature(min, max);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the full size offered by the parent whatever the measure mode.
		setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
		
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// The adjust task runs synchronously on this thread after the superclass handling, and the
		// event is always reported as consumed.
		super.onTouch(view, event);
		
		ColorSpanView.AdjustTask task = new ColorSpanView.AdjustTask(event);
		task.run();
		
		return true;
	}

	public void pan(float direction) {
		double min = getMin();
		double max = getMax();
		// The step is one thirtieth of the current width times direction: min 290 and max 320 give
		// a step of 1, so direction -1 asks for 289 to 319.
		double diff = Math.abs(max - min);
		diff /= 30.0;
		
		
		
		diff *= direction;
		
		
		double newMin = min + diff;
		double newMax = max + diff;
		
		// A selected end stays where it is, so only the other end moves and the width changes.
		if(!isMinSelected()) {
			min = newMin;
		}
		if(!isMaxSelected()) {
			max = newMax;
		}
		
		// Unlike setTemperature, this stores only when the width is strictly greater than
		// TEMPERATURE_LIMIT.
		if(max - min > TEMPERATURE_LIMIT) {
			storeTemperature(min, max);
		}
	}

	@Override
	protected void setPaletteReversed() {
		SystemImage.getInstance(getContext()).reversePalette();
		invalidate();
		mImageEditor.setModified(true);
		mImageEditor.renderImage();
	}

	@Override
	protected void setTemperature(double min, double max) {
		// A selected end is pinned to its value at the start of the drag and the other end is
		// pushed away to keep the minimum width; if TEMPERATURE_LIMIT were 1, a pinned min of 300
		// with a requested max of 300.5 would store 300 to 301.
		if(isMinSelected()) {
			min = getMinStart();
			if(max - min < TEMPERATURE_LIMIT) {
				max = min + TEMPERATURE_LIMIT;
			}
		}
		
		// If both ends are selected this block runs last, so max stays at its start value and min
		// is recomputed from it.
		if(isMaxSelected()) {
			max = getMaxStart();
			if(max - min < TEMPERATURE_LIMIT) {
				min = max - TEMPERATURE_LIMIT;
			}
		}
		
		if(max - min >= TEMPERATURE_LIMIT) {
			storeTemperature(min, max);
		}
	}
}
