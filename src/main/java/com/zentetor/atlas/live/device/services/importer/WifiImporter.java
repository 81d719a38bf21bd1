/*
 * Imports image files from a network camera through native code that is given the camera's IP
 * address. Each listing method clears a shared list, calls a native routine and returns that list,
 * which native code fills by calling back jAddFlirFileToList or jAddFlirFolderToList.
 * triggerFileImport asks native code for one file's bytes and writes them to disk.
 */
package com.zentetor.atlas.live.device.services.importer;

import com.zentetor.atlas.live.discovery.deviceinfo.NetworkCameraInfo;
import com.zentetor.atlas.log.AtlasLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class WifiImporter extends ImporterBase {
    private static final String TAG = WifiImporter.class.getSimpleName();
    private final NetworkCameraInfo mNetworkCameraInfo;
    /**
     * These lists are reused across calls, so a list returned earlier is cleared and refilled by
     * the next listing call of the same kind.
     */
    private final List<FlirFile> mTempImportFiles;
    private final List<FlirFile> mTempImportFolders;

    public WifiImporter(NetworkCameraInfo networkCameraInfo) {
        mNetworkCameraInfo = networkCameraInfo;

        mTempImportFiles = new ArrayList<>();
        mTempImportFolders = new ArrayList<>();
    }

    // Called from native code
    @SuppressWarnings("unused")
    private void jAddFlirFileToList(String parent, String remoteFileName, String localFileName, long len, long modified) {
        FlirFile file = new FlirFile(parent, remoteFileName, localFileName, modified, len, false);
        mTempImportFiles.add(file);
    }

    // Called from native code
    @SuppressWarnings("unused")
    private void jAddFlirFolderToList(String name, String remoteFileName, String localFileName, long modified) {
        // Folders are recorded with length 0 and the final flag true; files carry their length and
        // false.
        FlirFile dir = new FlirFile(name, remoteFileName, localFileName, modified, 0, true);
        mTempImportFolders.add(dir);
    }

    @Override
    public List<FlirFile> listCameraWorkfolders() {
        AtlasLog.d(TAG, ">> listCameraWorkfolders()");
        mTempImportFolders.clear();
        listCameraWorkfoldersNative(mNetworkCameraInfo.getIpAddress());
        return mTempImportFolders;
    }

    @Override
    public List<FlirFile> listImagesFromCamera() {
        AtlasLog.d(TAG, ">> listImagesFromCamera()");
        mTempImportFiles.clear();
        listImagesFromCameraNative(mNetworkCameraInfo.getIpAddress());
        return mTempImportFiles;
    }

    @Override
    protected void triggerFileImport(FlirFile workfolderToImportFile, File destinationFile) throws IOException {
        AtlasLog.d(TAG, ">> triggerFileImport(): " + workfolderToImportFile.getDestinationFileName() + " to: " + destinationFile);
        // Missing parent directories of the target are created first; the whole file is then held
        // in memory before it is written.
        destinationFile.getParentFile().mkdirs();
        byte[] imgData = importSingleFile(workfolderToImportFile.getCameraCompleteFilePath());
        FileOutputStream stream = new FileOutputStream(destinationFile);
        try {
            stream.write(imgData);
            stream.flush();
        } finally {
            stream.close();
        }
    }

    // Native

    private native void listCameraWorkfoldersNative(String remoteAddress);

    private native void listImagesFromCameraNative(String remoteAddress);

    private native byte[] importSingleFile(String filePath);

}
