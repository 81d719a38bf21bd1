package com.zentetor.viewer.fragment.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.gui.FlirBuilder;
import com.zentetor.flirsdk.sample.meterlink.fragmet.data.BackStackTagDefinition;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.MainActivity;
import com.zentetor.viewer.fragment.FlirActivity;
import com.zentetor.viewer.manager.data.Dataset;

/**
 * Loads selected images to the map view.
 * 
 */
public class MapLoaderTask implements Runnable {
    /** Class name used for log messages */
    private static final String TAG = "MapLoaderTask";
    /** Parent activity running the task */
    private final MainActivity mParent;
    /** Dialog shown during task execution */
    private final ProgressDialog mProgressDialog;
    /** Interface bound to the object which provides the selected images */
    private final MapImageProviderInterface mImageProvider;
    /** Container with the selected images */
    private Dataset mSelectedImages;

    /**
     * Provider of the images shown on the map
     * 
     */
    public interface MapImageProviderInterface {
        /**
         * Returns the selected images
         * 
         * @return List of selected images
         */
        Dataset getImages();
    }

    /**
     * Constructor for thread
     * 
     * @param parent
     *            MainActivity used by this thread
     * @param imageProvider
     *            Provider of images in map view
     */
    public MapLoaderTask(MainActivity parent,
            MapImageProviderInterface imageProvider) {
        Log.entry(TAG, "MapLoaderTask()");

        this.mParent = parent;
        this.mImageProvider = imageProvider;

        String title = mParent
                .getString(AppResources.StringResources.ProgressTitleLocatingImages);
        String message = mParent
                .getString(AppResources.StringResources.Progress_Message_ChoosingImages);

        // Showing a dialog means the constructor must run on the UI thread.
        mProgressDialog = ProgressDialog.show(this.mParent, title, message);

        // The worker starts at once, so getImages runs off the UI thread while the dialog is
        // visible.
        Thread t = new Thread(this);
        t.start();
    }

    /** Shows the selected images in the map fragment or the map activity */
    private void startMap() {
        FlirActivity mapFragment = null;
        try {
            // Catching RuntimeException also covers a failed cast, in which case the activity path
            // is used instead.
            mapFragment = (FlirActivity) mParent.getMapFragment();
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot find fragment", e);
        }

        Log.i(TAG, "FLIR: onClickMapSelected, fragment: " + mapFragment);
        if (mapFragment != null && mSelectedImages != null) {
            Bundle args = new Bundle();
            args.putSerializable("selected_files",
                    mSelectedImages.getAllItemNames());

            mapFragment.setArguments(args);
            try {
                mParent.setMainFragment(mapFragment,
                        BackStackTagDefinition.MAP);
            } catch (IllegalStateException e) {
                if (Log.WARN) {
                    Log.w(TAG, "Cannot diaplay map: " + e.getMessage());
                }
            }
        } else if (mSelectedImages != null && mSelectedImages.size() != 0) {
            Class<?> candidate = null;
            try {
                // The activity is looked up by name, so its absence is handled at run time rather
                // than at build time.
                candidate = Class
                        .forName("com.zentetor.viewer.MapImagesActivity");
                Intent i = new Intent(mParent, candidate);

                i.putExtra("selected_files",
                        mSelectedImages.getAllItemNames());

                mParent.startActivity(i);
            } catch (ClassNotFoundException e) {
                Log.w(TAG, "Cannot find activity : " + e.getMessage());
            } catch (NoClassDefFoundError e) {
                Log.w(TAG, "Cannot find activity : " + e.getMessage());
                FlirBuilder builder = new FlirBuilder(mParent);
                builder.setTitle(AppResources.StringResources.error).setMessage(
                        AppResources.StringResources.Map_Message_IncorrectApplicationVersion)
                        .setNegativeButton(AppResources.StringResources.ok, null).show();
            }
        } else {
            // Neither a map fragment nor a selection: only a toast is shown.
            Toast.makeText(mParent,
                    AppResources.StringResources.NoImagesSelected,
                    Toast.LENGTH_LONG).show();
        }

        Log.exit(TAG, "startMap()");
    }

    /** Process the task */
    @Override
    public void run() {
        // Images are fetched on the worker thread. Dismissing the dialog and opening the map must
        // run on the UI thread.
        mSelectedImages = mImageProvider.getImages();
        mParent.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();

                startMap();
            }
        });
    }
}
