package com.zentetor.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * A gallery that can be locked, so that swipes and flings do not move it, and that tells whether
 * it is being scrolled.
 */
@SuppressWarnings("deprecation")
public class ImageGallery extends Gallery {

	private boolean mLocked;
	private boolean mScrolling;

	public ImageGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setLockEnabled(boolean locked) {
		mLocked = locked;
	}

	/**
	 * @return true from the first scroll or fling of a touch until the touch ends
	 */
	public boolean isScrolling() {
		return mScrolling;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (mLocked) {
			return true;
		}
		mScrolling = true;
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (mLocked) {
			return true;
		}
		mScrolling = true;
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			mScrolling = false;
		}
		return handled;
	}
}
