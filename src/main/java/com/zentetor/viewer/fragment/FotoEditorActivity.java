/*
 * Loads the still image whose path comes in the "file" argument through the shared SystemImage,
 * shows it in the editor's image view and overlays any sketch already stored with it. It also
 * wires the cancel, save and tools-window clicks. Saving renders the image and sketch into a
 * 640x480 bitmap, stores it through SystemImage, evicts the path from the LazyLoader cache and
 * closes the editor. If loading fails, mBitmap stays null and onResume schedules the editor to
 * close.
 */
package com.zentetor.viewer.fragment;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.gui.data.ImageBounds;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.LazyLoader;
import com.zentetor.viewer.SystemImage;

/**
 * Just a still image editor for sketching.
 */
public class FotoEditorActivity extends ImageEditorActivity {

    private static final String TAG = FotoEditorActivity.class.getSimpleName();

    /**
     * Left empty so this editor contributes no menu items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // nothing
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The layout must be set first, because setImageView and the findViewById calls below look
        // up views inside it.
        setContentView(inflater, AppResources.LayoutIds.foto_editor);

        // extract image path
        mFile = getArguments().getString("file");

        // link image view
        setImageView();
        getImageView().setFotoEditor();

        if (mFile != null) {
            SystemImage si = SystemImage.getInstance(getActivity());
            // Loading and reading back the raw JPEG happen under one lock on the shared instance,
            // so the bitmap read belongs to the image just loaded when other users also lock it.
            synchronized (si) {
                si.loadImage(mFile, this);
                try {
                    mBitmap = si.getRawJPEG();
                } catch (OutOfMemoryError e) {
                    Log.w(TAG, "OutOfMemoryError during loading the image, exiting");
                    mBitmap = null;
                    // Returning null gives the fragment no view, and the null mBitmap makes
                    // onResume close it.
                    return null;
                }
                if (mBitmap == null) {
                    return null;
                }
                // The bitmap's width and height are recorded as the editor's image dimensions
                // before the bitmap is handed to the view.
                setImageDimensions(mBitmap.getWidth(), mBitmap.getHeight());
                getImageView().setImage(mBitmap);
                // load sketch if any
                if (si.isSketchInImage(true)) {
                    setSketchVisible();
                    // A filtering paint smooths the bitmap when it is scaled, and save() later
                    // draws the bitmap with this same paint.
                    Paint p = new Paint();
                    p.setFilterBitmap(true);
                    setSketchPaint(p);
                    setSketchBitmap();
                }
            }
        }

        // link buttons
        linkClicks();

        return getContentView();
    }

    /**
     * Links the touch listeners for view elements.
     */
    private void linkClicks() {

        // A single listener serves all three views and branches on the clicked view's id.
        View.OnClickListener clicks = new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (v.getId() == AppResources.IdResources.ToolButtonCancel) {
                    onClickCancel();
                } else if (v.getId() == AppResources.IdResources.ToolButtonSave) {
                    save();
                } else if (v.getId() == AppResources.IdResources.ToolsWindow) {
                    onClickCloseToolsWindow();
                }
            }

        };

        // The cancel and save buttons are optional in the layout, but the tools window below is
        // used without a null check, so the layout must contain it.
        View button = findViewById(AppResources.IdResources.ToolButtonCancel);
        if (button != null) {
            button.setOnClickListener(clicks);
        }

        button = findViewById(AppResources.IdResources.ToolButtonSave);
        if (button != null) {
            button.setOnClickListener(clicks);
        }

        findViewById(AppResources.IdResources.ToolsWindow).setOnClickListener(clicks);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mBitmap == null) {
            // If there was problem during starting activity (for example OutOfMemoryError) then
            // we schedule closing of the activity.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    @Override
    public void save() {
        // draw virtual canvas
        Bitmap thumb = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(thumb);
        // This scale maps the image width onto 640 pixels. For example, a bounds width of 1280
        // gives 0.5, so the bitmap is drawn at half size.
        float zoomFactor = 640.0f / getImageView().getBounds(ImageBounds.IMG_W);
        // save and restore limit the scaling to the bitmap. drawSketch then gets an unscaled
        // canvas and the target width 640 and does its own scaling.
        c.save();
        c.scale(zoomFactor, zoomFactor);
        c.drawBitmap(mBitmap, 0f, 0f, getSketchPaint());
        c.restore();
        drawSketch(c, 640);

        // store
        SystemImage si = SystemImage.getInstance(getActivity());
        si.storeImage(null, thumb);

        // The cache entry for this path is dropped so later loads read the newly stored image.
        LazyLoader.removeFromCache(mFile);

        // The modified flag is cleared before finishing, so the editor closes with no unsaved
        // changes flagged.
        setModified(false);
        finish();
    }

}
