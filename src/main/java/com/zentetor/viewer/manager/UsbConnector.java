/*
 * Shows a progress dialog, then on a background thread checks whether the connected USB camera
 * exposes mass storage and, if so, prepares an import screen for it. The check thread hands
 * control back to the UI thread through one of two runnables. The fragment updater switches the
 * main view to the importer and then calls the user notifier, while a camera without storage goes
 * straight to the notifier. The notifier re-enables the import buttons, dismisses the dialog and
 * shows an error when setup did not complete. run() must be called first, since it creates the
 * dialog and the importer that the thread uses.
 */
package com.zentetor.viewer.manager;

import android.app.ProgressDialog;
import android.os.Bundle;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.gui.FlirBuilder;
import com.zentetor.flirsdk.instrument.UsbCamera;
import com.zentetor.flirsdk.sample.meterlink.fragmet.InstrumentsFragment;
import com.zentetor.flirsdk.sample.meterlink.fragmet.LivePagerFragment;
import com.zentetor.flirsdk.sample.meterlink.fragmet.data.BackStackTagDefinition;
import com.zentetor.flirsdk.sample.meterlink.handler.LivePagerAdapter;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.MainActivity;
import com.zentetor.viewer.fragment.UsbImporter;

public class UsbConnector implements Runnable {

  private static final String TAG = UsbConnector.class.getSimpleName();
  private final MainActivity mParent;
  private final UsbCamera mCamera;
  private final Bundle mData;
  private UsbImporter mImporter;
  private ProgressDialog mProgress;
  /**
   * A Java Thread can be started only once, so each UsbConnector instance supports a single run();
   * a second call throws IllegalThreadStateException.
   */
  private final Thread mCheckThread = new Thread() {

    private boolean mImportSetup = false;

    private final Runnable mFragmentUpdater = new Runnable() {

      @Override
      public void run() {
        try {
          mParent.setMainFragment(mImporter, BackStackTagDefinition.IMPORT_FROM_CAMERA);
          mParent.selectItem(MainActivity.DRAWER_LIBRARY);
        } catch (IllegalStateException e) {
          if (Log.WARN)
            Log.w(TAG, "Cannot switch to fragment : " + e.getMessage());
        }
        // Set even when the fragment switch above threw, so in that case no error dialog is shown.
        mImportSetup = true;
        // This runnable already runs on the UI thread, so runOnUiThread runs the notifier
        // immediately.
        mParent.runOnUiThread(mUserNotifier);
      }
    };

    private final Runnable mUserNotifier = new Runnable() {

      @Override
      public void run() {
        LivePagerFragment live = mParent.getLiveFragment();
        if (live != null) {
          InstrumentsFragment instruments = (InstrumentsFragment) live.getChildFragment(LivePagerAdapter.PAGE_INSTRUMENTS);
          if (instruments != null)
            instruments.setImportButtonsEnabled(true);
        }

        if (mProgress != null)
          mProgress.dismiss();

        // Still false when the camera had no mass storage device, because only the fragment
        // updater sets it.
        if (!mImportSetup) {
          new FlirBuilder(mParent)
            .setTitle(AppResources.StringResources.wifi_dc_warning_title)
            .setIcon(null)
            .setMessage(mParent.getString(AppResources.StringResources.Instruments_Message_ErrorPreparingImport))
            .setCancelable(false)
            .setPositiveButton(AppResources.StringResources.ok, null)
            .show();
        }
      }
    };

    @Override
    public void run() {
      Runnable next;
      if (mCamera.getMassStorageDevice() != null) {
        mData.putBoolean("extra_import", true);
        mData.putString("extra_import_identifier", mCamera.getDefaultName());
        mImporter.setArguments(mData);
        mImporter.setCamera(mCamera);
        next = mFragmentUpdater;
      } else {
        next = mUserNotifier;
      }
      mParent.runOnUiThread(next);
    }
  };

  public UsbConnector(MainActivity parent, UsbCamera camera, Bundle data) {
    mParent = parent;
    mCamera = camera;
    if (data == null)
      mData = new Bundle();
    else
      mData = data;
  }

  @Override
  public void run() {
    mProgress = ProgressDialog.show(mParent, null, mParent.getString(AppResources.StringResources.Instruments_Message_PreparingCameraImport));
    mImporter = new UsbImporter();
    mCheckThread.start();
  }
}
