/*
 * Takes a snapshot on a networked camera by writing store settings into the camera's resource
 * tree, then copies the stored image files to a local folder. snap() posts mSnapshotStarter on a
 * private handler thread. The starter pauses streaming, picks the store format and file names from
 * the current channel and the simultaneous-save setting, and commits the store. When the camera
 * reports the end of the store stage, mStoreStageSubscriber picks a target folder and posts a
 * StoreTask on the same thread. The task waits for the file, downloads it, and then finishSnapshot
 * restores the camera UI, streaming and frame rate. The steps share the mCanceled, mFinished,
 * mIsUserInitiated, mCombo and mCreateIig flags, and progress goes out as message codes to the
 * handler given to setHandler.
 */
package com.zentetor.flirsdk.instrument;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.instrument.interfaces.ChannelMode;
import com.zentetor.flirsdk.instrument.interfaces.SnapshotDownloadInterface;
import com.zentetor.flirsdk.instrument.interfaces.SnapshotManagerInterface;
import com.zentetor.flirsdk.instrument.interfaces.SnapshotProgressMessage;
import com.zentetor.flirsdk.instrument.interfaces.SubscriptionManager;
import com.zentetor.flirsdk.instrument.resource.RemoteSubscriber;
import com.zentetor.flirsdk.instrument.resource.ResourceLeaf;
import com.zentetor.flirsdk.instrument.resource.ResourceTree;
import com.zentetor.flirsdk.logging.NativeDatabaseLogger;
import com.zentetor.flirsdk.tools.Log;

import java.io.File;

/**
 * Keeps the camera's subscription manager, context and downloader from construction until close().
 */
class RemoteSnapshotManager implements SnapshotManagerInterface {

    private final static String TAG = "RemoteSnapshotManager";
    private static final String RES_VALUE_COMBO = "combo";
    private static final char CHAR_DOT = '.';
    /**
     * String.split takes a regex, so the dot is escaped; an unescaped "." would match every
     * character.
     */
    private static final String PATTERN_DOT = "\\" + CHAR_DOT;
    private static final String MASK_FILE_DC = "DC_%04d.jpg";
    /**
     * Prefix plus a four-digit zero-padded count, e.g. "IR_" and 7 give "IR_0007.jpg".
     */
    private static final String MASK_FILE_DEFAULT = "%s%04d.jpg";
    private static final String MASK_FILE_PART_COUNT = "%04d.jpg";
    private static final String PREFIX_FILE_DC = "DC_";
    private static final String PREFIX_FILE_IR = "IR_";
    private static final String PREFIX_FILE_FLIR = "FLIR";
    private static final char CHAR_UNDERSCORE = '_';
    /**
     * The camera reports this volume value when no storage volume is selected, and files then go
     * under DIR_TEMP.
     */
    private static final String DIR_UNDEFINED = "-1";
    static final String DIR_TEMP = File.separator + "Temp" + File.separator;
    /**
     * Receives progress messages; while it is null (before setHandler or after close) messages are
     * dropped.
     */
    private Handler mHandler;
    private HandlerThread mSnapshotThread;
    /**
     * Starter and store tasks both run one at a time on mSnapshotThread through this handler, so a
     * StoreTask never overlaps the starter.
     */
    private Handler mSnapshotHandler;
    private final SubscriptionManager mCamMgr;
    private Context mContext;
    private final NetworkCamera mParentInstrument;
    private SnapshotDownloadInterface mDownloader;

    private final Runnable mSnapshotStarter = new Runnable() {
        private static final String RES_VALUE_ON = "$ON";
        private static final String RES_VALUE_JPEG = "JPEG";
        private static final String RES_VALUE_JPEG_FUSION = RES_VALUE_JPEG + "_fusion+PNG";
        private static final String RES_VALUE_VISUAL_COMBO = "IR+visual_combo";
        private static final String RES_VALUE_JPEG_JPEG_VISUAL = RES_VALUE_JPEG + "_visual";

        // Writes the IR file name to the camera, doubling each % in the folder because the folder
        // becomes part of the format mask. In combo mode the visual file takes the next number,
        // e.g. count 7 gives IR_0007.jpg and DC_0008.jpg, and the camera's file count becomes 8;
        // the caller's count is not changed.
        private void storeFile(String aDir, String aPrefix, int aPartCount) {
            aDir = aDir.replaceAll("%", "%%");
            ResourceTree.RES_STORE_FILENAME.setValue(mCamMgr, String.format(aDir + MASK_FILE_DEFAULT, aPrefix, aPartCount));
            if (mCombo) {
                ResourceTree.RES_STORE_FORMAT.setValue(mCamMgr, RES_VALUE_VISUAL_COMBO);
                aPartCount++;
                ResourceTree.RES_STORE_FILECOUNT.setValue(mCamMgr, aPartCount);
                ResourceTree.RES_STORE_COMBOVISUALFILENAME.setValue(mCamMgr, String.format(aDir + MASK_FILE_DC, aPartCount));
            }
        }

        @Override
        public void run() {
            Log.entry(TAG, "mSnapshotStarter.run()");

            sendMessage(SnapshotProgressMessage.STORE_START);
            mParentInstrument.pauseStreaming();
            // Saved so that finishSnapshot can restore the frame rate after streaming resumes.
            mRtpFrequency = ResourceTree.RES_RTP_FREQUENCY.getValue(mCamMgr).doubleValue();

            String channel = ResourceTree.RES_STATE_CHANNEL.getValue(mCamMgr);
            boolean channelVisual = ChannelMode.VISUAL.name().equalsIgnoreCase(channel);
            boolean channelIr = ChannelMode.IR.name().equalsIgnoreCase(channel);
            boolean channelFusion = ChannelMode.FUSION.name().equalsIgnoreCase(channel);
            // Combo (IR plus a separate visual file) is chosen only for the IR channel with
            // simultaneous save on.
            String simultaneousSaveMode = ResourceTree.RES_USERSETTINGS_SIMULTANEOUSSAVE.getValue(mCamMgr);
            // the setting may carry extra data after the $ON prefix
            mCombo = simultaneousSaveMode != null && simultaneousSaveMode.startsWith(RES_VALUE_ON) && channelIr;

            // Each known channel gets its own format: fusion, IR or visual JPEG. An unrecognised
            // channel leaves the camera's current format in place.
            if (channelFusion) {
                mCombo = false;
                ResourceTree.RES_STORE_FORMAT.setValue(mCamMgr, RES_VALUE_JPEG_FUSION);
            } else if (channelIr) {
                ResourceTree.RES_STORE_FORMAT.setValue(mCamMgr, RES_VALUE_JPEG);
            } else if (channelVisual) {
                mCombo = false;
                ResourceTree.RES_STORE_FORMAT.setValue(mCamMgr, RES_VALUE_JPEG_JPEG_VISUAL);
            }

            String format = ResourceTree.RES_STORE_FORMAT.getValue(mCamMgr);
            // A null save setting skips this check, so a leftover combo format then stays.
            if (format.endsWith(RES_VALUE_COMBO) && simultaneousSaveMode != null && !simultaneousSaveMode.startsWith(RES_VALUE_ON)) {
                // combo format is left over while simultaneous save is off
                ResourceTree.RES_STORE_FORMAT.setValue(mCamMgr, RES_VALUE_JPEG);
            }

            // The previous create-IIG value is kept so StoreTask.run can write it back once the
            // store is done.
            if (mCombo) {
                mCreateIig = ResourceTree.RES_STORE_CREATEIIG.getValue(mCamMgr);
                ResourceTree.RES_STORE_CREATEIIG.setValue(mCamMgr, RES_VALUE_COMBO.toUpperCase());
            }
            // The camera's counter numbers the new file, e.g. a stored 6 gives part 7.
            int partCount = ResourceTree.RES_STORE_FILECOUNT.getValue(mCamMgr) + 1;
            ResourceTree.RES_STORE_FILECOUNT.setValue(mCamMgr, partCount);
            String volume = ResourceTree.RES_STORE_VOLUME.getValue(mCamMgr);

            // IR_ is the default prefix, DC_ is used for the visual channel and FLIR for fusion.
            String prefix = PREFIX_FILE_IR;
            if (channelVisual) {
                prefix = PREFIX_FILE_DC;
            }
            if (channelFusion) {
                prefix = PREFIX_FILE_FLIR;
            }
            String dir = DIR_TEMP;
            // With a volume such as "0", its name and path are read under the key "<volumes
            // path>.0" and the folder becomes path/name/.
            if (!DIR_UNDEFINED.equals(volume)) {
                String volCode = ResourceTree.RES_DIR_VOLUMES.getPath() + CHAR_DOT + volume;
                String volName = ResourceTree.RES_VOLUME_DIRECTORY.getValue(mCamMgr, volCode);
                String volPath = ResourceTree.RES_VOLUME_PATH.getValue(mCamMgr, volCode);
                dir = volPath + File.separator + volName + File.separator;
            }
            storeFile(dir, prefix, partCount);

            // A cancel that arrives while this runs stops the commit. The flag tells the
            // subscriber that the coming store came from snap() and not from the camera.
            if (!mCanceled) {
                mParentInstrument.showCameraUi(false);
                Log.i(TAG, "mSnapshotStarter force store!");
                mIsUserInitiated = true;
                ResourceTree.RES_STORE_COMMIT.setValue(mCamMgr, true);
                ResourceTree.RES_STORE_BGSTORENOW.setValue(mCamMgr, true);
            }
        }


    };

    /**
     * Acts only on the store-stage-end path. A store from snap() goes to mSaveLocation, so
     * setSaveLocation must have been called first. A store started on the camera is fetched only
     * when the autosync preference is on, into the working-directory preference. If that resolves
     * to the external-storage root, the database path is used instead.
     */
    private final RemoteSubscriber mStoreStageSubscriber = new RemoteSubscriber() {
        @Override
        public synchronized void notify(String aPath, int aIdx, boolean aBusy, int aStatus, double aProgress, String aMessage) {
            Log.entry(TAG, "mStoreStageSubscriber.notify(...)");
            if (ResourceTree.RES_STORE_STAGE_END.comparePath(aPath)) {
                Log.i(TAG, "new file on camera created");
                String saveLoation = mSaveLocation.getAbsolutePath();
                if (!mIsUserInitiated) {
                    // With autosync off, mCanceled also silences every later progress message.
                    mCanceled = !PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(mContext.getString(AppResources.StringResources.key_autosync_preference), false);
                    if (!mCanceled) {
                        saveLoation = PreferenceManager.getDefaultSharedPreferences(mContext).getString(mContext.getString(AppResources.StringResources.key_working_directory), saveLoation);
                    }
                    File saveDir = new File(saveLoation);
                    if (saveDir.equals(Environment.getExternalStorageDirectory())) {
                        saveLoation = NativeDatabaseLogger.DATABASE_PATH;
                    }
                }
                File targetDir = new File(saveLoation);
                mParentInstrument.ignoreMessage(mIsUserInitiated);
                // Reset so the next stage-end notification counts as camera-initiated unless
                // snap() sets it again.
                mIsUserInitiated = false;
                if (!mCanceled) {
                    Log.i(TAG, "handle new data");
                    // The StoreTask reads the camera's current file names when it is constructed,
                    // here on the subscriber's thread.
                    mSnapshotHandler.post(new StoreTask(targetDir));
                }
            }
        }

    };
    /**
     * True while a separate visual file is expected next to the IR file.
     */
    private boolean mCombo = false;
    private double mRtpFrequency = 0;
    private String mCreateIig = null;

    private File mSaveLocation;
    private boolean mCanceled = false;
    /**
     * True when no snap() is in progress; snap sets it false and finishSnapshot sets it back.
     */
    private boolean mFinished = true;
    private boolean mIsUserInitiated = false;

    /**
     * Subscribes to store-stage-end and starts the worker thread; close() undoes both.
     */
    RemoteSnapshotManager(NetworkCamera aInstrument) {
        String address = aInstrument.getAddress();
        mParentInstrument = aInstrument;
        mCamMgr = aInstrument.getSubscriptionManager();
        mContext = aInstrument.getContext();
        // Non-Linux cameras are reached over FTP, Linux cameras over SFTP.
        mDownloader = !aInstrument.isLinuxCamera() ? new FtpDownloader(address) : new SftpDownloader(address);

        ResourceTree.RES_STORE_STAGE_END.subscribe(mCamMgr, mStoreStageSubscriber);

        mSnapshotThread = new HandlerThread(TAG);
        mSnapshotThread.start();
        mSnapshotHandler = new Handler(mSnapshotThread.getLooper());
    }

    /**
     * The mFinished guard makes the cleanup run at most once per snap, whichever of cancel, close
     * or StoreTask gets here first.
     */
    private void finishSnapshot() {
        if (!mFinished) {
            Log.v(TAG, "releaseMe(): free resources");
            mFinished = true;
            mDownloader.disconnect();

            // force notification with last value on camera
            String dbFname = ResourceTree.RES_STORE_DBFILE.getValue(mCamMgr);
            // Writing an empty name and then the old one makes the camera send a change
            // notification.
            if (dbFname != null && dbFname.length() > 2) {
                ResourceTree.RES_STORE_DBFILE.setValue(mCamMgr, "");
                ResourceTree.RES_STORE_DBFILE.setValue(mCamMgr, dbFname);
            }
            mParentInstrument.showCameraUi(true);
            ResourceTree.RES_RTP_FREQUENCY.setValue(mCamMgr, mRtpFrequency);
            mParentInstrument.resumeStreaming();
            sendMessage(SnapshotProgressMessage.DONE);
        }
    }

    /**
     * Posted to mSnapshotHandler rather than started, so run() executes on the handler thread.
     * Both source paths are captured at construction.
     */
    private class StoreTask extends Thread {
        private final File mTargetDir;
        private final String mIrImageName;
        private final String mDcImageName;

        public StoreTask(File aDir) {
            mTargetDir = aDir;
            mIrImageName = getSourceFile(false);
            mDcImageName = getSourceFile(true);
        }

        /**
         * Never overwrites: if IR_0007.jpg exists it tries IR_0007_1.jpg, then IR_0007_2.jpg,
         * keeping only the text before the first dot and the part after it. Exceptions are logged
         * and count as failure, and the outcome goes out as DOWNLOAD_DONE or DOWNLOAD_FAILED with
         * the target path.
         */
        private boolean downloadFile(String aSourceFile, File aTargetDir) {
            File sourceFile = new File(aSourceFile);
            String sourceName = sourceFile.getName();
            aTargetDir.mkdirs();

            File targetFile = new File(aTargetDir, sourceName);
            String[] parts = sourceName.split(PATTERN_DOT);
            for (int i = 1; targetFile.exists(); i++) {
                targetFile = new File(aTargetDir, parts[0] + CHAR_UNDERSCORE + i + CHAR_DOT + parts[1]);
            }
            String targetName = targetFile.getName();
            String targetPath = targetFile.getAbsolutePath();

            sendMessage(SnapshotProgressMessage.DOWNLOAD, targetName);
            boolean result = false;

            try {
                result = mDownloader.downlaodFile(aSourceFile, targetPath);
                Log.i(TAG, "download completed from " + aSourceFile + " to " + targetPath + " with status " + result);
            } catch (Exception e) {
                Log.w(TAG, "Cannot read file : " + e.getMessage());
            }
            sendMessage(result ? SnapshotProgressMessage.DOWNLOAD_DONE : SnapshotProgressMessage.DOWNLOAD_FAILED, targetPath);
            return result;
        }

        /**
         * Removes the downloaded IR file from the camera. In combo mode run() already waited for
         * the visual file, so the wait here normally succeeds on its first check before the visual
         * file is downloaded.
         */
        private void fileTransferFinished(String aImageFileName, File aTargetDir) {
            mDownloader.deleteFile(aImageFileName);
            if (mCombo) {
                String visualFileName = new File(mDcImageName).getName();
                boolean visualFromCamera = false;
                if (!mCanceled) {
                    visualFromCamera = waitForFile(visualFileName);
                }
                if (visualFromCamera) {
                    downloadFile(mDcImageName, aTargetDir);
                    mCombo = false;
                } else {
                    sendMessage(SnapshotProgressMessage.DOWNLOAD_FAILED);
                }
            }
        }

        /**
         * Camera paths use backslashes and are converted to the local separator, e.g.
         * "\Temp\IR_0007.jpg" becomes "/Temp/IR_0007.jpg".
         */
        private String getSourceFile(boolean isVisual) {
            ResourceLeaf<String> res = isVisual ? ResourceTree.RES_STORE_COMBOVISUALFILENAME : ResourceTree.RES_STORE_FILENAME;
            String camSource = res.getValue(mCamMgr);
            if (File.separatorChar != '\\') {
                camSource = camSource.replace('\\', File.separatorChar);
            }
            return camSource;
        }

        /**
         * Null or empty input gives false, and a status naming the file gives true. Otherwise it
         * compares the last four characters before the first dot as numbers. For example, request
         * IR_0007.jpg against status DC_0009.jpg compares 7 with 9 and gives true.
         */
        private boolean sameOrNewer(String aCompleteStatus, String aFileName) {
            Log.entry(TAG, "sameOrNewer( complete = " + aCompleteStatus + ", name = " + aFileName + " )");
            if (aCompleteStatus == null || aCompleteStatus.length() <= 0 || aFileName == null || aFileName.length() <= 0) {
                return false;
            }
            if (aCompleteStatus.contains(aFileName)) {
                return true;
            }

            String[] requested = aFileName.split(PATTERN_DOT);
            String requestedName = requested[0].substring(requested[0].length() - 4);
            int requestedNum = Integer.valueOf(requestedName);
            String[] available = aCompleteStatus.split(PATTERN_DOT);
            String availableName = available[0].substring(available[0].length() - 4);
            int availableNum = Integer.valueOf(availableName);
            Log.i(TAG, "Compare " + requestedNum + " with " + availableNum);
            return availableNum > requestedNum;
        }

        /**
         * Rechecks the camera's completion status every 4.5 s for up to 20 s, which gives about
         * five checks. It stops early on a match, on cancel or on interrupt.
         */
        private boolean waitForFile(String aFileName) {
            String completeStatus = ResourceTree.RES_STORE_COMPLETESTATUS.getValue(mCamMgr);
            final long TIMEOUT = 20000;
            final long TIME_TO_WAIT = 4500;
            long endTime = SystemClock.elapsedRealtime() + TIMEOUT;
            while (!mCanceled && SystemClock.elapsedRealtime() < endTime) {
                boolean same = sameOrNewer(completeStatus, aFileName);
                if (same) {
                    return true;
                }
                try {
                    Thread.sleep(TIME_TO_WAIT);
                } catch (InterruptedException e) {
                    return false;
                }
                completeStatus = ResourceTree.RES_STORE_COMPLETESTATUS.getValue(mCamMgr);
            }
            return false;
        }

        @Override
        public void run() {
            Log.entry(TAG, "StoreTask.run()");
            // mFinished is still true only when no snap() is in progress, meaning the store began
            // on the camera. In that case finishSnapshot does nothing and the downloader is
            // disconnected below.
            boolean cameraInitiated = mFinished;

            sendMessage(SnapshotProgressMessage.STORE_DONE);
            mCombo = false;
            // Restored before mCombo is derived again from the camera's own channel and format.
            if (mCreateIig != null) {
                ResourceTree.RES_STORE_CREATEIIG.setValue(mCamMgr, mCreateIig);
                mCreateIig = null;
            }
            String channel = ResourceTree.RES_STATE_CHANNEL.getValue(mCamMgr);
            if (ChannelMode.IR.name().equalsIgnoreCase(channel)) {
                String format = ResourceTree.RES_STORE_FORMAT.getValue(mCamMgr);
                if (format.endsWith(RES_VALUE_COMBO)) {
                    mCombo = true;
                }
            }

            String requestedFile = new File(mIrImageName).getName();
            // The visual file is numbered after the IR file, so once it is present both files are
            // stored.
            if (mCombo) {
                requestedFile = new File(mDcImageName).getName();
            }
            Log.i(TAG, "checking, if file [ " + requestedFile + " ] exists...");
            boolean saveFileOnCamera = waitForFile(requestedFile);

            if (!saveFileOnCamera) {
                Log.i(TAG, "file not found");
                sendMessage(SnapshotProgressMessage.DOWNLOAD_FAILED);
            } else {
                Log.i(TAG, "new file on camera found");
                // Without a connection nothing is downloaded and DOWNLOAD_FAILED is reported.
                if (mDownloader.connect()) {
                    Log.i(TAG, "download file [ " + mIrImageName + " ]...");
                    boolean irDownloaded = downloadFile(mIrImageName, mTargetDir);

                    if (irDownloaded) {
                        Log.i(TAG, "download successful");
                        fileTransferFinished(mIrImageName, mTargetDir);
                    } else {
                        Log.i(TAG, "download failed");
                    }
                } else {
                    sendMessage(SnapshotProgressMessage.DOWNLOAD_FAILED);
                }
            }
            finishSnapshot();
            if (cameraInitiated) {
                mDownloader.disconnect();
            }
            Log.exit(TAG, "StoreTask.run()");
        }

    }

    private void sendMessage(SnapshotProgressMessage aMessage) {
        sendMessage(aMessage, null);
    }

    /**
     * Messages carry the enum ordinal as the code and the path as the payload. After cancel
     * nothing is sent, and a finished download also reports its local path to the camera.
     */
    private void sendMessage(SnapshotProgressMessage aMessage, String aTargetPath) {
        if (!mCanceled) {
            if (mHandler != null) {
                mHandler.obtainMessage(aMessage.ordinal(), aTargetPath).sendToTarget();
            }
            if (SnapshotProgressMessage.DOWNLOAD_DONE.equals(aMessage)) {
                mParentInstrument.onImageTransfered(aTargetPath);
            }
        }
    }

    @Override
    public void cancel() {
        Log.entry(TAG, "cancel()");
        // Set before finishSnapshot, so the DONE message is dropped and any waitForFile loop stops
        // at its next check.
        mCanceled = true;
        finishSnapshot();
    }

    /**
     * Runs the cleanup, stops notifications and drops pending tasks. On API 18 and later
     * quitSafely still lets already-due messages finish; older versions quit at once.
     */
    @SuppressLint("NewApi")
    @Override
    public void close() {
        Log.entry(TAG, "close()");
        finishSnapshot();
        ResourceTree.RES_STORE_STAGE_END.unsubscribe(mCamMgr, mStoreStageSubscriber);
        if (mSnapshotHandler != null) {
            mSnapshotHandler.removeCallbacksAndMessages(null);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                mSnapshotThread.quit();
            } else {
                mSnapshotThread.quitSafely();
            }
        }
        mHandler = null;
    }

    @Override
    public void setHandler(Handler aHandler) {
        mHandler = aHandler;
    }

    @Override
    public void setSaveLocation(File aTargetDir) {
        mSaveLocation = aTargetDir;
    }

    /**
     * Resets the flags of the previous snap before posting the starter, so its notifications are
     * reported again.
     */
    @Override
    public void snap() {
        Log.entry(TAG, "snap()");
        mCanceled = false;
        mFinished = false;

        sendMessage(SnapshotProgressMessage.STARTING);
        mSnapshotHandler.post(mSnapshotStarter);
    }
}
