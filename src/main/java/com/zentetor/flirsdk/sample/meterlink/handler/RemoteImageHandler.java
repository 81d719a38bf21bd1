package com.zentetor.flirsdk.sample.meterlink.handler;

import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.sample.meterlink.fragmet.GrabFragment;
import com.zentetor.flirsdk.sample.meterlink.fragmet.data.DialogAvailability;
import com.zentetor.flirsdk.sample.meterlink.fragmet.data.OnAvailabilityChangedListener;
import com.zentetor.flirsdk.tools.FileOperations;
import com.zentetor.flirsdk.tools.Log;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * Controller class for placing single or batch of thumbnails.
 *
 */
public class RemoteImageHandler {

    private static final String TAG = RemoteImageHandler.class.getSimpleName();
    /**
     * Each UI-thread task counts down once. SIGNAL_WAIT_TIME is in seconds.
     */
    private static final int SIGNAL_COUNT = 1;
    private static final int SIGNAL_WAIT_TIME = 5;

    private final GrabFragment mParentFragment;

    private final SparseArray<RelativeLayout> mPlaceholders = new SparseArray<RelativeLayout>();

    private final SparseArray<OnAvailabilityChangedListener> mAvailibilityListeners = new SparseArray<OnAvailabilityChangedListener>();

    private DialogAvailability mAvailability;

    /**
     * @param fragment
     *            Parent fragment calling the class
     */
    public RemoteImageHandler(GrabFragment fragment) {
        mParentFragment = fragment;
        mAvailability = mParentFragment.initializeImageHandler(this);
    }

    private void createPlaceholder(final int imageID) {
        final CountDownLatch countDownLatch = new CountDownLatch(SIGNAL_COUNT);
        mParentFragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createViewImage(imageID, countDownLatch);
            }
        });
        // Blocks the caller up to SIGNAL_WAIT_TIME seconds for the UI thread. A timeout is not
        // reported, and the view may still be added later. An interrupt drops the entry and
        // throws.
        try {
            countDownLatch.await(SIGNAL_WAIT_TIME, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            mPlaceholders.delete(imageID);
            throw new IllegalStateException("Creating placeholder have failed.", e);
        }
    }

    private void createViewImage(final int viewId, CountDownLatch cdl) {
        RelativeLayout view = mParentFragment.addPhotoAnnotation(null);
        mPlaceholders.put(viewId, view);

        view.findViewById(AppResources.IdResources.grabImage).setVisibility(View.GONE);
        view.findViewById(AppResources.IdResources.grabImageLoadingProgress).setVisibility(View.VISIBLE);
        cdl.countDown();
    }

    private void setViewImage(final int viewId, final String path, RelativeLayout parent) {
        // The thumbnail is decoded on the calling thread. Only the view updates go to the UI
        // thread.
        Bitmap thumbnail = FileOperations.getThumbnail(path);
        final CountDownLatch cdl = new CountDownLatch(SIGNAL_COUNT);
        if (thumbnail != null) {
            // Removed before the view is filled, so once an image is set the id cannot be
            // cancelled or set again.
            mPlaceholders.remove(viewId);
            mParentFragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setViewImage(parent, thumbnail, path, cdl);
                }
            });
            try {
                if (!cdl.await(SIGNAL_WAIT_TIME, TimeUnit.SECONDS)) {
                    Log.w(TAG, "Couldn't set the image in given time");
                }
            } catch (InterruptedException e) {
                // Do nothing
            }
        } else {
            Log.w(TAG, "Cannot open image file");
            // An unreadable image removes its placeholder and deletes the file. cancelSetImage
            // throws if the id has no placeholder.
            cancelSetImage(viewId);
            File fileForDelete = new File(path);
            if (fileForDelete.exists()) {
                fileForDelete.delete();
            }
        }
    }

    private void setViewImage(RelativeLayout pholderParent, Bitmap thumbnail, String path, CountDownLatch cdl) {
        ImageView image = (ImageView) pholderParent.findViewById(AppResources.IdResources.grabImage);
        image.setImageBitmap(thumbnail);
        image.setTag(path);
        image.setVisibility(View.VISIBLE);
        image.setOnLongClickListener(mParentFragment.getDeleteImageListener());

        // The loading spinner is removed from the layout, not just hidden.
        pholderParent.removeView(pholderParent.findViewById(AppResources.IdResources.grabImageLoadingProgress));
        cdl.countDown();
    }

    /**
     * Add new listener for availability changes, keyed by its image id.
     *
     * @param listener
     *            Listener to be notified on availability changes
     */
    public void addOnAvailibilityChangedListener(OnAvailabilityChangedListener listener) {
        mAvailibilityListeners.put(listener.getImageId(), listener);
    }

    public synchronized void availibilityChanged(DialogAvailability availability) {
        mAvailability = availability;
        // Listeners remove themselves while being notified. The loop therefore runs over a copy,
        // because indices in the live array would shift.
        SparseArray<OnAvailabilityChangedListener> currentListeners = new SparseArray<OnAvailabilityChangedListener>();
        for (int i = 0; i < mAvailibilityListeners.size(); i++) {
            OnAvailabilityChangedListener listener = mAvailibilityListeners.valueAt(i);
            currentListeners.put(listener.getImageId(), listener);
        }
        for (int i = 0; i < currentListeners.size(); i++) {
            currentListeners.valueAt(i).onAvailabilityChanged(availability);
        }
    }

    /**
     * Cancels the action of set image for specified image id.
     *
     * @param imageId
     *            Identifier, supplied for later setting of image
     * @throws IllegalArgumentException
     *             if no placeholder exists for the given id
     */
    public synchronized void cancelSetImage(final int imageId) {
        final RelativeLayout view = mPlaceholders.get(imageId);
        if (view == null) {
            throw new IllegalArgumentException(
                    "Cannot set image for specified ID. Have you requested it?");
        }
        // Removed before the UI work, so a later setImage for this id throws.
        mPlaceholders.remove(imageId);
        final CountDownLatch countDownLatch = new CountDownLatch(SIGNAL_COUNT);
        mParentFragment.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mParentFragment.moveMeasurementsData();
                mParentFragment.getMeasurementContentView().removeView(view);
                countDownLatch.countDown();
            }
        });
        try {
            countDownLatch.await(SIGNAL_WAIT_TIME, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Do nothing
        }
    }

    /**
     * Creates placeholder imageview where the image will be placed later
     *
     * @return Returns an id, which can be later used to identify the request.
     */
    public synchronized int createPlaceholder() {
        // The id is reserved at once. It is valid for setImage and cancelSetImage even while the
        // placeholder waits for the dialog to become AVAILABLE.
        final int imageID = mParentFragment.getNextPhotoId();
        if (mAvailability == DialogAvailability.UNAVAILABLE) {
            addOnAvailibilityChangedListener(new OnAvailabilityChangedListener() {
                @Override
                public void onAvailabilityChanged(DialogAvailability availability) {
                    if (availability == DialogAvailability.AVAILABLE) {
                        createPlaceholder(imageID);
                        removeOnAvailibilityChangedListener(this);
                    }
                }

                @Override
                public int getImageId() {
                    return imageID;
                }
            });
        } else {
            createPlaceholder(imageID);
        }
        return imageID;
    }

    public DialogAvailability getAvailability() {
        return mAvailability;
    }

    /**
     * Counts only placeholders still awaiting an image. Deferred requests are not included.
     */
    public int getPlaceholdersCount() {
        return mPlaceholders.size();
    }

    /**
     * Remove specified listener from the list
     *
     * @param listener
     *            Listener to be removed
     */
    public void removeOnAvailibilityChangedListener(OnAvailabilityChangedListener listener) {
        mAvailibilityListeners.remove(listener.getImageId());
    }

    /**
     * Sets the image for a previously requested id.
     * Before calling {@link #setImage(int, String)} make sure that the request has been
     * created and actually image should be set(you haven't called {@link #cancelSetImage(int)} with same id.)
     *
     * @param imageID
     *            Identifier returned by {@link #createPlaceholder()}
     * @param path
     *            Path of the image file
     */
    public synchronized void setImage(final int imageID, final String path) {
        RelativeLayout myLayout = mPlaceholders.get(imageID);
        if (myLayout == null) {
            if (mAvailibilityListeners.indexOfKey(imageID) >= 0) {
                final OnAvailabilityChangedListener curr = mAvailibilityListeners.get(imageID);
                // Replaces the pending listener stored under the same id. The wrapper first runs
                // the original, which creates the placeholder and then removes the entry for this
                // id, taking the wrapper with it. Only after that can the image be set into the
                // new placeholder.
                addOnAvailibilityChangedListener(new OnAvailabilityChangedListener() {

                    @Override
                    public void onAvailabilityChanged(DialogAvailability availability) {
                        if (availability == DialogAvailability.AVAILABLE) {
                            curr.onAvailabilityChanged(availability);
                            setViewImage(imageID, path, mPlaceholders.get(imageID));
                        }
                    }

                    @Override
                    public int getImageId() {
                        return imageID;
                    }
                });
            } else {
                // Unknown ids end here, including ids already cancelled or already given an image.
                throw new IllegalArgumentException(
                        "Cannot set image for specified ID. Have you requested it?");
            }
        } else {
            setViewImage(imageID, path, myLayout);
        }
    }
}
