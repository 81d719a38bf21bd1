package com.zentetor.flirsdk.instrument;

import com.zentetor.flirsdk.instrument.interfaces.SnapshotDownloadInterface;

/**
 * Handles downloading snapshots from the camera via FTP.
 */

public class FtpDownloader implements SnapshotDownloadInterface {
	/**
	 * Object to handle communication with the remote device, not null if connected.
	 */
	private SimpleFtpManager mFtp;
	
	/**
	 * IP address of the remote server.
	 */
	private String mCamAddr;

	public FtpDownloader(String ipOfCam){
		mCamAddr = ipOfCam;
	}
	
	
	@Override
	public boolean connect() {
		// Login is tried only when not yet connected. A failed login drops the manager, so mFtp is
		// non-null only after a successful login.
		if (mFtp == null) {
			mFtp = new SimpleFtpManager(mCamAddr);
			if (!mFtp.ftpLogin())
				mFtp = null;
		}
		return mFtp != null;
	}

	@Override
	public boolean deleteFile(String path) {
		// Only files in the temporary directory may be deleted
		if (path.startsWith(RemoteSnapshotManager.DIR_TEMP) && mFtp != null) {
			return mFtp.deleteFile(path);
		}
		return false;
	}

	@Override
	public void disconnect() {
		if (mFtp != null) {
			try{
				mFtp.disconnect();
			}catch(NullPointerException e){}
			// Cleared even when disconnect throws, so the next connect() starts a fresh login.
			mFtp = null;			
		}
		
	}

	@Override
	public boolean downlaodFile(String fileRemote, String fileLocal) {
		return mFtp.getFile(fileRemote, fileLocal);
	}
}
