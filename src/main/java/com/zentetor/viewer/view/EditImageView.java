/*
 * A zoomable image view for an editor screen that turns touch gestures into edits of measurement
 * items and draws the image frame, sketch and measurements over the picture. On touch down,
 * checkMeasureHit maps the screen point into image coordinates and picks the item under it, and
 * the item's state is saved. Each move sends a scaled delta to that item, and touch up
 * soft-releases it. A long press on an unmodified item restores the saved state and opens its
 * tools. setImageEditor must be called before setImage, because setImage reads the image size from
 * the editor.
 */
package com.zentetor.viewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.gui.ZoomView;
import com.zentetor.flirsdk.gui.data.ImageBounds;
import com.zentetor.flirsdk.gui.data.ImageTouchMode;
import com.zentetor.flirsdk.instrument.interfaces.FusionMode;
import com.zentetor.flirsdk.instrument.interfaces.VideoSize;
import com.zentetor.flirsdk.measurement.MeasurementTypes;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.SystemImage;
import com.zentetor.viewer.fragment.ImageEditorActivity;
import com.zentetor.viewer.manager.data.MeasureItem;

public class EditImageView extends ZoomView {

	private static final String TAG = EditImageView.class.getSimpleName();

	private ImageEditorActivity mImageEditor;
	/**
	 * Cleared when a touch down selects an item. It is set again only by a touch down that hits
	 * nothing while nothing was selected, so the first tap after deselecting does not toggle
	 * fullscreen.
	 */
	private boolean mAllowFullscreenTap = true;
	private Paint mPaint = new Paint();
	private MeasureItem mCurrentEditMeasure;
	private boolean mIsFotoEditor = false;
	/**
	 * Filled by getState on each touch down that keeps a selection, and passed back in so the
	 * array can be reused. longPressed restores the item from it.
	 */
	private float[] mEditStartState;

	public EditImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStrokeWidth(2.0f);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(getContext().getResources().getColor(AppResources.ColorIds.FLIRBlue));
	}

	/**
	 * Works back from screen to image coordinates: subtract the mapped origin, divide by the view
	 * scale times the zoom factor, then add the crop offset. At zoom 2 the crop fraction is (1 -
	 * 1/2) / 2 = 0.25, so a 640 wide image adds 160 to x. The previous item is kept if it is still
	 * hit; otherwise it is released and the editor searches again.
	 */
	private synchronized MeasureItem checkMeasureHit(MeasureItem editMeasure, float screenX, float screenY) {
		float x, y;
		float[] mapper = { 0, 0 };
		float currentScale = this.mImageEditor.getZoomFactor();
		matrix.mapPoints(mapper);
		float scale = matrix.mapRadius(1) * currentScale;

		float offsetX = 0, offsetY = 0;
		if (currentScale > 1) { // has cropped
			float cropPercentX = (1 - 1 / currentScale) / 2;
			float cropPercentY = (1 - 1 / currentScale) / 2;
			offsetX = mImageEditor.getImageWidth() * cropPercentX;
			offsetY = mImageEditor.getImageHeight() * cropPercentY;
		}

		x = screenX - mapper[0];
		y = screenY - mapper[1];

		if (scale != 0) {
			x = x / scale;
			y = y / scale;
		}

		if (currentScale > 1) {
			x = x + offsetX;
			y = y + offsetY;
		}

		MeasureItem foundItem;
		// A deleted item is dropped here, so it is neither hit-tested nor released.
		if (editMeasure != null && editMeasure.isDeleted()) {
			editMeasure = null;
		}

		if (editMeasure != null) {
			// If we're not in the same position as we were, release the
			// current item & re-find it
			if (currentScale > 1 && editMeasure.getType().equals(MeasurementTypes.PIP_WINDOW)) {
				// This undoes the offset and zoom from above: (x - offsetX) * zoom equals the
				// screen delta divided by the view scale alone. A PIP window is therefore tested
				// without the zoom crop, and the fallback search below gets these coordinates too.
				x = (x - offsetX) * currentScale;
				y = (y - offsetY) * currentScale;
			}
			if (editMeasure.hit(x, y)) {
				foundItem = editMeasure;
			} else {
				editMeasure.releaseEdit();
				foundItem = mImageEditor.getItemByCoordinates(x, y);
			}
		} else {
			foundItem = mImageEditor.getItemByCoordinates(x, y);
		}
		return foundItem;
	}

	public void clearSelectedMeasureItem() {
		mCurrentEditMeasure = null;
	}

	@Override
	public boolean doubleTaped(MotionEvent event) {

		if (mImageEditor != null) {
			MeasureItem editMeasure = checkMeasureHit(mCurrentEditMeasure, event.getX(), event.getY());

			// Only a line reacts, by toggling vertical at the tap. The method still returns true
			// whenever an editor is set, so every double tap is consumed.
			if (editMeasure != null && editMeasure.getType().equals(MeasurementTypes.LINE)) {
				PointF pos = getAdjustedCoords(event);
				editMeasure.toggleVertical(pos.x, pos.y);
				invalidate();
			}
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		if (canvas != null) {
			if (mImageEditor != null) {
				// The sketch is drawn first, so the frame and measurements appear on top of it.
				mImageEditor.drawSketch(canvas, getBounds(ImageBounds.IMG_W));
			}
			try {
				// Draw image frame
				canvas.drawRect(0, 0, getBounds(ImageBounds.IMG_W), getBounds(ImageBounds.IMG_H), mPaint);

				// Measurements are skipped in DIGITAL fusion mode. save/restore brackets the
				// matrix and scale changes below.
				if (mImageEditor != null && SystemImage.getInstance(getContext()).getFusionMode() != FusionMode.DIGITAL) {
					canvas.save();
					// Draw transformable measurements
					mImageEditor.drawMeasureItems(canvas);
					// Clearing the matrix drops the zoom transform, so the measurements view is
					// drawn only with the scale below. For an image half as wide as the large
					// video width, the factor is 2.
					canvas.setMatrix(null);
					// Draw the measurements view, scaled to the large video size
					float factor = (float) (VideoSize.LARGE.getWidth()) / (float) (mImageEditor.getImageWidth());
					canvas.scale(factor, factor);
					mImageEditor.drawMeasurementsView(canvas);
					canvas.restore();
				}
			} catch (Exception e) {
				// The exception is logged and not rethrown, so a failing measurement draw leaves
				// the image and frame on screen.
				Log.w(TAG, "FLIR: Exception drawMeasureItems : " + e.getMessage());
			}
		}
	}

	public boolean isFotoEditor() {
		return mIsFotoEditor;
	}

	@Override
	public void longPressed(MotionEvent event) {

		// The saved state is restored only when the item was neither modified nor deleted. A PIP
		// window gets no tools window.
		if (mCurrentEditMeasure != null && !mCurrentEditMeasure.isModified() && !mCurrentEditMeasure.isDeleted()) {
			mCurrentEditMeasure.releaseParameters();
			mCurrentEditMeasure.setState(mEditStartState);

			if (!mCurrentEditMeasure.getType().equals(MeasurementTypes.PIP_WINDOW)) {
				mImageEditor.displayToolsWindow(mCurrentEditMeasure);
			}

		} else if (mCurrentEditMeasure == null && !checkMode(ImageTouchMode.ZOOM)) {
			// With nothing selected and outside zoom mode, sketch tools open only if the image
			// holds a sketch, and they are told whether it is visible.
			SystemImage image = SystemImage.getInstance(mImageEditor.getActivity());
			if (image.isSketchInImage(mIsFotoEditor)) {
				boolean drawn = image.isSketchVisible(mIsFotoEditor);
				mImageEditor.displaySketchToolsWindow(drawn);
			}
		}
	}

	public void setFotoEditor() {
		this.mIsFotoEditor = true;
	}

	public void setImage(Bitmap bitmap) {
		Log.entry(TAG, "setImage()");
		this.setImageBitmap(bitmap);
		// The bounds come from the editor's image size, not from the bitmap.
		setBounds(0, 0, mImageEditor.getImageWidth(), mImageEditor.getImageHeight());
	}

	public void setImageEditor(ImageEditorActivity imageEditor) {
		this.mImageEditor = imageEditor;
	}

	@Override
	public boolean singleTaped(MotionEvent event) {
		if (mAllowFullscreenTap && mImageEditor != null) {
			mImageEditor.toggleFullscreen();
			return true;
		} else
			return false;
	}

	@Override
	public boolean touchDown(MotionEvent event) {

		if (mImageEditor != null) {
			MeasureItem prevMeasure = mCurrentEditMeasure;
			// The result is true when an item is selected, so the gesture stays with it.
			mCurrentEditMeasure = checkMeasureHit(prevMeasure, event.getX(), event.getY());

			if (mCurrentEditMeasure != null) {
				mAllowFullscreenTap = false;
				handleTouch(event);

				// handleTouch runs before this check, so an item that becomes deleted during it is
				// cleared and the measurement list is refreshed.
				if (mCurrentEditMeasure.isDeleted()) {
					mCurrentEditMeasure = null;
					mImageEditor.updateMeasurements();
					invalidate();
				}

				if (mCurrentEditMeasure != null) {
					mCurrentEditMeasure.setIsEditing();
					mEditStartState = mCurrentEditMeasure.getState(mEditStartState);
				}
				return true;

			} else {
				invalidate();
				// Returning here after deselecting leaves mAllowFullscreenTap unchanged.
				if (prevMeasure != null) {
					return false;
				}
			}
		}
		mAllowFullscreenTap = true;
		return false;
	}

	@Override
	public boolean touchMove(MotionEvent event) {

		if (mCurrentEditMeasure != null) {

			// Turns screen pixels into image units. With view scale 2 and zoom 1.5 the divisor is
			// 3, so a 30 pixel drag moves the item 10 units. A PIP window ignores the zoom.
			float scale = matrix.mapRadius(1);
			float currentScale = mImageEditor.getZoomFactor();
			if (currentScale > 1 && !mCurrentEditMeasure.getType().equals(MeasurementTypes.PIP_WINDOW)) {
				scale *= currentScale;
			}

			float dx = (event.getX() - start.x) / scale;
			float dy = (event.getY() - start.y) / scale;
			mCurrentEditMeasure.update(dx, dy);
			// Resetting the inherited start point makes each move send only the step since the
			// last event.
			start.set(event.getX(), event.getY());

			mImageEditor.setModified(true);
			invalidate();
			return true;
		}
		return false;
	}

	@Override
	public boolean touchUp(MotionEvent event) {
		if (mCurrentEditMeasure != null) {
			// Soft release keeps the item selected, so the next touch down tests it first. The
			// return value is false in every case.
			mCurrentEditMeasure.softReleaseEdit();
			invalidate();
		}
		return false;
	}
}
