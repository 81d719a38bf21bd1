/*
 * Callback contract for a host: set a measurements fragment, return a fragment for editing a named
 * image, register a back-key listener, go back, and refresh a listing.
 */
package com.zentetor.flirsdk.sample.meterlink;

import android.support.v4.app.Fragment;

public interface OnMainActionListener {

	void setMeasurementsFragment(Fragment fragMeasurements);

	Fragment onEditImage(String filename);

	void setOnKeyBackEventListener(OnKeyBackEventDispatchedListener listener);

	void onGoBack();

	void onRefreshDirectoryListing();
}
