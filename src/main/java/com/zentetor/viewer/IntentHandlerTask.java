/*
 * Opens an image handed to the app by an Android intent, or starts a camera import from an NFC
 * tag, all on a background thread. run() reads the intent action. Shared or viewed files and
 * content URIs go through handleUri and launchOnIntent; content that has no file path is first
 * copied into a local snapshot file named by the MD5 of its URI. IR images are handed to the
 * library screen on the UI thread, and other files raise a warning and close the activity. A
 * camera NFC tag stores its payload in mData and starts mPrepareImportTask, which polls the
 * network for a matching device before connecting.
 */
package com.zentetor.viewer;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.gui.FlirBuilder;
import com.zentetor.flirsdk.instrument.InstrumentLocator;
import com.zentetor.flirsdk.instrument.InstrumentManager;
import com.zentetor.flirsdk.instrument.InstrumentManagingApplication;
import com.zentetor.flirsdk.instrument.NetworkCamera;
import com.zentetor.flirsdk.instrument.interfaces.SyncCountUpdater;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.manager.FtpConnector;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Runs as its own thread so that stream copying and the NFC network polling stay off the UI
 * thread; every UI change is posted back through mSource.runOnUiThread.
 */
class IntentHandlerTask extends Thread {

	private static final String TAG = IntentHandlerTask.class.getSimpleName();
	
	private static final String SCHEME_FILE = "file";
	private static final String SCHEME_CONTENT = "content";
	private static final String SNAPSHOTS_DIRECTORY_BASE = "snapshots";
	private static final String FLIR_PREFERENCES = "flir_shared_preferences";

	private static final String FILE_INCREMENTAL = "quickload";
	private final Intent mLastIntent;
	private final MainActivity mSource;
	/**
	 * Payload of the last camera NFC tag; it is set before mPrepareImportTask starts and is
	 * matched against the values of the connected-IP map.
	 */
	private String mData;

	public IntentHandlerTask(final Intent intent, final MainActivity source) {
		mLastIntent = intent;
		mSource = source;
	}

	/**
	 * Save received MeterLink data
	 */
	private void addMeterlinkData(final String dataMessage) {

		// The received payloads are kept as a string list in the live fragment's argument bundle,
		// so they are stored wherever that bundle goes.
		Bundle bundle = mSource.getLiveFragment().getArguments();
		ArrayList<String> datas = bundle
				.getStringArrayList("com.zentetor.flirsdk.sample.meterlink.fragmet.LivePagerFragment.meterlinkMacAddresses");
		if (datas == null) {
			datas = new ArrayList<String>();
		}
		// A payload already in the list is not added again, so the same tag read twice leaves one
		// entry.
		if (!datas.contains(dataMessage)) {
			datas.add(dataMessage);
		}
		// The list is written back because a newly created list would otherwise never reach the
		// bundle.
		bundle.putStringArrayList("com.zentetor.flirsdk.sample.meterlink.fragmet.LivePagerFragment.meterlinkMacAddresses",
				datas);
	}

	private File createReceiverFile(String url) {
		// Hashing gives a fixed-length name with no path separators, and the same URI always maps
		// to the same file, which is why an existing file is reused and overwritten.
		url = textToMd5(url);
		File file = null;
		// always overwrite
		String root = SDManager.getSysPath() + SNAPSHOTS_DIRECTORY_BASE
				+ File.separator + url + ".jpg";

		file = new File(root);
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (IOException e) {
			Log.w(TAG, "Cannot create file : " + e.getMessage());
			// A null result makes the FileOutputStream constructor in handleIntentContent throw,
			// and its catch then returns null as well.
			file = null;
		}
		return file;
	}

	private File createSnapshotDirectory() {
		File directory = new File(SDManager.getSysPath()
				+ SNAPSHOTS_DIRECTORY_BASE);
		// mkdirs returns false when the directory already exists, so isDirectory decides the
		// result.
		directory.mkdirs();

		if (directory.isDirectory()) {
			return directory;
		} else {
			return null;
		}
	}

	private static void closeQuietly(final Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				Log.w(TAG, "Cannot close stream : " + e.getMessage());
			}
		}
	}

	private File handleIntentContent(final InputStream is, final String url) {
		File receiver = null;
		OutputStream output = null;
		try {
			// The snapshots directory must exist before the receiver file can be created inside
			// it.
			createSnapshotDirectory();
			receiver = createReceiverFile(url);
			output = new FileOutputStream(receiver);
			Utils.copy(is, output);
			is.close();
			output.close();
		} catch (Exception error) {
			Log.w(TAG, "Cannot create file : " + error.getMessage());
			closeQuietly(is);
			closeQuietly(output);
			receiver = null;
		}
		return receiver;
	}

	private void handleNfcIntent() {
		final Parcelable[] rawMessages = mLastIntent
				.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
		// Only the first record of the first NDEF message is read; further messages and records
		// are ignored.
		final NdefMessage msg = (NdefMessage) rawMessages[0];
		final NdefRecord record = msg.getRecords()[0];
		final String dataMessage = new String(record.getPayload());
		final String intentType = mLastIntent.getType();

		// The intent's MIME type picks the handling: one type stores the payload for the live
		// screen, the camera type starts an import, and any other type is ignored.
		if ("application/vnd.com.flir.viewer".equals(intentType)) {
			addMeterlinkData(dataMessage);
		} else if ("application/vnd.com.flir.viewer.cam".equals(intentType)) {
			mData = dataMessage;
			// The import sleeps in 5 second steps for up to about 35 seconds, so it gets a thread
			// of its own.
			new Thread(mPrepareImportTask).start();
		}

	}

	private void handleUri(final Uri uri, final boolean isFromTools) {
		if (uri != null) {
			// When Utils.getPath can resolve the URI to a file path, the file is opened in place;
			// otherwise its content is read through the content resolver.
			final String path = Utils.getPath(uri, mSource);
			if (path != null) {
				// If uri is an absolute path, we don't need the content
				// resolver
				launchOnIntent(path, isFromTools);
			} else {
				// otherwise, we use the content resolver
				launchOnIntent(uri, isFromTools);
			}
		}
	}

	/**
	 * Copies the content behind the uri to a local file and opens it.
	 */
	private void launchOnIntent(final Uri uri, final boolean isFromTools) {
		File file = null;
		try {
			final InputStream is = mSource.getContentResolver().openInputStream(
					uri);
			final String url = uri.toString();
			// The original URI and, below, the local copy's path are stored on the activity before
			// the image is opened.
			mSource.mOriginalImageUri = url;
			file = handleIntentContent(is, url);

			if (file != null) {
				mSource.mNewLocalFileName = file.getAbsolutePath();
				// launchOnIntent returns true for a non-IR image, so only that copy is deleted; an
				// IR copy stays on disk because the library shows it.
				if (launchOnIntent(file.getPath(), isFromTools)) {
					file.delete();
				}
			}

		} catch (FileNotFoundException e) {
			Log.w(TAG, "File not found : " + e.getMessage());
		}
	}

	private boolean launchOnIntent(final String filepath,
			final boolean isFromTools) {
		// When Utils.isFileImageIrType rejects the path, SystemImage is never asked and the file
		// counts as not IR.
		final boolean isImageIr = Utils.isFileImageIrType(filepath) ? SystemImage
				.getInstance(mSource).isImageIR(filepath) : false;
		final boolean isNotIr = !isImageIr;

		if (isNotIr) {// not an IR image: warn and close
			final String warnMsg = mSource
					.getString(AppResources.StringResources.ImageIsNotIR);
			showTextOnUi(warnMsg);

			// A non-IR image ends the activity after the warning toast has been queued on the UI
			// thread.
			mSource.finish();
		} else {
			mSource.runOnUiThread(new UiResultUpdater(mSource, filepath,
					isFromTools));
		}
		return isNotIr;
	}

	private void showTextOnUi(final String string) {
		// The toast is posted to the UI thread because this code runs on the worker thread.
		mSource.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mSource, string, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Waits for the tagged camera to appear on the network, then connects to it; progress and
	 * warning dialogs are posted to the UI thread in the order they must appear.
	 */
	private final Runnable mPrepareImportTask = new Runnable() {
		// With the 5 second sleep this allows up to 6 refreshes, about 30 seconds, for the device
		// to show up in the connected-IP map.
		private static final int MAX_REFRESH_COUNT = 6;
		// Shared by run and startNfcImport: the refreshes left over from the first wait carry over
		// to the camera lookup.
		private int mCounter;
		private ProgressDialog mProgress;

		private final Runnable mShowProgresTask = new Runnable() {
			public void run() {
				mProgress = ProgressDialog.show(mSource, null,
						mSource.getString(AppResources.StringResources.Instruments_Message_PreparingCameraImport));
			}
		};

		private final Runnable mDismissProgressTask = new Runnable() {
			public void run() {
				// mProgress is assigned by mShowProgresTask; both are queued on the same UI
				// thread, show first, so the dialog exists before it is dismissed.
				mProgress.dismiss();
			}
		};
		private final Runnable mWarnUserTask = new Runnable() {
			public void run() {
				new FlirBuilder(mSource)
						.setTitle(AppResources.StringResources.wifi_dc_warning_title)
						.setIcon(null)
						.setMessage(
								AppResources.StringResources.Instruments_Message_ErrorPreparingImportNfc)
						.setCancelable(false)
						.setPositiveButton(AppResources.StringResources.ok, null)
						.show();
			}
		};
		private final Runnable mWarnUserNotAllowedTask = new Runnable() {
			public void run() {
				new FlirBuilder(mSource)
						.setTitle(AppResources.StringResources.wifi_dc_warning_title)
						.setIcon(null)
						.setMessage(
								AppResources.StringResources.Instruments_Message_ErrorImportNfcNotAllowed)
						.setCancelable(false)
						.setPositiveButton(AppResources.StringResources.ok, null)
						.show();
			}
		};

		// Import is allowed only while the activity reports library mode.
		private boolean isImportAllowed() {
			final boolean isImportAllowed;
			if (mSource.isLibrary()) {
				isImportAllowed = true;
			} else {
				isImportAllowed = false;
			}
			return isImportAllowed;
		}

		private void startNfcImport(final Map<String, String> connectedIPs) {
			String ipTarget = null;
			// Reverse lookup: the key whose value equals the tag payload is taken as the IP for
			// getCameraByIp.
			for (Map.Entry<String, String> entry : connectedIPs.entrySet()) {
				if (entry.getValue().equals(mData)) {
					ipTarget = entry.getKey();
					break;
				}
			}

			if (ipTarget != null) {
				InstrumentManager instruManager = InstrumentManagingApplication
						.getInstrumentApplication().getInstrumentManager();
				NetworkCamera targetCamera = instruManager.getCameraByIp(ipTarget);
				// The increment grants one extra retry. For example, when the payload matched on
				// the first check, mCounter is still 6 and becomes 7, so the camera is polled up
				// to 7 more times, 35 seconds; when it matched only after all refreshes, 0 becomes
				// 1, allowing one retry.
				mCounter++;
				while ((targetCamera == null) && (mCounter > 0)) {
					Utils.sleep(5000L);
					mCounter--;
					targetCamera = instruManager.getCameraByIp(ipTarget);
				}
				mSource.runOnUiThread(mDismissProgressTask);
				if (targetCamera != null) {
					final FtpConnector connector = new FtpConnector(mSource,
							targetCamera, null);
					// FtpConnector is a Runnable posted to the UI thread with the found camera.
					mSource.runOnUiThread(connector);
				} else {
					mSource.runOnUiThread(mDismissProgressTask);
					mSource.runOnUiThread(mWarnUserTask);
				}
			} else {
				Log.w(TAG,
						"Cannot match IP with provided MAC address, even though the MAC comes from ARP table?");
			}
		}

		public void run() {
			if (isImportAllowed()) {
				mSource.runOnUiThread(mShowProgresTask);
				Map<String, String> connectedIPs = InstrumentLocator
						.getConnectedIPs();
				mCounter = MAX_REFRESH_COUNT;

				// wait 5sec before we refresh maps
				while ((!connectedIPs.containsValue(mData)) && (mCounter > 0)) {
					Utils.sleep(5000L);
					mCounter--;
					connectedIPs = InstrumentLocator.getConnectedIPs();
				}

				if (connectedIPs.containsValue(mData)) {
					startNfcImport(connectedIPs);
				} else {
					Log.w(TAG, "NFC: camera not in the same network");
					mSource.runOnUiThread(mDismissProgressTask);
					mSource.runOnUiThread(mWarnUserTask);
				}
			} else {
				Log.w(TAG, "NFC: import not allowed");
				mSource.runOnUiThread(mWarnUserNotAllowedTask);
			}
		}
	};

	/**
	 * Hashing method used to build local file names.
	 * 
	 * @param s
	 *            the string to hash.
	 * @return an MD5 hash of this string or null on error.
	 */
	private String textToMd5(final String s) {
		// Stays null when MD5 is unavailable.
		String ret = null;
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest
					.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(Integer.toHexString(0xFF
						& messageDigest[i] | 0x100).substring(1, 3));
			ret = hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			// do nothing
		}

		return ret;
	}

	/**
	 * Intents other than send, view, edit or NDEF discovery, and a null intent, do nothing.
	 */
	public void run() {
		if (mLastIntent != null) {
			final String action = mLastIntent.getAction();
			// isFromTools is false unless the intent carries this extra; it decides in
			// UiResultUpdater whether the image is preselected or only the sync count reset.
			final boolean isFromTools = mLastIntent.getBooleanExtra(
					"com.zentetor.flirsdk.sample.meterlink.handler.InstrumentMessageHandler.notification", false);
			Log.i(TAG, "Received intent : " + mLastIntent);

			if (Intent.ACTION_SEND.equals(action)) {
				final Bundle extras = mLastIntent.getExtras();
				if (extras == null) {
					return;
				}

				// A stream extra wins over a text extra; the text is used as a file path as it
				// stands.
				if (extras.containsKey(Intent.EXTRA_STREAM)) {
					Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
					handleUri(uri, isFromTools);
				} else if (extras.containsKey(Intent.EXTRA_TEXT)) {
					final String urlOrFilepath = extras
							.getString(Intent.EXTRA_TEXT);
					if (urlOrFilepath == null) {
						return;
					}
					launchOnIntent(urlOrFilepath, isFromTools);
				}
			} else if (Intent.ACTION_VIEW.equals(action)
					|| Intent.ACTION_EDIT.equals(action)) {
				if (mLastIntent.getData() == null) {
					return;
				}
				// A file URI already holds a path; a content URI is resolved or copied by
				// handleUri.
				if (SCHEME_FILE.equals(mLastIntent.getScheme())) {
					final String urlOrFilepath = mLastIntent.getData()
							.getPath();
					if (urlOrFilepath == null) {
						return;
					}
					launchOnIntent(urlOrFilepath, isFromTools);
				} else if (SCHEME_CONTENT.equals(mLastIntent.getScheme())) {// content://
					final Uri uri = mLastIntent.getData();
					handleUri(uri, isFromTools);
				}
			} else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(mLastIntent
					.getAction())) {
				handleNfcIntent();
			}

		}

	}

	/**
	 * Applies the result of an opened IR image on the UI thread.
	 */
	private static class UiResultUpdater implements Runnable {
		private final MainActivity mSource;
		private final String mFile;
		private final boolean mIsFromTools;

		private UiResultUpdater(final MainActivity source, final String file,
				final boolean isFromTools) {
			mSource = source;
			mFile = file;
			mIsFromTools = isFromTools;
		}

		@Override
		public void run() {
			mSource.selectItem(MainActivity.DRAWER_LIBRARY);
			// An image opened from outside is preselected with the drawer locked and back closing
			// the activity; one opened from the tools notification only clears the notification
			// count.
			if (!mIsFromTools) {
				mSource.preSelectImage(mFile);

				mSource.finishActivityOnGoBack();
				// lock the drawer while the received image is shown
				mSource.lockDrawer();
				mSource.setTitle(AppResources.StringResources.app_name_remote);
			} else {
				final SyncCountUpdater updater = IrViewerApplication
						.getInstrumentApplication().getSyncCountUpdater();
				if (updater != null) {
					updater.resetNotificationCount();
				}
			}
		}
	}

}
