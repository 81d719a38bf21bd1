/*
 * A preference row that shows an image thumbnail beside the standard title and summary, with an
 * image file path as its stored value. onCreateView wraps the default view in a horizontal layout,
 * adds a LazyImageView, and calls setImage with the stored path. setImage stores the path and
 * tries each source in turn: cache, EXIF thumbnail, scaled decode. For an empty path it shows a
 * bundled default asset.
 */
package com.zentetor.viewer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.tools.FileOperations;
import com.zentetor.viewer.view.LazyImageView;

import java.io.IOException;
import java.io.InputStream;

public class ImagePickerPreference extends Preference {

    /**
     * Null until onCreateView runs; setImage only stores the path while it is null.
     */
    private LazyImageView mImageView;

    public ImagePickerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImagePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImagePickerPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        final String path = getPersistedString(null);
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // The default view takes weight 1, so it fills the width left over by the fixed-width
        // thumbnail.
        View view = super.onCreateView(layout);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        view.setLayoutParams(params);
        layout.addView(view);
        mImageView = new LazyImageView(getContext());
        mImageView.keepAspectRatio(false);
        // The thumbnail is 100dp wide and matches the row height.
        params = new LinearLayout.LayoutParams(Utils.dip2pix(getContext(), 100.0f), LinearLayout.LayoutParams.MATCH_PARENT);
        mImageView.setLayoutParams(params);
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mImageView.setBackgroundResource(AppResources.DrawableIds.transp);
        setImage(path);
        // Darkens the thumbnail with a translucent black filter when the row is disabled.
        if (!isEnabled()) {
            mImageView.setColorFilter(0xbf000000);
        }
        layout.addView(mImageView);
        layout.setId(android.R.id.widget_frame);
        return layout;
    }

    /* (non-Javadoc)
     * @see android.preference.Preference#onGetDefaultValue(android.content.res.TypedArray, int)
     */
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default value is read as a plain string path.
        return a.getString(index);
    }

    /**
     * The path is persisted first, even when null or empty. Before the row is bound there is no
     * view to update; onCreateView shows the persisted image then.
     */
    void setImage(final String path) {
        persistString(path);
        if (mImageView == null) {
            return;
        }
        Bitmap bm = null;
        if (path != null && path.length() != 0) {
            // Lookup order is cache, then EXIF thumbnail, then a decode scaled toward 160x120.
            // Only a non-null result is cached.
            bm = LazyLoader.getCachedBitmap(path);
            if (bm == null) {
                bm = FileOperations.getExifThumbnail(path);
            }
            if (bm == null) {
                bm = FileOperations.getScaledBitmap(getContext(), path, 160, 120);
            }
            if (bm != null) {
            LazyLoader.addToCache(path, bm);
            }
            mImageView.setImageBitmap(bm);
        } else {
            // With no path, the bundled asset is shown. If it cannot be opened, bm stays null and
            // the image is cleared.
            try (InputStream in = getContext().getAssets().open("reportlogo.png")) {
                bm = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                // here will be null
            }
            mImageView.setImageBitmap(bm);
        }
    }

}
