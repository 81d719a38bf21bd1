package com.zentetor.flirsdk.sample.meterlink.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that select a range between an absolute minimum and maximum; the values
 * are mapped linearly onto the bar's width.
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	private static final int HEIGHT_DP = 40;
	private static final float THUMB_RADIUS_DP = 10;

	private final T mAbsoluteMin;
	private final double mMin;
	private final double mMax;
	private double mSelectedMin;
	private double mSelectedMax;
	private boolean mNotifyWhileDragging;
	private boolean mDraggingMin;
	private OnRangeSeekBarChangeListener<T> mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mThumbRadius;

	public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
		super(context);
		mAbsoluteMin = absoluteMin;
		mMin = absoluteMin.doubleValue();
		mMax = absoluteMax.doubleValue();
		mSelectedMin = mMin;
		mSelectedMax = mMax;
		mThumbRadius = THUMB_RADIUS_DP * context.getResources().getDisplayMetrics().density;
	}

	public void setNotifyWhileDragging(boolean notify) {
		mNotifyWhileDragging = notify;
	}

	public void setSelectedMinValue(T value) {
		mSelectedMin = Math.max(mMin, Math.min(value.doubleValue(), mSelectedMax));
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		mSelectedMax = Math.min(mMax, Math.max(value.doubleValue(), mSelectedMin));
		invalidate();
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		mListener = listener;
	}

	@SuppressWarnings("unchecked")
	private T toNumber(double value) {
		Number n;
		if (mAbsoluteMin instanceof Long) {
			n = Math.round(value);
		} else if (mAbsoluteMin instanceof Integer) {
			n = (int) Math.round(value);
		} else if (mAbsoluteMin instanceof Float) {
			n = (float) value;
		} else {
			n = value;
		}
		return (T) n;
	}

	private float toScreen(double value) {
		float width = getWidth() - 2 * mThumbRadius;
		// A range of one value (min equal to max) puts both thumbs at the start.
		double part = mMax > mMin ? (value - mMin) / (mMax - mMin) : 0;
		return (float) (mThumbRadius + part * width);
	}

	private double toValue(float x) {
		float width = getWidth() - 2 * mThumbRadius;
		double part = width > 0 ? (x - mThumbRadius) / width : 0;
		return mMin + Math.max(0, Math.min(1, part)) * (mMax - mMin);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (HEIGHT_DP * getResources().getDisplayMetrics().density);
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		mPaint.setColor(Color.GRAY);
		mPaint.setStrokeWidth(mThumbRadius / 3);
		canvas.drawLine(mThumbRadius, y, getWidth() - mThumbRadius, y, mPaint);
		mPaint.setColor(Color.rgb(30, 111, 217));
		canvas.drawLine(toScreen(mSelectedMin), y, toScreen(mSelectedMax), y, mPaint);
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(toScreen(mSelectedMin), y, mThumbRadius, mPaint);
		canvas.drawCircle(toScreen(mSelectedMax), y, mThumbRadius, mPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		double value = toValue(event.getX());
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDraggingMin = Math.abs(event.getX() - toScreen(mSelectedMin)) <= Math.abs(event.getX() - toScreen(mSelectedMax));
			break;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			if (mDraggingMin) {
				mSelectedMin = Math.min(value, mSelectedMax);
			} else {
				mSelectedMax = Math.max(value, mSelectedMin);
			}
			invalidate();
			if (mListener != null && (mNotifyWhileDragging || event.getAction() == MotionEvent.ACTION_UP)) {
				mListener.onRangeSeekBarValuesChanged(this, toNumber(mSelectedMin), toNumber(mSelectedMax));
			}
			break;
		default:
			return false;
		}
		return true;
	}
}
