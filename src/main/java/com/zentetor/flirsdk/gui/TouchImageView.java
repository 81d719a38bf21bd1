/*
 * Shows a remote camera image with zoom and lets the user move the camera's measurement items on
 * it. touchDown maps the touch into measurement-image coordinates and picks an item, touchMove
 * turns finger movement into image units and passes it to update, and touchUp soft-releases the
 * item. A long press restores the state recorded at touchDown and reports the item. Gestures go to
 * the Handler as GuiEvents codes, so setHandler and setParentCamera must be called first: with no
 * camera nothing is hit, and with no handler messages are dropped.
 */
package com.zentetor.flirsdk.gui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.gui.data.ImageBounds;
import com.zentetor.flirsdk.instrument.CameraInstrument;
import com.zentetor.flirsdk.instrument.CameraMeasurement;
import com.zentetor.flirsdk.instrument.CameraMeasurementManager;
import com.zentetor.flirsdk.instrument.interfaces.ChannelMode;
import com.zentetor.flirsdk.measurement.MeasurementTypes;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.flirsdk.tools.Utils;

public class TouchImageView extends ZoomView {
	private static final String TAG = "TouchImageView";
	private static final float SIZE_STROKE = 2.0f;
	private static final float SIZE_MARGIN = 100.0f;

	private CameraMeasurement mCurrentEditMeasure;
	private float[] mEditStartState;
	private Paint mItemPaint = new Paint();
	private Handler mHandler;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mItemPaint.setStrokeWidth(SIZE_STROKE);
		mItemPaint.setStyle(Paint.Style.STROKE);
		mItemPaint.setColor(context.getResources().getColor(AppResources.ColorIds.flir_blue));
	}

	/**
	 * Maps view pixels to measurement coordinates: subtract where the matrix puts the origin,
	 * divide by the matrix scale, then multiply by manager width over displayed width. Example:
	 * origin at (10,20), scale 2 and touch (110,220) give (50,100); with IMG_W 320 and manager
	 * width 640 that becomes (100,200).
	 */
	private CameraMeasurement checkMeasureHit(CameraMeasurement previousHit, float x, float y) {
		float nx = 0, ny = 0;
		float[] pts = new float[] { nx, ny };
		matrix.mapPoints(pts);
		float scale = matrix.mapRadius(1f);
		x = (x - pts[0]);
		y = (y - pts[1]);
		// With a zero scale the point is only shifted, which avoids dividing by zero.
		if(scale != 0) {
			x = x / scale;
			y = y / scale;
		}
		CameraMeasurementManager measurementManager = mParentCamera.getMeasurementManager();
		if(measurementManager == null) return null;
		scale = measurementManager.getImageWidth() / getBounds(ImageBounds.IMG_W);
		x *= scale;
		y *= scale;

		if((previousHit != null) && (previousHit.isDeleted())) {
			previousHit = null;
		}
		// The item already being edited wins while it still covers the point, so an overlapping
		// item cannot take over; otherwise its edit is released before a new search, which may
		// return null.
		if(previousHit != null) {
			if(previousHit.hit(x, y)) {
				return previousHit;
			}
			previousHit.releaseEdit();
		}
		previousHit = measurementManager.getBestHit(x, y);
		return previousHit;
	}

	private void sendMessage(int message) {
		sendMessage(message, null);
	}

	/**
	 * The code becomes Message.what and the measurement Message.obj.
	 */
	private void sendMessage(int message, CameraMeasurement measure) {
		if(mHandler != null) {
			mHandler.obtainMessage(message, measure).sendToTarget();
		}
	}


	@Override protected int getScreenMargin() {
		return Utils.dip2pix(getContext(), SIZE_MARGIN);
	}

	/**
	 * Double taps are consumed and send no message.
	 */
	@Override public boolean doubleTaped(MotionEvent ev) {
		return true;
	}

	/**
	 * Acts only on an item that is still unmodified and not deleted, putting back the state from
	 * touchDown; PIP_WINDOW items are restored but not reported.
	 */
	@Override public void longPressed(MotionEvent ev) {
		if (mCurrentEditMeasure != null && mCurrentEditMeasure.isModified() != true && mCurrentEditMeasure.isDeleted() != true) {
			mCurrentEditMeasure.releaseParameters();
			mCurrentEditMeasure.setState(mEditStartState);
			if (mCurrentEditMeasure.getType() != MeasurementTypes.PIP_WINDOW) {
				sendMessage(GuiEvents.MESSAGE_LONG_PRESS, mCurrentEditMeasure);
			}
		}
	}


	public void setHandler(Handler handler) {
		this.mHandler = handler;
	}


	public void setParentCamera(CameraInstrument camera) {
		this.mParentCamera = camera;
	}


	/**
	 * Returns false, so the tap is not claimed.
	 */
	@Override public boolean singleTaped(MotionEvent ev) {
		sendMessage(GuiEvents.MESSAGE_SINGLE_TAP);
		return false;
	}

	@Override public boolean touchDown(MotionEvent ev) {
		if(mParentCamera != null) {
			mCurrentEditMeasure = checkMeasureHit(mCurrentEditMeasure, ev.getX(), ev.getY());
		}
		if(mCurrentEditMeasure != null) {
			((ViewGroup)getParent()).requestDisallowInterceptTouchEvent(true);
			mDetector.onTouchEvent(ev);
			// Forwarding the event may delete the item, so it is checked again.
			if(mCurrentEditMeasure.isDeleted()) {
				mCurrentEditMeasure = null;
				invalidate();
			}
			if(mCurrentEditMeasure != null) {
				mCurrentEditMeasure.setIsEditing();
				// The snapshot reuses the previous array and is what longPressed restores.
				mEditStartState = mCurrentEditMeasure.getState(mEditStartState);
			}
			return true;
		} else {
			invalidate();
			// Returns false when nothing was hit.
			return false;
		}
	}

	@Override public boolean touchMove(MotionEvent ev) {
		if(mCurrentEditMeasure != null) {
			float scale = matrix.mapRadius(1);
			CameraMeasurementManager measurementManager = mParentCamera.getMeasurementManager();
			if(measurementManager == null) return false;
			// Inverse of the hit mapping: with matrix scale 2, IMG_W 320 and manager width 640 the
			// scale is 1, so a 10 px move is 10 image units.
			scale = scale * getBounds(ImageBounds.IMG_W) / measurementManager.getImageWidth();
			float dx = (ev.getX() - start.x) / scale;
			float dy = (ev.getY() - start.y) / scale;
			mCurrentEditMeasure.update(dx, dy);
			// Moving start to this event makes each update incremental, not cumulative.
			start.set(ev.getX(), ev.getY());
		}
		invalidate();
		return mCurrentEditMeasure != null ? true : false;
	}

	@Override public boolean touchUp(MotionEvent ev) {
		if(mCurrentEditMeasure != null) {
			// The item stays current after release, so the next touchDown tests it first.
			mCurrentEditMeasure.softReleaseEdit();
			invalidate();
		}
		return false;
	}

	@Override public void draw(Canvas canvas) {
		super.draw(canvas);
		if (canvas != null) {
			try {
				canvas.drawRect(0f, 0f, getBounds(ImageBounds.IMG_W), getBounds(ImageBounds.IMG_H), mItemPaint);
				// Measurement overlays are skipped in VISUAL channel mode.
				if(mParentCamera != null && ChannelMode.VISUAL !=  mParentCamera.getChannelMode()) {
					canvas.save();
					// draw gui measurements
					mParentCamera.drawMeasureItems(canvas, (int) getBounds(ImageBounds.IMG_W));

					// The first overlay is drawn under the zoom matrix; the second is drawn in
					// screen space after the matrix is reset.
					canvas.setMatrix(null);
					float size = 1f;
					// Half a dip in pixels times the video-to-remote width ratio: at 2 px per dip,
					// video width 640 and remote width 320, the scale is 2.
					float scale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getContext().getResources().getDisplayMetrics()) / 2f;
					scale *= (float) mParentCamera.getRemoteVideoWidth() / mParentCamera.getRemoteWidth();
					canvas.scale(scale, scale);
					mParentCamera.drawMeasurementsView(canvas);
					canvas.restore();
				}
			} catch (Exception e) {
				// A failing camera draw is logged and only cuts short this frame's overlay.
				if (Log.WARN) {
					Log.w(TAG, "Exception IN draw(...) : " + e.getMessage());
				}
			}
		}
	}
	

	public void setRemoteImage(Bitmap image) {
		super.setImageBitmap(image);
		// Bounds follow the bitmap size, so image must not be null; fitting and matrix checks then
		// rely on those bounds.
		setBounds(0, 0, image.getWidth(), image.getHeight());
		fitToScreen(1, 1);
		validateMatrix(matrix);
	}

	public void setFlirOnePreview (boolean flirOnePreview) {
		mFlirOnePreview = flirOnePreview;
	}
}
