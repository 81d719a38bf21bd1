package com.zentetor.viewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.zentetor.resources.AppResources.StringResources;

import java.io.File;

/**
 * Manager for getting to the SD card.
 */
public abstract class SDManager extends FragmentActivity {

	/**
	 * Registered in startWatchingExternalStorage, unregistered in stopWatchingExternalStorage.
	 */
	private BroadcastReceiver mExternalStorageReceiver;

	/**
	 * Name of the directory on external storage the FLIR app works with.
	 */
	public static final String ANDROID_FLIR_DIRECTORY_NAME = "FLIR";

	/**
	 * Path of the FLIR directory on external storage.
	 */
	public static String sysPath = null;

	/**
	 * Path to the database.
	 */
	public static String pathDB = null;

	/**
	 * Path where files created by Flir manager will be stored.
	 */
	public static String tmpPath = null;

	/**
	 * Path which is used to store voice annotation data.
	 */
	public static String VOICE_ANNOTATION_PATH = null;
	public static String VOICE_ANNOTATION_URI = null;

	/**
	 * @return The path of the FLIR directory, set up on first use.
	 */
	public static String getSysPath() {
		// Lazy setup has no context, so tmpPath falls back to the external storage root and no
		// warning is shown.
		if (sysPath == null) {
			setupPaths(null);
		}
		return sysPath;
	}

	/**
	 * Sets up all common paths.
	 * 
	 * @param ctx
	 *            The context of the application.
	 */
	public static void setupPaths(Context ctx) {
		final File mediaPath = Environment.getExternalStorageDirectory();

		// Check if external storage is available
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_SHARED.equals(state) && ctx != null) {
			// Shared with a computer
			Utils.notifyUser(ctx, ctx.getString(StringResources.MediaNotMountedWarning));
		}

		File flirPath = mediaPath;
		if (ctx != null) {
			// Null when external storage is unavailable. The root path is then kept.
			final File appMediaPath = ctx.getExternalFilesDir(null);
			if (appMediaPath != null) {
				flirPath = appMediaPath;
			}
		}

		// sysPath always sits under the public storage root, whatever the context. The trailing
		// separator lets file names be appended directly, as in <root>/FLIR/flir.db.
		final String FLIR_BASE_PATH = mediaPath + File.separator + ANDROID_FLIR_DIRECTORY_NAME + File.separator;
		File sysFiles = new File(FLIR_BASE_PATH);
		sysFiles.mkdirs();
		sysPath = FLIR_BASE_PATH;
		tmpPath = flirPath.toString() + "/";
		pathDB = sysPath + "flir.db";

		VOICE_ANNOTATION_PATH = tmpPath + "temp_voice.dat";
		VOICE_ANNOTATION_URI = "file://" + VOICE_ANNOTATION_PATH;
	}

	void startWatchingExternalStorage() {
		System.out.println("FLIR: SDManager startWatchingExternalStorage");
		mExternalStorageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
					Toast.makeText(SDManager.this, "Media mounted", Toast.LENGTH_LONG).show();
				}

				if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()) || Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
					refresh();
				}
			}
		};
		IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media broadcasts carry a file: URI, so without this scheme the filter matches none of
		// them.
		filter.addDataScheme("file");
		// BAD_REMOVAL and REMOVED are received but do not trigger refresh.
		registerReceiver(mExternalStorageReceiver, new IntentFilter(filter));
	}

	void stopWatchingExternalStorage() {
		try {
			System.out.println("FLIR: SDManager stopWatchingExternalStorage");
			// Unregistering a receiver that was never registered throws. That case is swallowed,
			// so stop may be called without a matching start.
			unregisterReceiver(mExternalStorageReceiver);
		} catch (Exception ignore) {
		}
	}

	/**
	 * Call this method from the child class to let it reload the gallery.
	 */
	public abstract void refresh();
}
