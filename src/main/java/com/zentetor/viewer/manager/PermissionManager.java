/*
 * Holds the runtime permissions the app needs and asks for the missing ones in one system request.
 * A single shared instance is created lazily under a lock; each enum constant carries its manifest
 * permission string, which both the single check and the bulk request use.
 */
package com.zentetor.viewer.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Runtime permissions that features check before they use them: asked for at start.
 */
public class PermissionManager {

	public enum PermissionType {
		CAMERA(Manifest.permission.CAMERA),
		MICROPHONE(Manifest.permission.RECORD_AUDIO);

		private final String mPermission;

		PermissionType(String permission) {
			mPermission = permission;
		}
	}

	/**
	 * Request code the activity's permission-result callback receives for this request.
	 */
	public static final int REQUEST_PERMISSIONS = 1;

	private static PermissionManager sInstance;

	/**
	 * Synchronized so concurrent first calls create only one instance.
	 */
	public static synchronized PermissionManager getInstance() {
		if (sInstance == null) {
			sInstance = new PermissionManager();
		}
		return sInstance;
	}

	public boolean isPermissionGranted(PermissionType type, Context context) {
		return ContextCompat.checkSelfPermission(context, type.mPermission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Asks for every permission not granted yet; does nothing when all are.
	 */
	public void requestMissingPermissions(Activity activity) {
		ArrayList<String> missing = new ArrayList<String>();
		for (PermissionType type : PermissionType.values()) {
			if (!isPermissionGranted(type, activity)) {
				missing.add(type.mPermission);
			}
		}
		if (!missing.isEmpty()) {
			ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), REQUEST_PERMISSIONS);
		}
	}
}
