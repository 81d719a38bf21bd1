/*
 * Takes one photo per snap() and reports each stage to an optional Handler. snap() clears the
 * cancel flag and sends STARTING, then a worker thread builds a timestamped file under the save
 * location, sends DOWNLOAD and asks the parent FlirOneCamera to save to that file through
 * mPhotoListener. The listener post-processes the image and sends DOWNLOAD_DONE or
 * DOWNLOAD_FAILED. setSaveLocation must come before snap(), because the worker reads mSaveLocation
 * directly. After cancel() no further message is delivered until the next snap().
 */
package com.zentetor.flirsdk.instrument;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.zentetor.flirone.sdk.device.CaptureStatus;
import com.zentetor.flirone.sdk.device.PhotoListener;
import com.zentetor.flirsdk.instrument.interfaces.SnapshotManagerInterface;
import com.zentetor.flirsdk.instrument.interfaces.SnapshotProgressMessage;
import com.zentetor.flirsdk.tools.ImagePostProcessor;
import com.zentetor.flirsdk.tools.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UsbSnapshotManager implements SnapshotManagerInterface {
	
	private static final String TAG = UsbSnapshotManager.class.getSimpleName();

	private static final String PREFIX_FILE_FLIR_ONE = "FLIR_ONE_";
	private static final String EXTENSION_FILE_FLIR_ONE = ".jpg";
	/**
	 * SimpleDateFormat is not thread-safe, so every use is wrapped in a synchronized block. Names
	 * have one-second resolution, so two snaps within the same second get the same file name.
	 */
	private static final SimpleDateFormat DATE_FORMAT_FLIR_ONE = new SimpleDateFormat("yyMMdd'T'HHmmss");

	private final UsbCamera mParentInstrument;
	private final Context mContext;

	/** Incoming Handler, for communicating with outer application. */
	private Handler mHandler;
	/**
	 * This is volatile because cancel() writes it on the caller's thread, while the worker and the
	 * photo callback read it.
	 */
	private volatile boolean mCanceled = false;
	private File mSaveLocation;
	/**
	 * This is null until a snap's worker creates it, and it keeps the last target afterwards so
	 * cancel() knows which file to delete.
	 */
	private volatile File mSnapshotTargetFile;

	private PhotoListener mPhotoListener = new PhotoListener() {
		
	    @Override
	    public void onPhotoCaptured(final CaptureStatus status, final Uri uri) {
	        Log.d(TAG, "onPhotoCaptured(): status=" + status);
	        if (status.isSuccess()) {
	        	ImagePostProcessor.postProcessImage(uri, mContext);
	            sendMessage(SnapshotProgressMessage.DOWNLOAD_DONE, uri.getPath());
	        } else {
	        	sendMessage(SnapshotProgressMessage.DOWNLOAD_FAILED, uri.getPath());
	        }
	    }
	};

	/**
	 * Only a camera can create SnapShotManagers
	 */
	UsbSnapshotManager(UsbCamera parentInstrument) {
		mParentInstrument = parentInstrument;
		mContext = mParentInstrument.getContext();
	}

	private void sendMessage(SnapshotProgressMessage message) {
		sendMessage(message, null);
	}
	
	private void sendMessage(SnapshotProgressMessage message, String filepath) {
		// Once cancelled, neither the handler nor the parent camera hears about progress.
		if (!mCanceled) {
			if (mHandler != null) {
				// The message's what is the enum ordinal and obj is the path or name, which is
				// null for the one-argument overload.
				mHandler.obtainMessage(message.ordinal(), filepath).sendToTarget();
			}
			if (SnapshotProgressMessage.DOWNLOAD_DONE.equals(message)) {
				// Only a successful download tells the parent camera to ignore messages and hands
				// it the file path.
				mParentInstrument.ignoreMessage(true);
				mParentInstrument.onImageTransfered(filepath);
			}
		}
	}

	/**
	 * Cancels snapping.
	 */
	@Override
	public void cancel() {
		Log.entry(TAG, "cancel()");
		// If cancel() runs before the worker has set the target, no file is deleted.
		if (mSnapshotTargetFile != null) {
			Log.d(TAG, "try removing file: " + mSnapshotTargetFile.getAbsolutePath());
			Log.d(TAG, "file exists: " + mSnapshotTargetFile.exists());
			if (mSnapshotTargetFile.delete()) {
				Log.d(TAG, "deleted file: " + mSnapshotTargetFile);
			}
		}
		mCanceled = true;
	}

	/**
	 * Closes the manager by cancelling any ongoing snap.
	 */
	@Override
	public void close() {
		cancel();
	}

	/**
	 * The handler should implement <code>handleMessage</code>.
	 * 
	 * @param handler
	 */
	@Override
	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * The dir where the snapshot file should be stored.
	 * 
	 * @param saveLocation
	 */
	@Override
	public void setSaveLocation(File saveLocation) {
		mSaveLocation = saveLocation;
	}

	/**
	 * Start a snap.<br>
	 * Progress is reported to the handler with the
	 * {@link SnapshotProgressMessage} ordinal as the message's what.
	 */
	@Override
	public void snap() {
		Log.entry(TAG, "snap()");
		// The flag is reset first, so a cancel from an earlier snap does not silence this one.
		mCanceled = false;
		sendMessage(SnapshotProgressMessage.STARTING);

		new Thread(new Runnable() {

			@Override
			public void run() {
				// For any other instrument type, the handler only ever receives STARTING.
				if (mParentInstrument instanceof FlirOneCamera) {
					Log.i(TAG, "Snapshot for Flir One");

					// create storage location
					File saveLocation = new File(mSaveLocation.getAbsolutePath());
					saveLocation.mkdirs();

					String fileName;
					synchronized (DATE_FORMAT_FLIR_ONE) {
						fileName = PREFIX_FILE_FLIR_ONE + DATE_FORMAT_FLIR_ONE.format(new Date(System.currentTimeMillis())) + EXTENSION_FILE_FLIR_ONE;
					}
					// DOWNLOAD carries the bare file name, while DONE and FAILED carry the URI
					// path.
					sendMessage(SnapshotProgressMessage.DOWNLOAD, fileName);
					mSnapshotTargetFile = new File(saveLocation.getAbsolutePath(), fileName);
					Log.d(TAG, "Storing photo under: " + mSnapshotTargetFile.getAbsolutePath());
					((FlirOneCamera) mParentInstrument).savePhoto(mPhotoListener, mSnapshotTargetFile);
				}
			}
		}).start();
	}

}
