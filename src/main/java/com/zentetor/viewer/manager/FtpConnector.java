/*
 * Prepares an import from a network camera. run shows a progress dialog, creates an FTPManager and
 * starts a worker thread. The worker reads the camera's name, storage path and database file, adds
 * them to the caller's extras as the manager's arguments, and checks whether any files can be
 * imported. Back on the UI thread, the manager becomes the main fragment, or else a no-SD-card
 * warning appears. Both branches end in mUserNotifier, which re-enables the live view's import
 * buttons, dismisses the dialog and warns if setup never completed.
 */
package com.zentetor.viewer.manager;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.gui.FlirBuilder;
import com.zentetor.flirsdk.instrument.NetworkCamera;
import com.zentetor.flirsdk.instrument.interfaces.CameraInfo;
import com.zentetor.flirsdk.sample.meterlink.fragmet.InstrumentsFragment;
import com.zentetor.flirsdk.sample.meterlink.fragmet.LivePagerFragment;
import com.zentetor.flirsdk.sample.meterlink.fragmet.data.BackStackTagDefinition;
import com.zentetor.flirsdk.sample.meterlink.handler.LivePagerAdapter;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.MainActivity;
import com.zentetor.viewer.fragment.FTPManager;

public class FtpConnector implements Runnable {

    private final static String TAG = FtpConnector.class.getSimpleName();

    private final MainActivity mParent;
    /**
     * Filled from CameraInfo on the worker thread; a null mCameraPath means no storage was
     * reported and the import is skipped.
     */
    private String mCameraPath;
    private String mCameraId;
    private String mCameraDbFile;

    private final String mCameraUrl;

    private FTPManager mFtpManager;
    /**
     * Written on the worker thread and read on the UI thread after runOnUiThread hands over.
     */
    private boolean mIsImportPossible = false;
    /**
     * Becomes true only inside mFragmentUpdater; if still false when mUserNotifier runs, the
     * preparing-import error is shown.
     */
    private boolean mImportSetup = false;
    /**
     * Holds the caller's extras, to which the camera keys are added before the bundle becomes the
     * FTPManager's arguments.
     */
    private final Bundle mData = new Bundle();

    private NetworkCamera mCamera;

    /**
     * camera must not be null, because its address is read here.
     */
    public FtpConnector(final MainActivity parent, final NetworkCamera camera, final Bundle imageData) {
        mParent = parent;
        mCameraUrl = camera.getAddress();
        mCamera = camera;
        if (imageData != null) {
            mData.putAll(imageData);
        }
    }

    private final Thread mCheckThread = new Thread() {

        @Override
        public void run() {
            // query the camera's storage information

            if (mCamera != null) {
                CameraInfo info = mCamera.getCameraInfo(false);
                mCameraId = info.name;
                mCameraPath = info.storagePath;
                mCameraDbFile = info.databaseFile;
            }

            Runnable toRun;

            // With no storage path only the notifier runs; since mImportSetup is still false, it
            // re-enables the buttons and shows the preparing-import error.
            if (mCameraPath != null) {
                mData.putBoolean("extra_import", true);
                mData.putString("extra_import_identifier", mCameraId);

                mData.putString("com.zentetor.viewer.fragment.FTPManager.Extra.cameraUrl", mCameraUrl);
                mData.putString("com.zentetor.viewer.fragment.FTPManager.Extra.cameraPath", mCameraPath);
                mData.putString("com.zentetor.viewer.fragment.FTPManager.Extra.cameraDb", mCameraDbFile);

                mFtpManager.setArguments(mData);
                // Import counts as possible only when the check passes and at least one prepared
                // file exists, so an empty list gives false.
                mIsImportPossible = mFtpManager.checkImportPossible() && mFtpManager.getPreparedImportFiles().size() > 0 ? true : false;
                toRun = mFragmentUpdater;
            } else {
                toRun = mUserNotifier;
            }

            // Fragment switches and dialogs are handed to the main thread.
            mParent.runOnUiThread(toRun);
        }
    };

    private final Runnable mFragmentUpdater = new Runnable() {

        @Override
        public void run() {
            if (mIsImportPossible) {
                try {
                    // If the switch throws IllegalStateException it is logged and skipped, yet
                    // mImportSetup still becomes true, so no preparing-import error follows.
                    mParent.setMainFragment(mFtpManager, BackStackTagDefinition.IMPORT_FROM_CAMERA);
                    mParent.selectItem(MainActivity.DRAWER_LIBRARY);
                } catch (IllegalStateException e) {
                    Log.w(TAG, "Cannot switch to fragment!", e);
                }
            } else {
                showNotification(mParent.getString(AppResources.StringResources.instrument_NoSdCard));
            }
            mImportSetup = true;
            // Already on the UI thread, so runOnUiThread runs the notifier at once; mImportSetup
            // was set just before, which suppresses the error dialog.
            mParent.runOnUiThread(mUserNotifier);
        }
    };

    /**
     * Shows a warning that cannot be cancelled, with a single OK button that only closes it.
     */
    private void showNotification(final String message) {
        new FlirBuilder(mParent).setTitle(AppResources.StringResources.wifi_dc_warning_title).setIcon(null).setMessage(message).setCancelable(false)
                .setPositiveButton(AppResources.StringResources.ok, null).show();

    }

    /**
     * Created in run and dismissed by mUserNotifier; it is null until run, hence the check there.
     */
    private ProgressDialog mProgress;
    private final Runnable mUserNotifier = new Runnable() {

        @Override
        public void run() {
            LivePagerFragment liveFragment = mParent.getLiveFragment();
            // The live fragment and its instruments page may each be absent, so each is
            // null-checked before the buttons are enabled.
            if (liveFragment != null) {
                InstrumentsFragment instrumentFragment = (InstrumentsFragment) liveFragment.getChildFragment(LivePagerAdapter.PAGE_INSTRUMENTS);
                if (instrumentFragment != null) {
                    instrumentFragment.setImportButtonsEnabled(true);
                }
            }

            if (mProgress != null) {
                mProgress.dismiss();
            }

            if (!mImportSetup) {
                showNotification(mParent.getString(AppResources.StringResources.Instruments_Message_ErrorPreparingImport));
            }
        }
    };

    @Override
    public void run() {
        // The dialog is shown before the worker starts, so it stays up while the camera is
        // queried; creating it here means run belongs on the UI thread.
        mProgress = ProgressDialog.show(mParent, null, mParent.getString(AppResources.StringResources.Instruments_Message_PreparingCameraImport));
        mFtpManager = new FTPManager();
        // A Thread can be started only once, so a second call to run throws
        // IllegalThreadStateException.
        mCheckThread.start();
    }
}
