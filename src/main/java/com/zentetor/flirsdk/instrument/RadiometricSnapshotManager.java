/*
 * Takes radiometric snapshots from a USB camera on one background worker and saves each as a
 * numbered JPEG with the camera's palette and active measurement tools drawn in. snap queues a
 * task. The task claims the manager's current-task slot, reports progress through the Android
 * Handler, picks a free file name and switches the camera to radiometric mode. The frame then
 * reaches the task's radiometricDataReceived, which writes, decorates, renders and saves the
 * image, reports completion and frees the slot. cancel and finishListening can also free the slot,
 * and the worker sleeps until then, so snapshots never overlap.
 */
package com.zentetor.flirsdk.instrument;

import android.os.Handler;

import com.zentetor.flirsdk.instrument.interfaces.SnapshotManagerInterface;
import com.zentetor.flirsdk.instrument.interfaces.SnapshotProgressMessage;
import com.zentetor.flirsdk.instrument.interfaces.SubscriptionManager;
import com.zentetor.flirsdk.instrument.resource.ResourceTree;
import com.zentetor.flirsdk.measurement.MeasurementTypes;
import com.zentetor.flirsdk.sample.meterlink.view.WorkingDirectoryButton;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.SystemImage;
import com.zentetor.viewer.Utils;
import com.zentetor.viewer.manager.ImageRenderer;
import com.zentetor.viewer.manager.data.MeasureItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/* package */class RadiometricSnapshotManager implements SnapshotManagerInterface {
  /** Logging tag */
  private static final String TAG = RadiometricSnapshotManager.class.getSimpleName();

  /** Prefix for the JPG files name */
  private static final String PREFIX_FILE_IR = "IR_";

  /**
   * With a single worker, and each task waiting until it gives up the slot, a queued snapshot
   * starts only after the previous task's run has returned.
   */
  private static final int MAX_THREADS = 1;

  private final UsbCamera mParentInstrument;

  private final ExecutorService mExecs;

  private File mSaveLocation;

  private Handler mHandler;

  /**
   * Volatile because the worker writes it in run and then polls it, while cancel, finishListening
   * and the frame callback clear it.
   */
  private volatile RadiometricSnapshotTask mCurrentTask;

  /* package */RadiometricSnapshotManager(UsbCamera instrument) {
    mParentInstrument = instrument;
    mExecs = Executors.newFixedThreadPool(MAX_THREADS);
  }

  /**
   * Returns false when no snapshot is in progress; otherwise it returns the task's result.
   */
  private boolean radiometricDataReceived(ByteBuffer data) {
    Log.entry(TAG, "radiometricDataReceived()");

    boolean result = false;
    if (mCurrentTask != null)
      result = mCurrentTask.radiometricDataReceived(data);

    if (Log.EXIT)
      Log.exit(TAG, "radiometricDataReceived() : " + result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void cancel() {
    // Setting the flag first silences any further messages from the task; clearing the slot lets
    // the task's wait loop end.
    if (mCurrentTask != null) {
      mCurrentTask.mCancelled = true;
      mCurrentTask = null;
    }
    // The camera returns to visual mode even if no task was active.
    mParentInstrument.switchToVisual();
  }

  @Override
  public void close() {
    // Interrupts a worker sleeping in run's wait loop and drops queued snapshots that have not
    // started.
    mExecs.shutdownNow();
  }

  /* package */void finishListening() {
    // Does nothing when no task is active; otherwise it reports failure and frees the slot so the
    // worker can move on.
    if (mCurrentTask != null) {
      mCurrentTask.sendCompletionStatus(SnapshotProgressMessage.DOWNLOAD_FAILED);
      mCurrentTask = null;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setHandler(Handler handler) {
    // Read when snap is called, so a new handler affects only later snapshots.
    mHandler = handler;
  }

  @Override
  public void setSaveLocation(File storage) {
    // Used by getFileName, which reads it even when a working directory overrides it, so it must
    // be set before snap.
    mSaveLocation = storage;
  }

  @Override
  public void snap() {
    mExecs.submit(new RadiometricSnapshotTask(this, mHandler));
  }

  /**
   * One snapshot: run prepares it and waits, and the frame callback or the manager's cancel or
   * finishListening ends it.
   */
  private static class RadiometricSnapshotTask implements Runnable {
    private final RadiometricSnapshotManager mManager;
    private final Handler mLocalHandler;
    private String mName;
    /**
     * Once set, sendMessage drops every later message from this task.
     */
    private boolean mCancelled;
    /**
     * Obtained in run before the camera switches, then used when the frame arrives.
     */
    private SystemImage mSystemImage;

    RadiometricSnapshotTask(RadiometricSnapshotManager manager, Handler handler) {
      mManager = manager;
      mLocalHandler = handler;
    }

    /**
     * Starts at SPOT and follows getNext until UNSUPPORTED_CURSOR; for each type it probes
     * instances 1, 2, ... until the active resource is missing, and each active instance becomes a
     * MeasureItem on the renderer.
     */
    private void addMeasurements(ImageRenderer renderer) {
      MeasurementTypes mtype = MeasurementTypes.SPOT;

      while (mtype != MeasurementTypes.UNSUPPORTED_CURSOR) {
        int i = 1;
        String path = mtype.getPath(i);
        SubscriptionManager subscriptionManager = mManager.mParentInstrument.getSubscriptionManager();
        while (ResourceTree.RES_FUNCTION_ACTIVE.exists(subscriptionManager, path)) {
          final boolean active = ResourceTree.RES_FUNCTION_ACTIVE.getValue(subscriptionManager, path).booleanValue();
          if (active) {
            int x = 0, y = 0;
            int width = 0;
            int height = 0;
            int x2 = 0, y2 = 0;
            // A line has no single position; its endpoints are read in the switch below.
            if (mtype != MeasurementTypes.LINE) {
              x = ResourceTree.RES_FUNCTION_POSX.getValue(subscriptionManager, path).intValue();
              y = ResourceTree.RES_FUNCTION_POSY.getValue(subscriptionManager, path).intValue();
            }
            int radius;
            int calcMask;
            switch (mtype) {
            case RECT:
              width = ResourceTree.RES_FUNCTION_WIDTH.getValue(subscriptionManager, path)
                .intValue();
              height = ResourceTree.RES_FUNCTION_HEIGHT.getValue(subscriptionManager, path)
                .intValue();
              break;

            case CIRCLE:
              radius = ResourceTree.RES_FUNCTION_RADIUS.getValue(subscriptionManager, path)
                .intValue();
              // Turns centre and radius into a bounding box: centre (50, 40) with radius 10 gives
              // x = 40, y = 30 and width = height = 20.
              x -= radius;
              y -= radius;
              width = height = radius * 2;
              break;

            case LINE:
              x = ResourceTree.RES_FUNCTION_POSX1.getValue(subscriptionManager, path)
                .intValue();
              y = ResourceTree.RES_FUNCTION_POSY1.getValue(subscriptionManager, path)
                .intValue();
              x2 = ResourceTree.RES_FUNCTION_POSX2.getValue(subscriptionManager, path)
                .intValue();
              y2 = ResourceTree.RES_FUNCTION_POSY2.getValue(subscriptionManager, path)
                .intValue();
              break;

            default:
              break;
            }
            calcMask = ResourceTree.RES_FUNCTION_CALCMASK.getValue(subscriptionManager, path)
              .intValue();

            final MeasureItem item = mSystemImage.createMeasureItem(renderer, mtype.ordinal(), x, y);
            // Endpoints (20, 5) and (20, 90) share x, so that line is vertical.
            if (mtype == MeasurementTypes.LINE)
              item.setVertical(x == x2);
            // Values a type does not use stay 0; a spot, for example, has zero width, height and
            // end point.
            item.setState(new float[] { x, y, width, height, x2, y2 });
            item.setCalcMask(calcMask);
            item.update();

            if (Log.INFO)
              Log.i(TAG, "adding measurement " + mtype + ": x = " + x + ", y = " + y
                + ", w = " + width + ", h = " + height + ", endX = " + x2 + ", endY = "
                + y2);
          }
          // Probing stops at the first missing index, so instances after a gap in numbering are
          // not added.
          path = mtype.getPath(++i);
        }

        mtype = mtype.getNext();
      }
    }

    /**
     * Find the first unused file name in the save location.
     * 
     * @return the name of the file.
     */
    private String getFileName() {

      String rootWorkingDir = WorkingDirectoryButton.getWorkingDirectory(mManager.mParentInstrument.getContext());

      Log.entry(TAG, "getFileName() : rootWorkingDir=" + rootWorkingDir);
      String snapshotDataDirPath = mManager.mSaveLocation.getAbsolutePath();
      // A working directory overrides the save location; files then go to its Snapshots_Data
      // subfolder.
      if (rootWorkingDir != null) {
        // put the snapshot files in a nested directory
        snapshotDataDirPath = rootWorkingDir + File.separator + "Snapshots_Data";
        Log.d(TAG, "snapshot data dir=" + snapshotDataDirPath);
      }

      // Picks the lowest free index: with IR_00001.jpg and IR_00003.jpg present, the result is
      // IR_00002.jpg.
      final String fileName = snapshotDataDirPath + File.separator + PREFIX_FILE_IR + "%05d.jpg";
      int nameindex = 1;
      String name = String.format(fileName, nameindex);
      File f = new File(name);
      while (f.exists()) {
        nameindex++;
        name = String.format(fileName, nameindex);
        f = new File(name);
      }

      Log.exit(TAG, "getFileName() : returning name=" + name);
      return name;
    }

    /**
     * Creates the parent folders and an empty target file, then has SystemImage load the frame at
     * the camera's remote size; a result of 0 means success.
     */
    private boolean radiometricDataReceived(ByteBuffer data) {

      mManager.mParentInstrument.radiometricFrameReceived();

      Log.d(TAG, "Converting frame to image: target file name=" + mName);
      int res = -1;
      try {
        final File f = new File(mName);
        f.getParentFile().mkdirs();
        f.createNewFile();
        res = mSystemImage.loadImage(data, mManager.mParentInstrument
          .getRemoteImageWidth(), mManager.mParentInstrument
          .getRemoteImageHeight(), mName);
      } catch (IOException e) {
        Log.w(TAG, "Creating snapshot file has failed : " + e.getMessage());
      }
      Log.v(TAG, "created snapshot with result " + res);
      boolean rc = false;
      // A palette or save failure is only logged, so rc is still true once the image loads.
      if (res == 0 && mName != null) {
        final ImageRenderer renderer = new ImageRenderer(mManager.mParentInstrument.getContext(), mName, false);

        try {
          File tmpPaletteFile = createTempPaletteFile();
          if (tmpPaletteFile != null) {
            mSystemImage.setPalette(tmpPaletteFile.getAbsolutePath(),
              tmpPaletteFile.getName());
            // The temporary palette copy is removed as soon as it has been applied.
            tmpPaletteFile.delete();
          }
        } catch (IOException e) {
          if (Log.WARN)
            Log.w(TAG, "Failed to set palette for an image");
        }

        addMeasurements(renderer);
        renderer.render();
        try {
          renderer.save();
        } catch (IllegalArgumentException e) {
          if (Log.WARN)
            Log.w(TAG, "Failed to save image as " + mName);
        }

        rc = true;
        Log.v(TAG, "image saved");
      } else {
        Log.d(TAG, "Failed to obtain image from native layer");
      }

      // On failure the slot stays held, so the worker keeps waiting until cancel or
      // finishListening ends the task.
      if (!mCancelled && rc) {
        sendCompletionStatus(SnapshotProgressMessage.DOWNLOAD_DONE);
        mManager.mCurrentTask = null;
      }
      return rc;
    }

    /**
     * Sends the status with the file name, then DONE, and restores the camera UI even if the task
     * was cancelled.
     */
    private void sendCompletionStatus(SnapshotProgressMessage status) {
      sendMessage(status, mName);
      sendMessage(SnapshotProgressMessage.DONE);
      // re-enable the UI elements
      mManager.mParentInstrument.showCameraUi(true);
    }

    private void sendMessage(SnapshotProgressMessage msg) {
      sendMessage(msg, null);
    }

    /**
     * Messages carry the enum ordinal as what and the name as obj; DOWNLOAD_DONE also tells the
     * instrument the file name.
     */
    private void sendMessage(SnapshotProgressMessage msg, String name) {
      if (!mCancelled) {
        mLocalHandler.obtainMessage(msg.ordinal(), name).sendToTarget();
        if (SnapshotProgressMessage.DOWNLOAD_DONE.equals(msg)) {
          mManager.mParentInstrument.onImageTransfered(name);
        }
      }
    }

    /**
     * Returns null when the camera reports no palette path; otherwise it copies the bundled asset
     * of the same file name under palettes to a temporary file.
     */
    File createTempPaletteFile() throws IOException {
      File file = null;
      final String path = ResourceTree.RES_PALETTE_READFILE.getValue(mManager.mParentInstrument.getSubscriptionManager());
      if (path != null) {
        // Backslashes become slashes so getName returns only the last path part: a\b\name maps to
        // palettes/name.
        final String unix = path.replace('\\', '/');
        final File paletteFile = new File(unix);
        final String fileName = paletteFile.getName();
        final String paletteAssetPath = "palettes" + File.separator + fileName;
        file = File.createTempFile("palette", null);
        // Deletion on exit covers callers that do not delete the file themselves.
        file.deleteOnExit();

        InputStream is = null;
        FileOutputStream os = null;
        try {
          is = mManager.mParentInstrument.getContext().getAssets().open(paletteAssetPath);
          os = new FileOutputStream(file);
          Utils.copy(is, os);

          os.close();
          is.close();
        } finally {
          if (is != null) {
            try {
              is.close();
            } catch (IOException e) {
              // do nothing
            }

            if (os != null) {
              try {
                os.close();
              } catch (IOException e) {
                // do nothing
              }
            }
          }
        }
      }

      return file;
    }

    @Override
    public void run() {
      // Claiming the slot first lets radiometricDataReceived, cancel and finishListening find this
      // task; completion is reported from radiometricDataReceived or finishListening.
      mManager.mCurrentTask = this;

      // STARTING goes out before the camera UI is hidden.
      sendMessage(SnapshotProgressMessage.STARTING);

      // hide the UI elements while saving
      mManager.mParentInstrument.showCameraUi(false);

      mManager.mParentInstrument.ignoreMessage(true);

      mName = getFileName();
      // The store messages are sent back to back; DOWNLOAD carries the target file name.
      sendMessage(SnapshotProgressMessage.STORE_START);
      sendMessage(SnapshotProgressMessage.STORE_DONE);
      sendMessage(SnapshotProgressMessage.DOWNLOAD, mName);

      // A task cancelled by now never switches the camera, and its slot is already cleared, so the
      // wait below ends at once.
      if (!mCancelled) {
        try {
          if (false) {
            throw (IOException) null;
          }
          // SystemImage must exist before the switch, because the frame callback uses it.
          mSystemImage = SystemImage.getInstance(mManager.mParentInstrument.getContext());
          mManager.mParentInstrument.switchToRadiometric();
        } catch (IOException e) {
          sendCompletionStatus(SnapshotProgressMessage.DOWNLOAD_FAILED);
        }
      }

      // The worker is held until this task gives up the slot, so a queued snapshot starts only
      // after this one is saved, failed or cancelled; close() interrupts the wait.
      try {
        while (mManager.mCurrentTask == this) {
          // Polls every 100 ms for the slot to be released.
          Thread.sleep(100);
        }
      } catch (InterruptedException e) {
        // closing
      }
    }
  }
}
