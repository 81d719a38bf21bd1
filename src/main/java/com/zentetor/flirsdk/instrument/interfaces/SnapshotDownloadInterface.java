package com.zentetor.flirsdk.instrument.interfaces;

/**
 * 
 * Interface to provide snapshot download via camera vendor specific protocol.
 * 
 */
public interface SnapshotDownloadInterface {
    /**
     * connect, download and delete report success as a boolean.
     */
    public boolean connect();

    public boolean downlaodFile(String cameraPath, String localPath);

    public boolean deleteFile(String cameraPath);

    public void disconnect();
}
