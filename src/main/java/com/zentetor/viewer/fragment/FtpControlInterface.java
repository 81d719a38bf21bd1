package com.zentetor.viewer.fragment;

import com.zentetor.viewer.manager.data.DatasetDirectoryEntry;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Ftp functionality encapsulated in the interface.
 */
interface FtpControlInterface {

    /**
     * This options indicates if already existing files shall be
     * overwritten by new downloads.
     */
    boolean OVERWRITE_ON_IMPORT = true;

    /**
     * Prefix of special folders in the camera memory.
     */
    String PATH_SPECIAL_DIR_START = ".";

    /**
     * Extension for transformation folder in the camera memory.
     */
    String PATH_SPECIAL_DIR_END = ".dir";

    /**
     * Connection states.
     */
    enum ConnectionState {
        /** Not connected */
        DISCONNECTED,
        /** Connected to ftp, no login yet */
        CONNECTED,
        /** Connected and logged in */
        LOGGED_IN
    }

    /**
     * Connects to the Ftp address specified in the manager.
     * 
     * @throws IOException
     */
    void connect() throws IOException;

    /**
     * Disconnects from the ftp server
     * 
     * @throws IOException
     */
    void disconnect() throws IOException;

    /**
     * Downloads one file from the Ftp server.
     * 
     * @param file entry with file information as a result from getFileList()
     * @param importDir an existing folder for storing the images
     * @param startProgress progress bar status at which download starts
     * @param endProgress progress bar status at which download ends
     * 
     * @return file handle to the imported file
     * 
     * @throws Exception
     */
    File downloadFile(DatasetDirectoryEntry file, File importDir, long startProgress,
            long endProgress) throws Exception;

    /**
     * Obtains content listing of a directory.
     * 
     * @param path as defined in getRecursiveFileList()
     * 
     * @return Vector of File entries
     * @throws IOException
     */
    Vector<DatasetDirectoryEntry> getFileList(final String path) throws IOException;

    /**
     * Obtains content listing of a directory recursively.
     * 
     * @param path where should the search start.
     * 
     * @param dest where the entries from this path and all of its subdirectories should be
     *            stored.<br>
     *            Note: this vector is modified by this method.
     * 
     * @return Size of all files found.
     * @throws IOException
     */
    long getRecursiveFileList(final String path,
            Vector<DatasetDirectoryEntry> dest) throws IOException;

    /**
     * Log-in to the Ftp server.
     * 
     * @throws IOException
     */
    void login() throws IOException;

    /**
     * Log-out from the Ftp server. Only sends the Log-out message to the FTP server,
     * still need to be disconnected.
     * 
     * @throws IOException
     */
    void logout() throws IOException;

    /**
     * Uploads single file to the Ftp server
     * 
     * @param file
     * @param destDir
     * @param startProgress progress bar status at which upload starts
     * @param endProgress progress bar status at which upload ends
     * 
     * @throws Exception if upload fails
     */
    void uploadFile(File file, String destDir, long startProgress, long endProgress)
            throws Exception;
}
