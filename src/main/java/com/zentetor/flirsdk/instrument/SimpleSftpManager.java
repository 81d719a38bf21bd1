package com.zentetor.flirsdk.instrument;

import com.zentetor.flirsdk.tools.Log;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.util.Properties;
import java.util.Vector;

/**
 * Class that allows you to download, list and delete files on the onboard file server of the camera.
 * 
 * Make sure that a camera is connected before you access this with a discovered camera.
 * 
 * Not thread safe; use it from a single Runnable that handles all required SFTP functionality.
 */
public class SimpleSftpManager {

	/**
	 * Name of FTP channel
	 */
	private static final String FTP_CHANNEL_NAME = "sftp";

	/**
	 * Port to SFTP server
	 */
	private static final int SFTP_PORT = 22;

	private static final String PROPERTY_KEY_STRICT_HOST_KEY_CHECKING = "StrictHostKeyChecking";
	private static final String PROPERTY_VALUE_NO = "no";
	/**
	 * Class name used as prefix when writing to log.
	 */
	private static final String TAG = SimpleSftpManager.class.getSimpleName();
	/**
	 * FTP username to connect to camera
	 */
	private static final String CAMERA_SFTP_USER_NAME = "camerauser";
	/**
	 * FTP password used to connect to camera
	 */
	private static final String CAMERA_SFTP_PASSWORD = "<SFTP_PASSWORD>";

	private ChannelSftp mChannel;

	private JSch mJsch;
	private Session mSession;

	/**
	 * IP address in text form to camera
	 */
	private String mCameraUrl = null;

	/**
	 * Constructor where URL to camera is provided
	 * @param cameraUrl The IP in String format to the camera.
	 */
	public SimpleSftpManager(String cameraUrl) {
		super();
		mCameraUrl = cameraUrl;
	}

	/**
	 * Delete specified file path on camera
	 * @param path complete path to file on camera
	 * @throws SftpException if anything fails
	 */
	void deleteFile(String path) throws SftpException {
		if (mChannel != null) {
			mChannel.rm(path);
		}
	}

	/**
	 * Disconnect current SFTP connection
	 */
	public void disconnect() {

		if (mChannel != null) {
			mChannel.quit();
			mChannel.disconnect();
			mChannel = null;
		}

		if (mSession != null) {
			mSession.disconnect();
			mSession = null;
		}

		mJsch = null;
	}

	/**
	 * Download file from FTP server and save it to local directory
	 * @param remotePath Path on camera to file to download
	 * @param localPath Path on local device where to save file
	 * @throws SftpException if anything fails
	 */
	void getFile(String remotePath, String localPath) throws SftpException {
		mChannel.get(remotePath, localPath);
	}

	/**
	 * List all files within specified folder
	 * @param path Path on camera to list details files on
	 * @return Vector with all files that exists within the supplied path
	 * @throws SftpException if anything fails
	 */
	@SuppressWarnings("unchecked")
	public Vector<ChannelSftp.LsEntry> listFiles(String path) throws SftpException {

		if (Log.ENTRY)
			Log.entry(TAG, "listFiles( path = " + path + " )");

		// list folder
		mChannel.cd(path);

		Vector<ChannelSftp.LsEntry> entries = mChannel.ls("*");

		return entries;
	}

	/**
	 * Initiate connection to camera
	 * 
	 * @return true if connection is successful
	 */
	public boolean login() {
		try {
			mJsch = new JSch();
			mSession = mJsch.getSession(CAMERA_SFTP_USER_NAME, mCameraUrl, SFTP_PORT);
			mSession.setPassword(CAMERA_SFTP_PASSWORD);
			Properties config = new Properties();
			config.put(PROPERTY_KEY_STRICT_HOST_KEY_CHECKING, PROPERTY_VALUE_NO);
			mSession.setConfig(config);
			mSession.connect();
			mChannel = (ChannelSftp) mSession.openChannel(FTP_CHANNEL_NAME);
			mChannel.connect();
			return true;
		} catch (Exception e) {
			if (Log.WARN) {
				Log.w(TAG, "Cannot connect to FTP server : " + e.getMessage());
			}
			return false;
		}

	}

}
