/*
 * Serves devices that are neither WiFi nor USB cameras: every operation logs an error and then
 * throws UnsupportedOperationException.
 */
package com.zentetor.atlas.live.device.services.importer;

import com.zentetor.atlas.log.AtlasLog;

import java.io.File;
import java.util.List;

class NullImporter extends ImporterBase {

    private static final String TAG = NullImporter.class.getSimpleName();

    @Override
    public List<FlirFile> listCameraWorkfolders() {
        AtlasLog.e(TAG, "Only import from WiFi or USB camera is supported now.");
        throw new UnsupportedOperationException("Only import from WiFi or USB camera is supported now.");
    }

    @Override
    public List<FlirFile> listImagesFromCamera() {
        AtlasLog.e(TAG, "Only import from WiFi or USB camera is supported now.");
        throw new UnsupportedOperationException("Only import from WiFi or USB camera is supported now.");
    }

    @Override
    public boolean startImport(List<FlirFile> filesToTransfer, String destinationDirectoryPath, boolean allowOverrideFiles, ImportProgressListener listener) {
        AtlasLog.e(TAG, "Only import from WiFi or USB camera is supported now.");
        throw new UnsupportedOperationException("Only import from WiFi or USB camera is supported now.");
    }

    @Override
    protected void triggerFileImport(FlirFile flirFile, File localfile) {
        AtlasLog.e(TAG, "Only import from WiFi or USB camera is supported now.");
        throw new UnsupportedOperationException("Only import from WiFi or USB camera is supported now.");
    }

}
