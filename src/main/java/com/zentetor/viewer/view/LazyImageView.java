/*
 * An image view whose picture is loaded lazily. setImageSource records a path, shows a fixed icon
 * for audio, CSV and PDF files, and otherwise queues the view with LazyLoader. loadSource builds a
 * thumbnail according to the file type. If the source changed during loading it returns null;
 * otherwise it posts the result, or a no-image icon, through a Handler created with the view.
 * getImageSource returns a key made from the path, the subtype and whether a custom size is set.
 */
package com.zentetor.viewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.instrument.interfaces.FusionMode;
import com.zentetor.flirsdk.instrument.interfaces.VideoSize;
import com.zentetor.flirsdk.logging.LogRenderer;
import com.zentetor.flirsdk.tools.FileOperations;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.LazyLoader;
import com.zentetor.viewer.SystemImage;
import com.zentetor.viewer.Utils;
import com.zentetor.viewer.csq.CSQVideoFile;
import com.zentetor.viewer.interfaces.DataItemSubtype;
import com.zentetor.viewer.manager.ImageRenderer;

public class LazyImageView extends ImageView {

	private static final String TAG = LazyImageView.class.getSimpleName();

	/**
	 * Appended to the path in getImageSource so that variants of one file get different keys.
	 */
	public static final String POSTFIX_FUSION_DC = "_FUSION_DC_";
	public static final String POSTFIX_FUSION_IR = "_FUSION_IR_";
	public static final String POSTFIX_CUSTOM_SIZE = "_CUSTOM_SIZE_";

	private DataItemSubtype mImageSubtype = DataItemSubtype.INVALID;
	private String mImageSource;
	/**
	 * Zero means the default small video size. Any other value sets the width and a 4:3 height.
	 */
	private int mPreferedWidth = 0;
	private boolean mIsLibrary = false;
	private boolean mKeepAspectRatio = true;
	private final Handler mHandler = new Handler();
	/**
	 * Null means no outline is drawn. setOutline creates or clears it.
	 */
	private Paint mOutline;

	public LazyImageView(Context context) {
		super(context);
	}

	public LazyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LazyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void clearImageSource() {
		this.mImageSource = null;
	}

	@Override
	public void draw(Canvas canvas) {

		try {
			// Drawing may fail if the bitmap has been recycled by the
			// LazyLoader, so guarding it and reloading the image.
			super.draw(canvas);
		} catch (Exception e) {
			if (Log.WARN)
				Log.w(TAG, "Using recycled bitmap, reload it - " + e.getMessage());
			// A failed draw puts the view back on the load queue.
			LazyLoader.addToQueue(this);
		}

		if (mOutline != null && getDrawable() != null)
			canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight() - 1, getHeight() - getPaddingBottom(), mOutline);
	}

	/**
	 * For example, "a.jpg" with FUSION_IR and a preferred width becomes
	 * "a.jpg_FUSION_IR__CUSTOM_SIZE_". The width itself is not part of the key.
	 */
	public String getImageSource() {
		String key = mImageSource;
		if (DataItemSubtype.FUSION_DC.equals(mImageSubtype)) {
			key += POSTFIX_FUSION_DC;
		} else if (DataItemSubtype.FUSION_IR.equals(mImageSubtype)) {
			key += POSTFIX_FUSION_IR;
		}
		if (mPreferedWidth != 0)
			key += POSTFIX_CUSTOM_SIZE;
		return key;
	}

	public void keepAspectRatio(boolean value) {
		mKeepAspectRatio = value;
	}

	public synchronized Bitmap loadSource() {

		// A local copy, so the check near the end can tell whether setImageSource ran during
		// loading. The check compares references, not text.
		final String imageSource = mImageSource;
		if (imageSource == null)
			return null;
		Bitmap thumbnail;

		// Pick the thumbnail source by file type
		if (Utils.isFileLogSession(imageSource)) {
			// Log sessions are rendered three times as wide as the small video size.
			LogRenderer logRenderer = new LogRenderer(getContext(), imageSource, VideoSize.SMALL.getWidth() * 3, false);
			thumbnail = logRenderer.render();
		} else if (Utils.isFileAudio(imageSource)) {
			// A null thumbnail leads to the no-image icon being posted below.
			thumbnail = null;
		} else if (Utils.isFileMovie(imageSource)) {
			thumbnail = ThumbnailUtils.createVideoThumbnail(imageSource, MediaStore.Video.Thumbnails.MINI_KIND);
		} else if (Utils.isFileSequence(imageSource)) {
			CSQVideoFile file = new CSQVideoFile(imageSource, getContext());
			thumbnail = file.getThumbnailFromFile();
		} else {
			int width = VideoSize.SMALL.getWidth();
			int height = VideoSize.SMALL.getHeight();

			if (mPreferedWidth != 0) {
				width = mPreferedWidth;
				// A 4:3 height: a preferred width of 200 gives 150.
				height = (mPreferedWidth * 3) / 4;
			}

			SystemImage systemImage = SystemImage.getInstance(getContext());
			// The shared SystemImage is locked because loadImage and setFusionMode change its
			// state for every user.
			synchronized (systemImage) {
				// Check if file should be loaded with special rule
				if (DataItemSubtype.FUSION_DC.equals(mImageSubtype)) {
					// Load image from file
					systemImage.loadImage(imageSource);

					// Swap width and height for portrait or rotated images
					Point size = FileOperations.getImageSize(imageSource);
					// An XOR swap applied to tall images or ones with an EXIF rotation above 1:
					// 200 x 150 becomes 150 x 200.
					if (size.x < size.y || !(FileOperations.getExifRotation(imageSource) <= 1)) {
						width ^= height;
						height ^= width;
						width ^= height;
					}

					// Render DC image
					systemImage.setFusionMode(FusionMode.DIGITAL);
					thumbnail = systemImage.renderImage(null, false);

					// Scale down if the rendered image exceeds the wanted size
					int maxSize = Math.max(width, height); // supports landscape and portrait modes
					if (thumbnail != null && (thumbnail.getWidth() > maxSize || thumbnail.getHeight() > maxSize)) {
						thumbnail = Bitmap.createScaledBitmap(thumbnail, width, height, false);
					}
				} else {
					// The IR renderer is used only outside library mode and only for files that
					// are IR images. Everything else is loaded as a scaled bitmap.
					if (!mIsLibrary && (Utils.isFileImageIrType(imageSource) && systemImage.isImageIR(imageSource))) {
						ImageRenderer renderer = new ImageRenderer(getContext(), imageSource, true);
						thumbnail = renderer.render();
					} else
						thumbnail = FileOperations.getScaledBitmap(getContext(), imageSource, width, height);
				}
			}
		}

		// Check if the image we loaded is still the one we need here.
		if (mImageSource != imageSource) {
			return null;
		}

		final Bitmap markThumbnail = thumbnail;
		// The bitmap is set through the handler. Running out of memory there calls
		// LazyLoader.onLowMemory instead of propagating.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				try {
					if (markThumbnail != null) {
						// Set the thumbnail in the main thread
						setImageBitmap(markThumbnail);
					} else {
						// Load "no image found"-icon in the main thread
						setImageResource(AppResources.DrawableIds.noimage);
					}
				} catch (OutOfMemoryError e) {
					LazyLoader.onLowMemory();
				}
			}

		});
		// The bitmap is also returned to the caller, even though the view receives it through the
		// post.
		return thumbnail;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Without a drawable, or with aspect keeping off, ImageView measures as usual.
		if (mKeepAspectRatio && getDrawable() != null) {
			int horizontalPadding = getPaddingLeft() + getPaddingRight();
			int verticalPadding = getPaddingTop() + getPaddingBottom();

			int dWidth = View.MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
			int dHeight = View.MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
			int iWidth = getDrawable().getIntrinsicWidth();
			int iHeight = getDrawable().getIntrinsicHeight();

			// Fits the drawable inside the space. A 400 x 300 drawable in 200 x 200 has the wider
			// ratio, so scale is 200 / 400 = 0.5, giving 200 x 150. horizontalPadding holds left
			// plus right.
			final float scale = iWidth / (float) iHeight < dWidth / (float) dHeight ? dHeight / (float) iHeight : dWidth / (float) iWidth;

			setMeasuredDimension(Math.round(iWidth * scale) + horizontalPadding, Math.round(iHeight * scale) + verticalPadding);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public void setImageSource(String imageSource) {
		mImageSource = imageSource;
		// The old picture is cleared at once, so a reused view does not show it while the new one
		// loads.
		setImageDrawable(null);
		if (imageSource != null) {

			// Audio, CSV and PDF files get a fixed icon instead of a thumbnail.
			if (Utils.isFileAudio(imageSource)) {
				setImageResource(AppResources.DrawableIds.movie_play);
				return;
			} else if (Utils.isFileCSV(imageSource)) {
				setImageResource(AppResources.DrawableIds.csvicon);
				return;
			} else if (Utils.isFilePDF(imageSource)) {
				setImageResource(AppResources.DrawableIds.pdficon);
				return;
			}

			// If not add the item to the queue
			LazyLoader.addToQueue(this);
		}
	}

	/**
	 * The single-argument overload keeps whatever subtype and width were set earlier, so reused
	 * views should go through these overloads.
	 */
	public void setImageSource(String imageSource, DataItemSubtype subtype) {
		this.mImageSubtype = subtype;
		setImageSource(imageSource);
	}

	public void setImageSource(String imageSource, DataItemSubtype subtype, int preferedWidth) {
		mPreferedWidth = preferedWidth;
		setImageSource(imageSource, subtype);
	}

	public void setIsLibrary() {
		mIsLibrary = true;
	}

	/**
	 * A zero width or a zero color turns the outline off. Otherwise the existing Paint is reused.
	 */
	public void setOutline(float value, int color) {
		if (value == 0f || color == 0) {
			mOutline = null;
		} else {
			if (mOutline == null) {
				mOutline = new Paint();
			}
			mOutline.setStrokeWidth(value);
			mOutline.setStyle(Paint.Style.STROKE);
			mOutline.setColor(color);
		}
	}
}
