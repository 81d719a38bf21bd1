/*
 * Callback contract with five abstract methods an implementer supplies: two boolean queries, an
 * operation taking a camera instrument and a bundle, one taking a fragment and a camera
 * instrument, and one taking a file URI, a highlight flag and an adapter listener.
 */
package com.zentetor.flirsdk.sample.meterlink;

import android.os.Bundle;

import com.zentetor.flirsdk.instrument.CameraInstrument;
import com.zentetor.flirsdk.sample.meterlink.fragmet.InstrumentsFragment;
import com.zentetor.viewer.manager.ImageBrowserAdapter;

public interface OnInstrumentActionListener {

	boolean isActive();

	boolean isLibrary();

	void synchronizeImages(CameraInstrument instrument, Bundle bundle);

	void importFromCamera(InstrumentsFragment instrumentsFragment, CameraInstrument cameraInstrument);

	void refreshIndex(String fileUri, boolean highlighted,
                      ImageBrowserAdapter.ImageBrowserAdapterListener imageBrowserAdapterListener);

}
