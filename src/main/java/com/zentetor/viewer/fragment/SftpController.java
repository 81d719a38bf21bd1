/*
 * Implements the FTP control interface over SFTP with JSch, using the address and credentials
 * taken from the FTPManager. connect only creates the JSch instance and marks the state CONNECTED.
 * login opens a session on port 22 plus an sftp channel and marks LOGGED_IN; logout closes both
 * and returns to CONNECTED, and disconnect also drops JSch. Listing and downloading use the open
 * channel, so they work only after login has succeeded.
 */
package com.zentetor.viewer.fragment;

import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.manager.data.DatasetDirectoryEntry;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.util.Properties;
import java.util.Vector;

/**
 * Class for controlling SFTP connection. 
 */
class SftpController implements FtpControlInterface { 
	private static final String TAG = SftpController.class.getSimpleName();
	private static final int SFTP_PORT = 22;
	private static final String FTP_CHANNEL_NAME = "sftp";
	private static final String PROPERTY_KEY_STRICT_HOST_KEY_CHECKING = "StrictHostKeyChecking";
	private static final String PROPERTY_VALUE_NO = "no";
	private ChannelSftp mChannel;
	
	/**
	 * Moves DISCONNECTED to CONNECTED on connect, CONNECTED to LOGGED_IN on login, and back to
	 * CONNECTED on logout.
	 */
	private ConnectionState mState = ConnectionState.DISCONNECTED;
	private JSch mJsch;
	private String mUrl;
	private String mLoginName;
	private String mLoginPassword;
	private Session mSession;
	private FTPManager mManager;
	
	SftpController(FTPManager manager) {
		super();
		mManager = manager;
		mUrl = manager.getAddress();
		mLoginName = manager.getLogin();
		mLoginPassword = manager.getPassword();
	}
	
	@Override
	public void connect() {
		mJsch = new JSch();
		mState = ConnectionState.CONNECTED;
	}

	@Override
	public void disconnect() {
		logout();
		mState = ConnectionState.DISCONNECTED;
		mJsch = null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public long getRecursiveFileList(String remotePath,
			Vector<DatasetDirectoryEntry> downloadList) throws ConnectException {
		// The channel is checked before the state, so any call before login reports the connect()
		// message even if connect was called.
		if(mChannel == null) {
			throw new ConnectException("Connection to SFTP was not established. Did you call connect()?");
		}
		if(mState != ConnectionState.LOGGED_IN) {
			throw new ConnectException(
					"Trying execute command without logging in to the server. Have you called login()?");
		}
		try {
			long size = 0;
			// ls("*") lists relative to the directory just entered; children are built by
			// concatenation, so remotePath must end with a separator, e.g. "/data/" + "run" + "/".
			mChannel.cd(remotePath);
			final String parentDirName = FTPManager.getLastDirNameFromPath(remotePath);
			final Vector<LsEntry> lsEntries = mChannel.ls("*");
			for (LsEntry lsEntry : lsEntries) {
				SftpATTRS attrs = lsEntry.getAttrs();
				// SKIP SYSTEM FILES and DIRECTORIES
				if(lsEntry.getFilename().startsWith(".") || // Skip "." and ".." artifacts
						lsEntry.getFilename().endsWith(".dir")) { // workfolders for import 
					continue;
				}
				if(attrs.isDir()) {
					long dirSize = 0;
					try {
						// Each directory is added before its contents; the recursive call changes
						// the working directory, which is harmless because this loop already holds
						// its listing.
						downloadList.add(
								new DatasetDirectoryEntry(parentDirName, 
										remotePath, lsEntry));
						dirSize = getRecursiveFileList(
								remotePath + lsEntry.getFilename() + File.separator, 
								downloadList);
					} catch (Throwable t) {
						Log.w(TAG, "Cannot get the size of the folder : " + t.getMessage());
						throw new ConnectException("Cannot list folder " + lsEntry.getFilename() + " : " + t.getMessage());
					}
					// Directories add only the total of their contents: files of 100 and 200 plus
					// a subfolder holding 50 return 350.
					size += dirSize;
				} else {
					downloadList.add(
							new DatasetDirectoryEntry(parentDirName, 
									remotePath, lsEntry));
					size+= attrs.getSize();
				}
			}
			return size;
		} catch (SftpException e) {
			if(Log.WARN) {
				Log.w(TAG, "Cannot list files", e);
			}
			throw new ConnectException(e.getMessage());
		}
	}

	/**
	 * @throws IOException 
	 * @throws SftpException 
	 */
	@Override
	public File downloadFile(DatasetDirectoryEntry entry,
			File importDir, 
	        long startedAt,
			long totalToDowbload		
	) throws SftpException, IOException {
		// The manager picks the local file in importDir by entry name; get then copies the remote
		// path into it, and needs the channel from login.
		final File downloadFile = mManager.createImportFile(importDir, entry.getName(), true);
		mChannel.get(entry.getPath(), 
				downloadFile.getAbsolutePath());
		return downloadFile;
	}
	
	@Override
	public void uploadFile(File  localFile, 
			               String remoteFilePath,
			               long   startedAt,
			               long   totalToUpload) 
	{
		// FIXME: implement
		throw new UnsupportedOperationException("Not implemented");
	}

	@Override
	public void login() throws ConnectException {
		// connect must come first, so both JSch and a non-disconnected state must be present.
		if(mJsch == null) {
			throw new ConnectException("FTP connection not opened. Did you call connect?");
		}
		if(mState == ConnectionState.DISCONNECTED) {
			throw new ConnectException("Cannont login in disconnected state.");
		}
		// Missing credentials return without opening a session and leave the state CONNECTED, so
		// later listing calls throw.
		if(mLoginName == null || mLoginPassword == null || mState == ConnectionState.LOGGED_IN) {
			return;
		}
		try {
			mSession = mJsch.getSession(mLoginName, mUrl, SFTP_PORT);
			mSession.setPassword(mLoginPassword);
			java.util.Properties config = new java.util.Properties(); 
			config.put(
					PROPERTY_KEY_STRICT_HOST_KEY_CHECKING,
					PROPERTY_VALUE_NO
					);
			mSession.setConfig(config);
			mSession.connect();
			mChannel = (ChannelSftp) mSession.openChannel(FTP_CHANNEL_NAME);
			mChannel.connect();
			// Set only after the channel connects; a JSchException leaves the state unchanged.
			mState = ConnectionState.LOGGED_IN;
		} catch (JSchException e) {
			if(Log.WARN) {
				Log.w(TAG, "Cannot create session : " + e.getMessage());
			}
			throw new ConnectException(e.getMessage());
		}
	}	
	
	@Override
	public void logout() {
		// The state resets to CONNECTED even when nothing was open.
		mState = ConnectionState.CONNECTED;
		if(mChannel != null) {
			// The channel is closed before its session, and both fields are cleared so the next
			// login opens new ones.
			mChannel.quit();
			mChannel.disconnect();
			mChannel = null;
		}
		if(mSession != null) {
			mSession.disconnect();
			mSession = null;
		}
	}

	@Override
	public Vector<DatasetDirectoryEntry> getFileList(String remotePath)
			throws ConnectException {
		// FIXME: Implement this;
		throw new ConnectException("Not implemented");
	}

}
