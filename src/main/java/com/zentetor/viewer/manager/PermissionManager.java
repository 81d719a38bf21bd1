package com.zentetor.viewer.manager;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permissions that features check before they use them.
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

	private static PermissionManager sInstance;

	public static synchronized PermissionManager getInstance() {
		if (sInstance == null) {
			sInstance = new PermissionManager();
		}
		return sInstance;
	}

	public boolean isPermissionGranted(PermissionType type, Context context) {
		return ContextCompat.checkSelfPermission(context, type.mPermission) == PackageManager.PERMISSION_GRANTED;
	}
}
