package com.zentetor.flirsdk.sample.meterlink;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Opens (down) a view from no height to its target height, or closes it from the target height
 * to none.
 */
public class DropDownAnim extends Animation {

	private static final long DURATION = 300;

	private final View mView;
	private final int mTargetHeight;
	private final boolean mDown;

	public DropDownAnim(View view, int targetHeight, boolean down) {
		mView = view;
		mTargetHeight = targetHeight;
		mDown = down;
		setDuration(DURATION);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float part = mDown ? interpolatedTime : 1 - interpolatedTime;
		mView.getLayoutParams().height = (int) (mTargetHeight * part);
		mView.requestLayout();
	}

	@Override
	public boolean willChangeBounds() {
		return true;
	}
}
