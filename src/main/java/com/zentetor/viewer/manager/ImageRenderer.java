/*
 * Renders a still image or a video frame from the shared SystemImage object into a bitmap, then
 * draws overlays on it: measurement items (infrared only), a logo, a palette column with max/min
 * temperature labels, and compass and GPS labels. Every call into SystemImage runs inside
 * synchronized(sysImage). The label geometry fields are set by renderPalette, or by the
 * visual-image branch of render, and are then read and changed by renderPosition, so the palette
 * step must come before the position step. The constructor loads the file and collects measurement
 * items before any render call.
 */
package com.zentetor.viewer.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.instrument.interfaces.FusionMode;
import com.zentetor.flirsdk.instrument.interfaces.Units;
import com.zentetor.flirsdk.instrument.interfaces.VideoSize;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.LazyLoader;
import com.zentetor.viewer.SystemImage;
import com.zentetor.viewer.Utils;
import com.zentetor.viewer.interfaces.ImageInformationType;
import com.zentetor.viewer.manager.data.MeasureItem;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/* Renders images and video frames with measurements and overlays */
public class ImageRenderer extends MeasurementManager {
	/* TAG used in logcat */
	private static final String TAG = "ImageRenderer";
	
	/**
	 * Also used as a sentinel: if scale1 still equals it, no extra canvas save was pushed, so none
	 * must be restored.
	 */
	private static final float SCALE_DEFAULT = 1;
	/**
	 * Doubles the base text size of 10, giving 20 * scale for all label text.
	 */
	private static final int SCALE_MULTIPLIER = 2;
	
	/** Label padding in pixels. */
	private static final int SIZE_LABEL_PADDING = 6; 

	/**
	 * Means the frequency has not been read yet; renderVideoFrame reads it once and then keeps it.
	 */
	public static final int IMAGE_FREQUENCY_DEFAULT = -1;

	/** The frames total. */
	private int mTotalFrames = -1;

	/** The frequency. */
	private int mFrequency = IMAGE_FREQUENCY_DEFAULT;
	
	/**
	 * Label geometry shared by renderPalette and renderPosition; renderPosition grows mLabelHeight
	 * and overwrites mLabelWidth, so the values are only valid until the next renderPalette call.
	 */
	private float mCornerRadius;
	private int mLabelHeight;
	private int mLabelWidth;

	/**
	 * The file used for this manager.
	 */
	private String mFile;
	
    /** Bitmap used for image rendering. */
	private Bitmap mBitmap;

	/** Bitmap used for palette column rendering. */
	private Bitmap mBitmapColumn;
	
	/** Bitmap used for actual rendering. */
	private Bitmap mUseBitmap = null;

	/**
	 * Paint objects for label rendering
	 */
	private Paint mPalLabelStrokePaint;
	private Paint mPalLabelFillPaint;
	private Paint mPalLabelTextPaint;
	private Paint mPalGeoPosTextPaint;
	private Paint mPalCompassTextPaint;

	public ImageRenderer(Context context, String path, boolean load) {
	    super(context);
	    
	    mFile = path;
	    
        initPaint();
        
        // Cleared before showMeasureItems(this) fills the list again, so items are not added
        // twice.
        clearMeasurements();

        SystemImage sysImage = SystemImage.getInstance(getContext());
        synchronized (sysImage) {
            if (load) {
                sysImage.loadImage(mFile);
            }
    		// Measurements are only refreshed for single images, not for file sequences
    		if (!Utils.isFileSequence(mFile)) {
    			// The order is recalc, then resetLoaded, then showMeasureItems(this), which hands
    			// the measurement items to this manager.
    			sysImage.recalcMeasure();
    			sysImage.resetLoaded();
    			sysImage.showMeasureItems(this);
    			sysImage.showExternalSensors(EsQuantity.ES_QUANTITY_TEMPERATURE
    			        .getDefaultUnit(getContext()).ordinal());
    		}			
        }
	}
	
	/**
	 * Initializes paint objects
	 */
	private void initPaint() {
		mPalLabelFillPaint = new Paint();
		// A translucent black fill, drawn behind the white label text so the text stays readable.
		mPalLabelFillPaint.setColor(0x7F000000);
		mPalLabelFillPaint.setStyle(Paint.Style.FILL);

		mPalLabelStrokePaint = new Paint();
		mPalLabelStrokePaint.setStrokeWidth(1f);
		mPalLabelStrokePaint.setColor(Color.BLACK);
		mPalLabelStrokePaint.setStyle(Paint.Style.STROKE);
		mPalLabelStrokePaint.setAntiAlias(true);		
		
		mPalLabelTextPaint = new Paint();
		mPalLabelTextPaint.setColor(Color.WHITE);
		mPalLabelTextPaint.setAntiAlias(true);
		
		mPalLabelTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mPalLabelTextPaint.setTextAlign(Paint.Align.RIGHT);
		// The copies take bold, white and anti-aliased from the label paint; only the alignment
		// differs (left for GPS, centered for the compass).
		mPalGeoPosTextPaint = new Paint(mPalLabelTextPaint);
		mPalGeoPosTextPaint.setTextAlign(Paint.Align.LEFT);
		mPalCompassTextPaint = new Paint(mPalGeoPosTextPaint);
		mPalCompassTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Initializes palette bitmap
	 * @param iHeightPx
	 *            Total height of the scale.
	 */
	private void initPalette(int iHeightPx) {
		if (mBitmapColumn != null) {
			// The old column bitmap is recycled before it is replaced so its pixel memory is not
			// kept.
			mBitmapColumn.recycle();
			mBitmapColumn = null;
		}
		
		// The palette is one pixel wide; renderPalette stretches it into a rectangle 20 * scale
		// wide.
		mBitmapColumn = Bitmap.createBitmap(1, iHeightPx, Bitmap.Config.ARGB_8888);

		SystemImage sysImage = SystemImage.getInstance(getContext());
		sysImage.getSpanColors(iHeightPx , mBitmapColumn);		
	}
	
	private void renderLogo(Canvas canvas, int iVideoSizeY){
		// Scale is taken relative to the LARGE width, e.g. a bitmap half that wide gives 0.5, so
		// the padding is 5 px and the logo is drawn at half size.
		float scale = (float) mBitmap.getWidth() / (float) VideoSize.LARGE.getWidth();
		int iPaddingPx = (int) (10 * scale);
		Bitmap bmp = ((BitmapDrawable) getContext().getResources()
				.getDrawable(AppResources.DrawableIds.flirlogooverlay)).getBitmap();

		Bitmap logo = Bitmap.createScaledBitmap(bmp,
				(int) (bmp.getWidth() * scale),
				(int) (bmp.getHeight() * scale), true);
		
		// The logo is placed in the bottom-left corner, inset by the padding.
		canvas.drawBitmap(logo, iPaddingPx
				,iVideoSizeY - logo.getHeight() - iPaddingPx, null);		
	}
	
	private int renderPalette(Canvas canvas, int iVideoSizeX, int iVideoSizeY, boolean firstRender) {

		float scale = (float) mBitmap.getWidth() / (float) VideoSize.LARGE.getWidth();

		mPalLabelTextPaint.setTextSize(10 * scale * SCALE_MULTIPLIER);

		// Example: scale 1 gives text size 20, label height 32, label width 96 and corner radius
		// 8.
		mLabelHeight = (int) (mPalLabelTextPaint.getTextSize() + 12 * scale);
		mLabelWidth = 3 * mLabelHeight;
		mCornerRadius = mLabelHeight / 4f;
		
		SystemImage sysImage = SystemImage.getInstance(getContext());
		
		Units.TemperatureUnit unit = (Units.TemperatureUnit) EsQuantity.ES_QUANTITY_TEMPERATURE.getDefaultUnit(getContext());
		String unitName = unit.getUnit();
		
		double dMax = sysImage.getTemperatureMaxValue(unit.ordinal());
		double dMin = sysImage.getTemperatureMinValue(unit.ordinal());
		
		String iMaxTempStr = String.format(Locale.getDefault(), "%.1f %s",
				dMax, unitName);

		String iMinTempStr = String.format(Locale.getDefault(), "%.1f %s",
				dMin, unitName);
		
		// Leaves room for a max and a min label, each with a 1 px gap, e.g. height 240 with label
		// 32 gives a column of 174.
		int iColumnHeight = iVideoSizeY - (mLabelHeight + 1) * 2;
		int iRightOffset = 0;
		
		// for small images, add a right offset to avoid overlapping
		if (iColumnHeight <= 0) {
			iColumnHeight = iVideoSizeY;
			iRightOffset = 20;
		}
		
		float offset = 0;
		
		// draw max temperature
		RectF rect = new RectF(iVideoSizeX - mLabelWidth - iRightOffset, offset, iVideoSizeX - iRightOffset,
				mLabelHeight + offset);
		
		canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius,
				mPalLabelFillPaint);
		
		canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius,
				mPalLabelStrokePaint);
		
		// The text is right-aligned, so the x value is its right edge, set in from the image edge
		// by the scaled padding.
		canvas.drawText(iMaxTempStr, iVideoSizeX - SIZE_LABEL_PADDING * scale, offset + SIZE_LABEL_PADDING * scale
				+ mPalLabelTextPaint.getTextSize() - 1, mPalLabelTextPaint);

		// adding padding for small images (to avoid having the values cut off)
		offset = iColumnHeight == iVideoSizeY ? 0 : mLabelHeight + 1;

		// renderVideoFrame passes resetMeasurements here, so later frames reuse the cached column
		// instead of rebuilding it.
		if (firstRender || mBitmapColumn == null) {
			initPalette(iColumnHeight);
		}
			
		canvas.drawBitmap(mBitmapColumn, null, new RectF(iVideoSizeX - 20 * scale, offset, iVideoSizeX, offset
				+ iColumnHeight), null);

		// draw min temperature
		offset = iColumnHeight == iVideoSizeY ? iVideoSizeY - (mLabelHeight + 1) : offset + iColumnHeight;

		rect = new RectF(iVideoSizeX - mLabelWidth - iRightOffset, offset, iVideoSizeX - iRightOffset,
				mLabelHeight + offset);
		
		canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius,
				mPalLabelFillPaint);
		
		canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius,
				mPalLabelStrokePaint);

		canvas.drawText(iMinTempStr, iVideoSizeX - SIZE_LABEL_PADDING * scale, offset + SIZE_LABEL_PADDING * scale
				+ mPalLabelTextPaint.getTextSize() - 1, mPalLabelTextPaint);
		
		// The top of the min label is returned; renderPosition places the compass and GPS labels
		// relative to it.
		return (int) offset;
		
	}
	
	private void renderPosition(Canvas canvas, int iVideoSizeX, int offset) {
		float scale = (float) mBitmap.getWidth() / (float) VideoSize.LARGE.getWidth();

		int iPadding = (int) (mLabelWidth * 0.1f * scale);		
		mPalGeoPosTextPaint.setTextSize(10 * scale * SCALE_MULTIPLIER);
		mPalCompassTextPaint.setTextSize(10 * scale * SCALE_MULTIPLIER);

		int iHeightPx = (int) mPalGeoPosTextPaint.getTextSize();		
		// The boxes move up by one text height while mLabelHeight grows by the same amount, so
		// their bottom lines up with the min label's bottom and a second GPS line fits.
		offset -= iHeightPx;

		// Labels are laid out leftward from the left edge of the temperature label column, each
		// one preceded by iPadding.
		int iStartX = iVideoSizeX - mLabelWidth;
		mLabelHeight += iHeightPx;
		
		// draw compass
		SystemImage sysImage = SystemImage.getInstance(getContext());
		int iCompassAngle = (int) Math.round(sysImage
				.getNumericImageInfo(ImageInformationType.COMPASS_DEGREES, Units.TemperatureUnit.UNKNOWN));
		
		// A rounded angle of 0 skips the compass label.
		if (iCompassAngle != 0) {
			String compassDir = Utils.getCompassDirection(iCompassAngle);
			Bitmap bmp = ((BitmapDrawable) getContext().getResources()
					.getDrawable(AppResources.DrawableIds.compass)).getBitmap();
			Bitmap compassImg = Bitmap.createScaledBitmap(bmp,
					(int) (bmp.getWidth() * scale),
					(int) (bmp.getHeight() * scale), true);
			
			// The compass box is exactly as wide as the scaled compass image.
			mLabelWidth = compassImg.getWidth();
			iStartX -= iPadding + mLabelWidth;
			
			RectF rect = new RectF(iStartX, offset, iStartX + mLabelWidth, offset + mLabelHeight);
			canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius,
					mPalLabelFillPaint);
			canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius,
					mPalLabelStrokePaint);
			canvas.drawBitmap(compassImg,
					iStartX + (mLabelWidth - compassImg.getWidth()) / 2, offset + (mLabelHeight / 6),
					null);
			canvas.drawText(compassDir, iStartX + mLabelWidth / 2, offset + (mLabelHeight / 3) + mPalCompassTextPaint.getTextSize() / 2 - 1,
					mPalCompassTextPaint);
		}
		
		// draw GPS
		String[] latLong = Utils.getExifGPSLatLongString(mFile);
		if (latLong != null) {
			// The box is sized to the wider of the latitude and longitude strings, plus 12 * scale
			// for padding.
			mLabelWidth = (int) Math.max(mPalGeoPosTextPaint.measureText(latLong[0]), mPalGeoPosTextPaint.measureText(latLong[1]));
			mLabelWidth += (int) (12 * scale);
			iStartX -= iPadding + mLabelWidth;
			
			RectF rect = new RectF(iStartX, offset, iStartX + mLabelWidth, offset + mLabelHeight);
			canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius,
					mPalLabelFillPaint);
			
			canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius,
					mPalLabelStrokePaint);

            canvas.drawText(latLong[0], iStartX + SIZE_LABEL_PADDING * scale, offset + SIZE_LABEL_PADDING * scale
                    + mPalGeoPosTextPaint.getTextSize() - 1, mPalGeoPosTextPaint);
            // The second line sits one text height below the first.
            canvas.drawText(latLong[1], iStartX + SIZE_LABEL_PADDING * scale, offset + SIZE_LABEL_PADDING * scale
                    + 2 * mPalGeoPosTextPaint.getTextSize() - 1, mPalGeoPosTextPaint);
		}
	}
	
	/**
	 * Returns the frame's timestamp.
	 *
	 * @return The frame's timestamp.
	 */
	public long getFrameTimestamp() {
	    long result = 0;
        SystemImage sysImage = SystemImage.getInstance(getContext());
        synchronized (sysImage) {
            result = sysImage.getImageTimestamp();
        }
        return result;
	}
	
	public int getNumberOfFramesTotal(){
	    // -1 means not read yet; the native frame count is read once and then cached.
	    if (mTotalFrames == -1) {
    		SystemImage image = SystemImage.getInstance(getContext());
            synchronized (image) {
    			mTotalFrames = image.readNumberOfFramesNative(mFile);
            }
	    }
		return mTotalFrames;
	}
	
	public int getSequenceFrequency(){
		return mFrequency;
	}

	public Bitmap render() {
		// The no-argument form treats the mode as changed, so the measurements view is drawn.
		return render(true);
	}
	
	/**
	 * Renders an image, with the given data
	 * @return The rendered bitmap
	 */
	public Bitmap render(boolean isModeChanged) {
		SystemImage sysImage = SystemImage.getInstance(getContext());
		synchronized (sysImage) {
			// renderImage gets the previous bitmap, which it may reuse.
			mBitmap = sysImage.renderImage(mBitmap);

			if (mBitmap == null) {
				return null;
			}

			mUseBitmap = mBitmap;
			
			// ensure image will not be too small
			float scale = SCALE_DEFAULT;
			// Small images are upscaled to the LARGE width, e.g. a bitmap half that wide gives
			// scale 2 and a copy twice as large.
			if (Math.min(mBitmap.getWidth(), mBitmap.getHeight()) <= VideoSize.MEDIUM.getHeight()) {			
				scale = (float) VideoSize.LARGE.getWidth() / mBitmap.getWidth();
				
				mUseBitmap = Bitmap.createScaledBitmap(mBitmap,
						(int) (mBitmap.getWidth() * scale),
						(int) (mBitmap.getHeight() * scale), true);
			}
	
			Canvas fb = new Canvas(mUseBitmap);
			// This save is never restored, so every later drawing, including the overlays, goes
			// through `scale` and uses mBitmap coordinates.
			fb.save();
	
			// scale the image
			fb.scale(scale, scale);
			
	    		int iVideoSizeX = sysImage.getLoadedImageWidth();
	    		int iVideoSizeY = sysImage.getLoadedImageHeight();
	    		setImageDimensions(iVideoSizeX, iVideoSizeY);
	    		
			float scale1 = SCALE_DEFAULT;
			
			// When the bitmap width differs from the loaded image width, measurement items (which
			// use image coordinates) are mapped onto the bitmap by its width divided by the image
			// width.
			if (mUseBitmap.getWidth() != iVideoSizeX) {
				scale1 = (float) mBitmap.getWidth()
						/ (float) iVideoSizeX;
	
				fb.save();
				fb.scale(scale1, scale1);
			}
	
			boolean vl = false;
			
			// Digital fusion or a non-infrared file counts as a visual image: no measurements and
			// no palette.
			if (sysImage.getFusionMode() == FusionMode.DIGITAL
					|| !sysImage.isImageIR(mFile)) {
				vl = true;
			}
	    		
			if (!vl) {
				// measurements are only drawn on infrared images
				synchronized (mMeasureItems) {
					float zoomScale = sysImage.getZoomFactor();
					
					if (zoomScale > 1.0f) {
						fb.save();
						// Zoom is applied around the image center, so the items line up with the
						// zoomed picture.
						fb.scale(zoomScale, zoomScale, iVideoSizeX / 2,
								iVideoSizeY / 2);
					}
					
					float itemScale = (float) VideoSize.LARGE.getWidth()
							/ iVideoSizeX;
					for (MeasureItem item : mMeasureItems) {
						// Items get the LARGE-width ratio times the zoom, so their sizes match the
						// upscaled image.
						item.setScale(itemScale * zoomScale, zoomScale);
						item.draw(fb);
					}
					
					if (zoomScale > 1.0f) {
						fb.restore();
					}
					
					if (isModeChanged) {
						drawMeasurementsView(fb, AUTO_MAX_COUNT);
					}
				}
			}
			if (scale1 != SCALE_DEFAULT) {
				// Matches the save made when scale1 was applied, leaving only the `scale`
				// transform.
				fb.restore();
			}
			
			int iVideoSizeXAspect = mBitmap.getWidth();
			int iVideoSizeYAspect = mBitmap.getHeight();
	
			renderLogo(fb, iVideoSizeYAspect);
			
			int offset = 0;
			
			if (vl) {
				// Without a palette, position labels sit one label height above the bottom; the
				// label sizes are computed here the same way renderPalette computes them.
				float labelScale = (float) mBitmap.getWidth() / (float) VideoSize.LARGE.getWidth();
				mLabelHeight = (int) (10 * labelScale * SCALE_MULTIPLIER + 12 * labelScale);
				mLabelWidth = 3 * mLabelHeight;
				mCornerRadius = mLabelHeight / 4f;
				// Example: height 240 with scale 1 gives label height 32 and offset 208, so the
				// position labels sit at the bottom edge.
				offset = iVideoSizeYAspect - mLabelHeight + offset;
			} else {
				offset = renderPalette(fb, iVideoSizeXAspect, iVideoSizeYAspect, true);
			}
			
			renderPosition(fb, iVideoSizeXAspect, offset);
		}
		return mUseBitmap;
	}
	
	public Bitmap renderVideoFrame(int iTime, boolean resetMeasurements) {
		SystemImage sysImage = SystemImage.getInstance(getContext());
		synchronized (sysImage) {
			if (sysImage.isInitialized()) {
				// Both fields point at the returned frame, so overlays are drawn straight into it,
				// and the next call passes it back for reuse.
				mBitmap = mUseBitmap = sysImage.loadVideoNative(mFile, iTime,
						mUseBitmap);

				if (mUseBitmap != null) {
					Canvas fb = new Canvas(mUseBitmap);		
		
					if (resetMeasurements) {
						clearMeasurements();
						sysImage.recalcMeasure();
						sysImage.resetLoaded();
						sysImage.showMeasureItems(this);
						sysImage.showExternalSensors(EsQuantity.ES_QUANTITY_TEMPERATURE
						        .getDefaultUnit(getContext()).ordinal());
						// Auto-adjust runs only when measurements are reset, after the new items
						// are shown.
						sysImage.autoAdjust(true, false);
					}
		
			
		    		// Video frames are not rescaled; the frame's own size is used as the image
		    		// size.
		    		int iVideoSizeX = mUseBitmap.getWidth();
		    		int iVideoSizeY = mUseBitmap.getHeight();
		    		setImageDimensions(iVideoSizeX, iVideoSizeY);

					synchronized (mMeasureItems) {
						for (MeasureItem item : mMeasureItems) {
							item.draw(fb);
						}
		        		
						drawMeasurementsView(fb, AUTO_MAX_COUNT);
					}			
			
					renderLogo(fb, iVideoSizeY);
					int offset = renderPalette(fb, iVideoSizeX, iVideoSizeY, resetMeasurements);
					renderPosition(fb, iVideoSizeX, offset);
					
					if (mFrequency == IMAGE_FREQUENCY_DEFAULT) {
						// The sequence frequency is read once, on the first frame that renders.
						mFrequency = sysImage.getSequenceFrequency();
					}
				}
			}
		}
		
		// A new bitmap is created from mUseBitmap, so drawing the next frame into mUseBitmap
		// leaves the caller's result as it was.
		return mUseBitmap != null ? Bitmap.createBitmap(mUseBitmap) : null;
	}
	
	/**
	 * Stores the rendered image.
	 */
	public void save() {
	    Log.entry(TAG, "save()");
        SystemImage sysImage = SystemImage.getInstance(getContext());
        synchronized (sysImage) {
    		// A null path is passed, so storeImage chooses the target itself.
    		sysImage.storeImage(null, mUseBitmap);
        }
        // The cache entry for this file is dropped so it is loaded again after the store.
        LazyLoader.removeFromCache(mFile);
	}
	
	/**
	 * @param path The file to store the frame in
	 * @throws IllegalArgumentException If image cannot be saved
	 */
	public void saveFrame(String path) {
		try {
			// check for null path
			if (path == null || !(new File(path)).createNewFile()) {
			    throw new IllegalArgumentException("Cannot store data in null file.");
			}

			SystemImage image = SystemImage.getInstance(getContext());
			synchronized (image) {
				image.storeImage(path, mUseBitmap);
			}
		} catch (IOException e){
	        // I/O errors from creating the file are wrapped, so callers only have to handle
	        // IllegalArgumentException.
	        throw new IllegalArgumentException("Cannot create file : " + path, e);
		}
	}

}
