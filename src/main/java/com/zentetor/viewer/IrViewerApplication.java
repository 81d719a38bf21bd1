/*
 * Application object that sets default measurement units on first start and holds the Box and
 * Dropbox clients for the rest of the app.
 */
package com.zentetor.viewer;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.zentetor.flirsdk.instrument.InstrumentManagingApplication;
import com.zentetor.flirsdk.instrument.interfaces.Units;

import android.preference.PreferenceManager;

public class IrViewerApplication extends InstrumentManagingApplication {

	private BoxAndroidClient mClient;
	private DropboxAPI<AndroidAuthSession> mDropboxClient;

	@Override
	public void onCreate() {
		super.onCreate();
		// On the first start the units hold the defaults that the settings declare: Celsius, meters, metric.
		if (!PreferenceManager.getDefaultSharedPreferences(this).contains(Units.TemperatureUnit.class.getName())) {
			Units.setDefaultUnit(this, Units.TemperatureUnit.CELSIUS);
			Units.setDefaultUnit(this, Units.DistanceUnit.METERS);
			Units.setMetric(this);
		}
	}

	public BoxAndroidClient getBoxnetClient() {
		// Callers get null unless the Box client exists and is authenticated.
		BoxAndroidClient resClient = null;
		if (isBoxnetAuthenticated()) {
			resClient = mClient;
		}

		return resClient;
	}

	public DropboxAPI<AndroidAuthSession> getDropboxClient() {
		return mDropboxClient;
	}

	public boolean isBoxnetAuthenticated() {
		return mClient != null && mClient.isAuthenticated();
	}

	public boolean isDropboxAuthenticated() {
		// True only when a client exists and its session is linked.
		return mDropboxClient != null && mDropboxClient.getSession().isLinked();
	}

	public void setBoxnetClient(BoxAndroidClient client) {
		mClient = client;
	}

	public void setDropboxClient(AndroidAuthSession session) {
		// A session is wrapped in a new DropboxAPI client; null clears the client.
		if (session != null) {
			mDropboxClient = new DropboxAPI<AndroidAuthSession>(session);
		} else {
			mDropboxClient = null;
		}
	}
}
