/*
 * Builds a license screen from two bundled UTF-8 license texts in assets, joined by a dashed
 * separator, then appends any extra license text that the hosting MainActivity supplies.
 */
package com.zentetor.viewer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.MainActivity;
import com.zentetor.viewer.Utils;

public class LicenseActivity extends FlirActivity {
	private static final String TAG = LicenseActivity.class.getSimpleName();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setContentView(inflater, AppResources.LayoutIds.license);
		final TextView licenseView = (TextView)findViewById(AppResources.IdResources.License);
		try {
			String apache = Utils.convertStreamToString(getAssets().open("licenses/LICENSE-2.0.txt"), "UTF-8");
			String lgpl = Utils.convertStreamToString(getAssets().open("licenses/lgpl-2.1.txt"), "UTF-8");
			String licenseText = apache + "\n\n\n--------------------------------------------------------\n\n\n\n" + lgpl;
			// The cast requires the host to be a MainActivity; any other host throws
			// ClassCastException, which the catch logs, and no text is set.
			String additionalLicenses = ((MainActivity) getActivity()).getAdditionalLicenses();
			if(additionalLicenses != null) {
				licenseText+= "\n\n\n--------------------------------------------------------\n\n\n\n";
				licenseText+= additionalLicenses;
			}
			licenseView.setText(licenseText);
		} catch (Exception e) {
			Log.w(TAG, "FLIR: Failed to load License", e);
		}
		return getContentView();
	};
}
