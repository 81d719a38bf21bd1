/*
 * Downloads and deletes camera files over SFTP through a SimpleSftpManager that connect() creates
 * once and logs in. A failed login discards the manager, so the next connect() starts afresh.
 * deleteFile and downlaodFile use the session without a null check, so they require a prior
 * successful connect(). SFTP errors in either become a false result.
 */
package com.zentetor.flirsdk.instrument;

import com.zentetor.flirsdk.instrument.interfaces.SnapshotDownloadInterface;
import com.zentetor.flirsdk.tools.Log;
import com.jcraft.jsch.SftpException;

public class SftpDownloader implements SnapshotDownloadInterface {

    private static final String TAG = "SftpDownloader";
    private SimpleSftpManager mSftp;
    private String mCamAddr;

    public SftpDownloader(String aAddress) {
        mCamAddr = aAddress;
    }

    @Override
    public boolean connect() {
        if (mSftp == null) {
            mSftp = new SimpleSftpManager(mCamAddr);
        }
        if (!mSftp.login()) {
            mSftp = null;
        }
        // The session from the first successful login is reused; if a login fails, the next call
        // builds a new manager.
        return mSftp != null;
    }

    @Override
    public boolean deleteFile(String aSourceFile) {
        Log.entry(TAG, "deleteFile(): " + aSourceFile);
        try {
            mSftp.deleteFile(aSourceFile);
            return true;
        } catch (SftpException e) {
            return false;
        }
    }

    @Override
    public void disconnect() {
        Log.entry(TAG, "disconnect()");
        if (mSftp != null) {
            mSftp.disconnect();
        }
    }

    @Override
    public boolean downlaodFile(String aSourceFile, String aTargetPath) {
        Log.entry(TAG, "downlaodFile(): source=" + aSourceFile + ", destination=" + aTargetPath);
        try {
            // If an SftpException is thrown, its stack trace is printed and the call returns
            // false.
            mSftp.getFile(aSourceFile, aTargetPath);
        } catch (SftpException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

}
