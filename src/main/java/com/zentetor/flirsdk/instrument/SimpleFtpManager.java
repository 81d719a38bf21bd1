package com.zentetor.flirsdk.instrument;

import com.zentetor.flirsdk.tools.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

/**
 * Class that allows you to download, list and delete files on the onboard file server of the camera.
 * 
 * Make sure that a camera is connected before you access this with a discovered camera.
 * 
 * Not thread safe; use it from a single Runnable that handles all required FTP functionality.
 */
public class SimpleFtpManager {

	// I/O buffer size
	private static final int IO_BUFFER_SIZE = 4 * 1024;
	/**
	 * Class name used as prefix when writing to log.
	 */
	private static final String TAG = SimpleFtpManager.class.getSimpleName();
	/**
	 * FTP username to connect to camera
	 */
	private static final String CAMERA_FTP_USER_NAME = "anonymous";
	/**
	 * FTP password used to connect to camera
	 */
	private static final String CAMERA_FTP_PASSWORD = "user@vendor.example";
	/**
	 * FTP object instance handling connection to camera
	 */
	private FTPClient mFtp;

	/**
	 * IP address as text to camera
	 */
	private String mCameraURL = null;

	/**
	 * Constructor where URL to camera is provided
	 * @param cameraURL The IP in String format to the camera.
	 */
	public SimpleFtpManager(String cameraURL) {
		super();
		mCameraURL = cameraURL;
	}

	/**
	 * Copy bitstream from input stream to output stream.
	 * @param in Input Stream
	 * @param out Output Stream
	 * @throws IOException If anything fails.
	 */
	private void copyStream(InputStream in, OutputStream out) throws IOException {
		final byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

	/**
	 * Delete specified file on camera
	 * @param path complete path to file on camera
	 * @return true if operation is successful
	 */
	boolean deleteFile(String path) {
		try {
			return mFtp.deleteFile(path);
		} catch (IOException e) {
			if (Log.WARN) {
				Log.w(TAG, "Cannot delete file on FTP server : " + e.getMessage());
			}
			return false;
		}
	}

	/**
	 * Disconnect the FTP connection
	 */
	public void disconnect() {
		try {
			mFtp.disconnect();
		} catch (IOException e) {
			if (Log.WARN) {
				Log.w(TAG, "Cannot disconnect from FTP server : " + e.getMessage());
			}
		}
	}

	/**
	 * Connect to camera FTP server if not already connected
	 * 
	 * @return true if connection is successful
	 */
	public boolean ftpLogin() {
		try {
			if (mFtp == null) {
				mFtp = new FTPClient();
			}
			if (!mFtp.isConnected()) {
				mFtp.setConnectTimeout(10000);
				// Connect to FTP server
				mFtp.connect(mCameraURL, FTP.DEFAULT_PORT);

				// Login to FTP server
				mFtp.login(CAMERA_FTP_USER_NAME, CAMERA_FTP_PASSWORD);
				int reply = mFtp.getReplyCode();
				if (FTPReply.isPositiveCompletion(reply)) {
					mFtp.enterLocalPassiveMode();
					return true;
				} else {
					if (Log.WARN) {
						Log.w(TAG, "Connection to FTP server was refused with reply : " + reply);
					}
					mFtp.disconnect();
					return false;
				}
			} else return false;

		} catch (Exception e) {
			if (Log.WARN) {
				Log.w(TAG, "Cannot connect to FTP server : " + e.getMessage());
			}
		}
		return false;
	}

	/**
	 * Download file from FTP server and save it to local directory
	 * @param remotePath Path to file on camera
	 * @param localPath Path to file on local device
	 * @return true if download was successful
	 */
	boolean getFile(String remotePath, String localPath) {
		try {
			// File type 2 (binary)
			mFtp.setFileType(FTP.BINARY_FILE_TYPE);

			// Create file to download as input stream from FTP server
			File localFile = new File(localPath);
			localFile.createNewFile();
			InputStream downloadStream = mFtp.retrieveFileStream(remotePath);

			if (downloadStream != null) {
				// actually download the file; both streams are closed when it ends
				try (InputStream in = downloadStream; FileOutputStream fos = new FileOutputStream(localFile)) {
					copyStream(in, fos);
				}
				// attempt to make sure that everything went OK.
				if (mFtp.completePendingCommand()) {
					return true;
				}
			}
		} catch (Exception e) {
			if (Log.WARN) {
				Log.w(TAG, "Cannot download file from FTP server : " + e.getMessage());
			}
		}
		return false;
	}

	/**
	 * List files on camera on path supplied
	 * @param path Path on the camera to list files for.
	 * @return Array of FTP files that exists on FTP server
	 */
	public FTPFile[] listFiles(String path) {

		try {
			// File type 2 (binary)
			mFtp.setFileType(FTP.BINARY_FILE_TYPE);

			// List files on path
			FTPFile[] files = mFtp.listFiles(path);
			return files;
		} catch (Exception e) {
			if (Log.WARN) {
				Log.w(TAG, "Cannot list files on FTP server : " + e.getMessage());
			}
			return null;
		}
	}

}
