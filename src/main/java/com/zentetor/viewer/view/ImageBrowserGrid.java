/*
 * A grid that adds pinch scaling. Each scale step is damped and passed to the parent activity,
 * while ordinary scrolling stays with GridView. Scaling reaches the parent only after init has
 * been called.
 */
package com.zentetor.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.GridView;

import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.fragment.ImageBrowserActivity;

public class ImageBrowserGrid extends GridView {

	private static final String TAG = ImageBrowserGrid.class.getSimpleName();
	private ImageBrowserActivity mParent;
	private boolean mHasScaled = false;

	public ImageBrowserGrid(Context context) {
		this(context, null);
	}

	public ImageBrowserGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(ImageBrowserActivity parent) {
		mParent = parent;
	}

	/**
	 * Handle scale gesture events
	 */
	private final ScaleGestureDetector.OnScaleGestureListener mScaleListener = new ScaleGestureDetector.OnScaleGestureListener() {

		// Taken from the parent's preview scale when a pinch begins, then multiplied by each
		// damped step.
		private float mStartScaleFactor = 0;

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			Log.entry(TAG, "onScale()");

			// Update the view
			mStartScaleFactor *= 1 + (mGestureDetector.getScaleFactor() - 1) / 3;
			Log.i(TAG, "FLIR: Touch scale: " + mStartScaleFactor);
			if (mParent != null) {
				mParent.setScale(mStartScaleFactor);
			}
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			Log.entry(TAG, "onScaleBegin()");
			if (mParent != null) {
				mStartScaleFactor = mParent.getPreviewScale();
			}
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	};

	/**
	 * Built during field setup, after the superclass constructor, so getContext() is already
	 * available.
	 */
	private final ScaleGestureDetector mGestureDetector = new ScaleGestureDetector(getContext(), mScaleListener);

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A new single-finger press starts a gesture in which scrolling is allowed again.
		if (event.getAction() == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1)
			mHasScaled = false;

		// If more than one finger then do not send this event to super class, scaling should be handled
		if (event.getAction() != MotionEvent.ACTION_MOVE || event.getPointerCount() > 1) {
			boolean scaleGesture = mGestureDetector.onTouchEvent(event);
			if (mGestureDetector.isInProgress()) {
				if (!mHasScaled) {
					// Cancel scrolling gesture that may be in progress
					event.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(event);
				}
				mHasScaled = true;
			}
			if (event.getPointerCount() > 1)
				return scaleGesture;
		}
		if (mHasScaled)
			return true;
		return super.onTouchEvent(event);
	}
}
