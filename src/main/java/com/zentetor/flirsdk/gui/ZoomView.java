/*
 * Pans and pinch-zooms one bitmap on a SurfaceView by keeping a Matrix that draw() applies to the
 * surface canvas. mTouchListener copies matrix into mSavedMatrix on a down or second-finger down,
 * rebuilds matrix from that copy on each move, clamps it with validateMatrix, then repaints
 * through drawSurface. Subclasses get the first chance at down, move and up events and at taps
 * through the abstract hooks; returning true from a touch hook ends handling before panning and
 * repainting. setBounds must supply a non-zero image width and height before layout, because
 * measuring, fitting and clamping divide by them. setImageBitmap and draw share the bitmap under
 * the view's own monitor.
 */
package com.zentetor.flirsdk.gui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.zentetor.flirsdk.gui.data.ImageBounds;
import com.zentetor.flirsdk.gui.data.ImageTouchMode;
import com.zentetor.flirsdk.instrument.CameraInstrument;
import com.zentetor.flirsdk.instrument.CameraMeasurement;
import com.zentetor.flirsdk.instrument.CameraMeasurementManager;
import com.zentetor.flirsdk.instrument.FlirOneCamera;
import com.zentetor.flirsdk.tools.Log;

public abstract class ZoomView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = ZoomView.class.getSimpleName();
	
	// The current MODE
	private ImageTouchMode mMode = ImageTouchMode.NONE;

	protected final Matrix matrix = new Matrix();
	private final Matrix mSavedMatrix = new Matrix();

	private final PointF mMid = new PointF();
	protected final PointF start = new PointF();

	/**
	 * Image rectangle indexed by ImageBounds ordinal; after matrix.mapPoints the IMG_W and IMG_H
	 * entries are read as the image's right and bottom edges on screen.
	 */
	private final float[] mBounds = new float[ImageBounds.values().length];
	private final float[] mMapped = new float[ImageBounds.values().length];

	private static final float DEFAULT_MAX_SCALE = 7;
	/**
	 * Replaced in initSurface by DEFAULT_MAX_SCALE converted from dp, so the zoom limit grows with
	 * screen density.
	 */
	private float mMaxScale = DEFAULT_MAX_SCALE;
	/**
	 * Matrix scale recorded after measuring and resizing; a drag that starts above it keeps the
	 * parent from intercepting.
	 */
	private float mDefaultScale;
	/**
	 * Zero means draw() adds no extra scale around the bitmap.
	 */
	private float mPostImageScale = 0;
	/**
	 * Finger spacing at the second pointer's down, the base for the pinch ratio.
	 */
	private float mOldDist = 1f;

	protected CameraInstrument mParentCamera;
	private final DisplayMetrics mDisplayMetrics = new DisplayMetrics();
	private Bitmap mSurfaceBitmap;

	private boolean mSurfaceCreated = false;

	// for FlirOne Measurements
    protected boolean mFlirOnePreview = false;

	public ZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setClickable(true);
		initSurface();
		matrix.setTranslate(1f, 1f);
		setOnTouchListener(mTouchListener);
	}

	private void initSurface() {
		getHolder().addCallback(this);
		// max scale given in dp, converted to pixels
		mMaxScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				DEFAULT_MAX_SCALE, getResources().getDisplayMetrics());
	}

	/*
	 * static helpers
	 */

	/**
	 * Identify display orientation
	 * 
	 * @param context
	 * @return true if in landscape mode.
	 */
	public static boolean isLandscape(Context context) {
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		return size.x > size.y;
	}

    /**
     * Moves the first spot measurement to the FlirOne spot offsets scaled by 480 and 640. For
     * example, offsets 0.5 and 0.25 give (240, 160), and landscape halves y to 80. The instrument
     * is cast to FlirOneCamera.
     */
    public static void calculateFlirOneMeasurementPosition(CameraInstrument cameraInstrument, Context context){
        CameraMeasurementManager cmm = cameraInstrument.getMeasurementManager();
        if(cmm == null) return;
        CameraMeasurement cmSP1 = cmm.getFirstSpotMeasurement();
        if(cmSP1 != null && ((FlirOneCamera) cameraInstrument).isFlirOneSpotAdded()){
            FlirOneCamera flirOneCamera = (FlirOneCamera) cameraInstrument;
            float fm_x = flirOneCamera.getFlirOneSpotLeftOffset();
            float fm_y = flirOneCamera.getFlirOneSpotTopOffset();
            boolean isLandscape = isLandscape(context);
            float new_x = fm_x * 480;
            float new_y = fm_y * 640;
            if(isLandscape) {
                new_y = new_y / 2;
            }
            cmSP1.setPosition(new_x, new_y);
        }
    }

	/*
     * pinch zoom stuff
     */

	private void midPoint(MotionEvent e) {
		float x = 0;
		float y = 0;
        try {
			x = e.getX(0) + e.getX(1);
			y = e.getY(0) + e.getY(1);
            mMid.set(x / 2, y / 2);
        } catch (IllegalArgumentException i){
            mMid.set(0,0);
        }
    }

	/**
	 * Distance between the first two pointers; if the second is missing the exception leaves x and
	 * y at 0, so it returns 0 and the 10 px zoom threshold is not met.
	 */
	private float spacing(MotionEvent e) {
		float x = 0;
		float y = 0;
        try {
			x = e.getX(0) - e.getX(1);
			y = e.getY(0) - e.getY(1);
        } catch (IllegalArgumentException i) {
        }
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Constrain the image to canvas. If the image is smaller than canvas, the
	 * image is centered. Otherwise the image fills out the canvas
	 * 
	 * @param matrix
	 */
	protected void validateMatrix(Matrix matrix) {
		// is image larger than canvas?
		float f = 0;
		matrix.mapPoints(mMapped, mBounds);
		float scale = matrix.mapRadius(1);
		float min = Math.min(
				getWidth() / mBounds[ImageBounds.IMG_W.ordinal()], getHeight()
						/ mBounds[ImageBounds.IMG_H.ordinal()]);

		if (((scale < min))) {
			// smaller than canvas
			f = min / scale;
		} else if (scale > mMaxScale) {
			f = mMaxScale / scale;
		}
		// f stays 0 when the scale is already in range, so no scaling is done.
		if (f != 0) {
			matrix.postScale(f, f, mMid.x, mMid.y);
		}
		// reposition
		matrix.mapPoints(mMapped, mBounds);
		// A left edge right of 0 would show a gap, so the image is pulled left; the next checks do
		// the same for the right, top and bottom edges.
		if (mMapped[ImageBounds.IMG_X.ordinal()] > 0) {
			matrix.postTranslate(0 - mMapped[ImageBounds.IMG_X.ordinal()], 0);
		}
		if (mMapped[ImageBounds.IMG_W.ordinal()] < getWidth()) {
			matrix.postTranslate(
					getWidth() - mMapped[ImageBounds.IMG_W.ordinal()], 0);
		}
		if (mMapped[ImageBounds.IMG_Y.ordinal()] > 0) {
			matrix.postTranslate(0, 0 - mMapped[ImageBounds.IMG_Y.ordinal()]);
		}
		if (mMapped[ImageBounds.IMG_H.ordinal()] < getHeight()) {
			matrix.postTranslate(0,
					getHeight() - mMapped[ImageBounds.IMG_H.ordinal()]);
		}

		// center
		matrix.mapPoints(mMapped, mBounds);

		// A positive offset means the image is narrower than the view; the shift puts its left
		// edge at offset / 2, centering it.
		float offset = getWidth()
				- (mMapped[ImageBounds.IMG_W.ordinal()] - mMapped[ImageBounds.IMG_X
						.ordinal()]);
		if (offset > 0) {
			matrix.postTranslate(
					offset / 2 - mMapped[ImageBounds.IMG_X.ordinal()], 0);
		}

		offset = getHeight()
				- (mMapped[ImageBounds.IMG_H.ordinal()] - mMapped[ImageBounds.IMG_Y
						.ordinal()]);
		if (offset > 0) {
			matrix.postTranslate(0,
					offset / 2 - mMapped[ImageBounds.IMG_Y.ordinal()]);
		}
	}

	/**
	 * Adjust the image to fit screen
	 * 
	 * @param w
	 *            width of canvas
	 * @param h
	 *            height of canvas
	 */
	protected void fitToScreen(int w, int h) {
		float imgWidth = mBounds[ImageBounds.IMG_W.ordinal()];
		float imgHeight = mBounds[ImageBounds.IMG_H.ordinal()];

		float screenHeight = h;
		float screenWidth = w;

		// scale
		float scaleX, scaleY, scale;
		scaleY = screenHeight / imgHeight;
		scaleX = screenWidth / imgWidth;
		scale = (scaleY < scaleX ? scaleY : scaleX);

		mSavedMatrix.set(matrix);
		matrix.set(mSavedMatrix);
		matrix.postScale(scale, scale, mMid.x, mMid.y);

		// position
		mSavedMatrix.set(matrix);
		matrix.set(mSavedMatrix);
		float dx = (screenWidth - scale * imgWidth) / 2;
		float dy = (screenHeight - scale * imgHeight) / 2;
		matrix.postTranslate(dx, dy);
	}

	/*
	 * GESTURE DETECTION
	 */
	protected final GestureDetector mDetector = new GestureDetector(
			getContext(), new GestureDetector.SimpleOnGestureListener() {

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					return doubleTaped(e);
				}

				@Override
				public void onLongPress(MotionEvent e) {
					// Long presses are ignored during a pinch so a held two-finger zoom does not
					// trigger the hook.
					if (!mMode.equals(ImageTouchMode.ZOOM)) {
						longPressed(e);
					}
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					return singleTaped(e);
				}
			});

	private final OnTouchListener mTouchListener = new OnTouchListener() {
		private static final float CLICK_DISTANCE = 10f;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Masking removes the pointer index, so second-finger down and up reach their own
			// cases.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_OUTSIDE:
				break;
			// Feeds the detector for tap detection, lets the subclass consume the up, and counts a
			// release within 10 px of the down point on both axes as a click. It then falls into
			// ACTION_POINTER_UP, which resets the mode.
			case MotionEvent.ACTION_UP:
				mDetector.onTouchEvent(event);
				if (touchUp(event)) {
					return true;
				}

				// detect a single touch as a click
				int dx = (int) Math.abs(event.getX() - start.x);
				int dy = (int) Math.abs(event.getY() - start.y);
				if (dx < CLICK_DISTANCE && dy < CLICK_DISTANCE) {
					performClick();
				}
			case MotionEvent.ACTION_POINTER_UP:
				mMode = ImageTouchMode.NONE;
				break;
			case MotionEvent.ACTION_DOWN:
				// Saves the baseline matrix and touch point; each later move is applied to this
				// copy, so offsets do not build up across events.
				mSavedMatrix.set(matrix);
				start.set(event.getX(), event.getY());

				// Check for and consume events here
				if (touchDown(event)) {
					return true;
				}

				mDetector.onTouchEvent(event);

				mMode = ImageTouchMode.DRAG;
				// Only when zoomed in past the default scale does the parent stop intercepting, so
				// a drag pans the image instead of scrolling the container.
				if (matrix.mapRadius(1) > mDefaultScale) {
					((ViewGroup) getParent())
							.requestDisallowInterceptTouchEvent(true);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				mDetector.onTouchEvent(event);

				// Check for and consume events here
				if (!mMode.equals(ImageTouchMode.ZOOM)) {
					if (touchMove(event)) {
						return true;
					}
				}

				if (mMode.equals(ImageTouchMode.DRAG)) {
					matrix.set(mSavedMatrix);
					matrix.postTranslate(event.getX() - start.x, event.getY()
							- start.y);
				} else if (mMode.equals(ImageTouchMode.ZOOM)) {
					midPoint(event);
					float newDist = spacing(event);
					// Spacing of 10 px or less (including the 0 from a missing pointer) skips the
					// move rather than dividing by a tiny distance.
					if (!(newDist > 10f)) {
						break;
					}
					matrix.set(mSavedMatrix);
					// Ratio to the spacing at the second finger's down; spacing going from 100 to
					// 150 px zooms by 1.5 about the current midpoint, after following the
					// midpoint's movement.
					float tScale = (newDist / mOldDist);
					matrix.postTranslate(mMid.x - start.x, mMid.y - start.y);
					matrix.postScale(tScale, tScale, mMid.x, mMid.y);
				} else {
					break;
				}
				validateMatrix(matrix);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				mOldDist = spacing(event);
				// A zoom starts only when the fingers are more than 10 px apart; start becomes the
				// midpoint so later moves pan with it.
				if (mOldDist > 10f) {
					mSavedMatrix.set(matrix);
					midPoint(event);
					start.set(mMid.x, mMid.y);
					mMode = ImageTouchMode.ZOOM;
					((ViewGroup) getParent())
							.requestDisallowInterceptTouchEvent(true);
				}
				break;
			}
			// Events that a subclass hook consumed returned earlier and do not reach this repaint.
			drawSurface();
			return true;
		}
	};

	/*
	 * abstract methods for touch handling
	 */
	protected abstract boolean touchMove(MotionEvent e);

	protected abstract boolean touchUp(MotionEvent e);

	protected abstract boolean touchDown(MotionEvent e);

	protected abstract boolean singleTaped(MotionEvent e);

	protected abstract boolean doubleTaped(MotionEvent e);

	protected abstract void longPressed(MotionEvent e);

	protected void handleTouch(MotionEvent event) {
		mDetector.onTouchEvent(event);
	}

	/*
	 * UTILITY
	 */

	/**
	 * Return the currently touched point. The point is translated into the base
	 * images coordinate system, e.g., touching image point (0,0) returns (0,0),
	 * regardless of scaling and canvas placement.
	 * 
	 * @param event
	 *            the touch event
	 * @return adjusted coords
	 */
	protected PointF getAdjustedCoords(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();

		float[] origin = { 0, 0 };
		matrix.mapPoints(origin);
		x -= origin[0];
		y -= origin[1];

		float s = matrix.mapRadius(1);
		if (s != 0) {
			x /= s;
			y /= s;
		}

		return new PointF(x, y);
	}

	/*
	 * DRAWING
	 */

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawSurface();
	}

	@Override
	public void invalidate() {
		// Repaints the surface at once, then also schedules the normal view invalidation.
		drawSurface();
		super.invalidate();
	}

	public void drawSurface() {
		// The canvas can be locked only between surfaceCreated and surfaceDestroyed; lockCanvas
		// may still return null, which draw() skips, and any exception is only logged.
		if (mSurfaceCreated) {
			try {
				SurfaceHolder surfaceHolder = getHolder();
				Canvas canvas = surfaceHolder.lockCanvas();
				try {
					draw(canvas);
				} finally {
					if (canvas != null) {
						surfaceHolder.unlockCanvasAndPost(canvas);
					}
				}
			} catch (Exception e) {
				Log.w(TAG, "Cannot draw surface");
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (canvas != null) {
			// The view's matrix replaces the canvas matrix, so the bitmap is placed only by the
			// pan and zoom state.
			canvas.drawColor(0xFF171717);
			canvas.setMatrix(matrix);

			if (mPostImageScale != 0) {
				canvas.save();
				canvas.scale(mPostImageScale, mPostImageScale);
			}

			// Same monitor as setImageBitmap, so the bitmap cannot be swapped while it is being
			// drawn.
			synchronized (this) {
				if (mSurfaceBitmap != null && mSurfaceCreated) {
					canvas.drawBitmap(mSurfaceBitmap, 0, 0, null);
				}
			}

			if (mPostImageScale != 0) {
				canvas.restore();
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceCreated = true;
	}

	@Override	
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		invalidate();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceCreated = false;
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getScreenMargin returns 0 here, so custom sizing happens only in subclasses that return
		// a margin.
		if (getScreenMargin() > 0) {
			// determine desired size
			int width = (int) mBounds[ImageBounds.IMG_W.ordinal()];
			int height = (int) mBounds[ImageBounds.IMG_H.ordinal()];

			// determine allowed size
			int modeW = MeasureSpec.getMode(widthMeasureSpec);
			int sizeW = MeasureSpec.getSize(widthMeasureSpec);
			int modeH = MeasureSpec.getMode(heightMeasureSpec);
			int sizeH = MeasureSpec.getSize(heightMeasureSpec);
			width = modeW == MeasureSpec.EXACTLY ? sizeW
					: (modeW == MeasureSpec.AT_MOST ? Math.min(width, sizeW)
							: width);
			// With no height constraint, the height keeps the image aspect ratio; a 480x640 image
			// measured 960 wide becomes 1280 tall.
			height = modeH == MeasureSpec.EXACTLY ? sizeH
					: (modeH == MeasureSpec.AT_MOST ? Math.min(height, sizeH)
							: height * width / (int) mBounds[ImageBounds.IMG_W
									.ordinal()]);

			// if we are a child of activity, limit to screen dimension
			Context context = this.getContext();
			if (context instanceof Activity) {
				((Activity) context).getWindowManager().getDefaultDisplay()
						.getMetrics(mDisplayMetrics);
				// Inside an Activity, the height is capped at the display height minus the margin
				// so soft menus do not clip the view.
				int maxHeight = mDisplayMetrics.heightPixels
						- getScreenMargin();
				if (height > maxHeight) {
					height = maxHeight;
				}
			}

            if(mFlirOnePreview){
                calculateFlirOneMeasurementPosition(this.mParentCamera, getContext());
            }

			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

		mDefaultScale = matrix.mapRadius(1);
	}

	/**
	 * Screen margin in pixels to prevent screen clipping of the view, e.g. for
	 * soft menus.
	 * 
	 * @return
	 */
	protected int getScreenMargin() {
		return 0;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		if (!isInEditMode()) {
			if (w != 0 && h != 0) {
				if (oldW == 0 && oldH == 0) {
					// area was not yet provided, move to base position
					fitToScreen(w, h);
				}

				// After the first fit, the image is shrunk by 1 / mMaxScale about the origin, and
				// validateMatrix then scales it back up to the fit scale and recenters it.
				float scaleN = 1f / mMaxScale;

				mSavedMatrix.set(matrix);
				matrix.set(mSavedMatrix);
				matrix.postScale(scaleN, scaleN, 0, 0);
                validateMatrix(matrix);
                mDefaultScale = matrix.mapRadius(1);
			}
		}
	}

	/**
	 * Get the center of the visible area in pixels
	 * 
	 * @return
	 */
	public Point getVisibleCenter() {
		int x, y;
		float imgWidth = mBounds[ImageBounds.IMG_W.ordinal()];
		float imgHeight = mBounds[ImageBounds.IMG_H.ordinal()];

		// view rect of the original image
		RectF bounds = new RectF(0, 0, imgWidth, imgHeight);
		matrix.mapRect(bounds);

		// get scale
		float scale = (bounds.right - bounds.left) / imgWidth;

		// scaled bitmap dimensions limited to the view dimensions
		int w = Math.min((int) (imgWidth * scale), this.getWidth());
		int h = Math.min((int) (imgHeight * scale), this.getHeight());

		x = (int) (w / (2 * scale));
		y = (int) (h / (2 * scale));

		// only shift x,y if image offset is left or top of the view
		if (bounds.left < 0) {
			x = (int) (x - (bounds.left / scale));
		}
		if (bounds.top < 0) {
			y = (int) (y - (bounds.top / scale));
		}
		return new Point(x, y);
	}

	/*
	 * GETTERS/SETTERS
	 */
	public void setPostImageScale(float scale) {
		mPostImageScale = scale;
	}

	public float getPostImageScale() {
		return mPostImageScale;
	}

	public void setBounds(int x, int y, int w, int h) {
		mBounds[ImageBounds.IMG_X.ordinal()] = x;
		mBounds[ImageBounds.IMG_Y.ordinal()] = y;
		mBounds[ImageBounds.IMG_W.ordinal()] = w;
		mBounds[ImageBounds.IMG_H.ordinal()] = h;
	}

	public float getBounds(ImageBounds i) {
		// A null key yields 0 instead of throwing.
		if (i != null) {
			return mBounds[i.ordinal()];
		} else {
			return 0;
		}
	}

	public boolean isSurfaceCreated() {
		return mSurfaceCreated;
	}

	/**
	 * @return true if the current touch mode equals the given mode.
	 */
	protected boolean checkMode(ImageTouchMode mode) {
		return mMode.equals(mode);
	}

	/**
	 * Only stores the bitmap under the lock; the caller must trigger a repaint.
	 */
	public void setImageBitmap(Bitmap bitmap) {
		synchronized (this) {
			mSurfaceBitmap = bitmap;
		}
	}
}
