/*
 * Reports whether Wi-Fi or mobile data is connected, checking Wi-Fi first and logging which one
 * was found.
 */
package com.zentetor.viewer.login.networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zentetor.flirone.sdk.log.Logme;

public class ConnectionUtils {

	private static final String TAG = ConnectionUtils.class.getSimpleName();

	public static boolean checkInternet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfoWiFi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo netInfoMobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// A null NetworkInfo, returned for a network type the device lacks, counts as not
		// connected.
		if (netInfoWiFi != null && netInfoWiFi.isConnected()) {
			Logme.d(TAG, "Connectivity = WIFI");
			return true;
		} else if (netInfoMobile != null && netInfoMobile.isConnected()) {
			Logme.d(TAG, "Connectivity = MOBILE");
			return true;
		} else {
			Logme.d(TAG, "Connectivity = NONE");
			return false;
		}
	}

}
