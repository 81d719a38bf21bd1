/*
 * Imports files from a remote server and exports files to it, as an ImporterExporter subclass that
 * tries FTP first and switches to SFTP when the FTP connect throws IOException. onCreateView takes
 * the server and credentials from three places: fragment arguments for a camera import, built-in
 * values for a sample category, or shared preferences. It then calls startTask. Preparing an
 * import logs in and builds the recursive remote file list, adding a camera database entry when
 * one is given. It then imports at once, asks the user to pick a work folder, or starts a camera
 * sync directly. The open connection is kept in mProtocolControl, which ftpLogin creates lazily
 * and disconnect or abortTask clears.
 */
package com.zentetor.viewer.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.resources.AppResources.StringResources;
import com.zentetor.flirsdk.instrument.CameraInstrument;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.IrViewerApplication;
import com.zentetor.viewer.interfaces.ImportExportMessageCode;
import com.zentetor.viewer.manager.data.DatasetDirectoryEntry;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.util.Vector;

@SuppressWarnings("deprecation")
public class FTPManager extends ImporterExporter {

	private static final String TAG = FTPManager.class.getSimpleName();
	private static final String FTP_URL = "ftp.example";
	private static final String FTP_USER_NAME = "samplesuser";
	private static final String FTP_PASSWORD = "<FTP_PASSWORD>";
	private static final String CAMERA_SFTP_USER_NAME = "camerauser";
	private static final String CAMERA_FTP_USER_NAME = "anonymous", CAMERA_FTP_PASSWORD = "user@mail.example", CAMERA_SFTP_PASSWORD = "<CAMERA_SFTP_PASSWORD>";

	/**
	 * Marks that no sample category was requested; any other value of mSamples is used directly as
	 * an index into FTP_IMPORT_PATH, so it must lie from 0 to 3.
	 */
	private static final int VALUE_NO_SAMPLES = -1;
	private static final String FTP_IMPORT_PATH[] = { "/samples/", "/building/", "/electrical/", "/science/" };

	/**
	 * Argument keys: a non-null camera URL switches the fragment into camera-import mode, and the
	 * samples category selects an entry of FTP_IMPORT_PATH.
	 */
	public static final String EXTRA_CAMERA_URL = "com.zentetor.viewer.fragment.FTPManager.Extra.cameraUrl",
			EXTRA_CAMERA_PATH = "com.zentetor.viewer.fragment.FTPManager.Extra.cameraPath", EXTRA_IMPORT_SAMPLES_CATEGORY = "com.zentetor.viewer.fragment.FTPManager.Extra.importSamples",
			EXTRA_CAMERA_DB = "com.zentetor.viewer.fragment.FTPManager.Extra.cameraDb";

	/**
	 * For camera imports, ftpLogin may replace mLoginName and mLoginPassword with the SFTP
	 * credentials, and they stay replaced for later logins.
	 */
	private String mCameraPath, mCameraDB, mURL, mLoginName, mLoginPassword;
	private int mSamples;
	/**
	 * A non-null value means a connected, logged-in controller; ftpLogin reuses it instead of
	 * reconnecting.
	 */
	private FtpControlInterface mProtocolControl;
	private boolean mCameraImport = false;
	/**
	 * Read from the arguments with -1 as the default, so -1 means no sync; mIsCameraSync is
	 * derived from it in onCreateView.
	 */
	private long mLastSyncTime;
	private boolean mIsCameraSync = false;
	private String mLastTakenImage;

	@Override
	public void authenticate(Context context) {
	}

	@Override
	protected void doAuthenticate() {
	}

	/**
	 * Resets to the camera FTP credentials and no-samples mode, reads the camera arguments, then
	 * really logs in and lists the remote files, filling the prepared import list as a side
	 * effect. It returns true only if that listing succeeded.
	 */
	public boolean checkImportPossible() {
		Bundle args = getArguments();
		mLoginName = CAMERA_FTP_USER_NAME;
		mLoginPassword = CAMERA_FTP_PASSWORD;
		mURL = args.getString(EXTRA_CAMERA_URL);
		mSamples = VALUE_NO_SAMPLES;

		if (mURL != null) {
			mCameraImport = true;
			mCameraPath = args.getString(EXTRA_CAMERA_PATH);
			mCameraDB = args.getString(EXTRA_CAMERA_DB);
		}

		// checkFiles returns true on failure, hence the negation.
		return !checkFiles();
	}

	/**
	 * Returns false on success; any exception from setupImportPath, login or listing is logged and
	 * turned into true. The prepared list and the database flag are reset first, so repeated calls
	 * do not accumulate entries.
	 */
	private boolean checkFiles() {
		try {

			mPreparedImportIncludesDBFile = false;
			mPreparedImportFiles = new Vector<DatasetDirectoryEntry>();
			// setupImportPath runs before the listing because it also normalises mCameraDB, which
			// getImportFiles then splits.
			mPreparedImportTotalSize = getImportFiles(setupImportPath());
			return false;

		} catch (Exception e) {
			Log.w(TAG, "Preparing import failed" + e.getMessage());
		}
		return true;
	}

	@Override
	protected void doPrepareImport() {
		// A failed listing goes straight to doImport(true), which downloads nothing and reports
		// TASK_FAILED. A sample category also imports at once, since its remote path is fixed.
		boolean fail = checkFiles();
		if (fail || mSamples != VALUE_NO_SAMPLES) {
			doImport(fail);
		} else {
			// either user will choose here where to import from in case of manual import
			// or either if camera sync, import directly since we know from where to import
			if (mIsCameraSync) {
				// Milliseconds since the last sync; for example, a sync 60000 ms ago passes 60000
				// to startImport.
				long differenceTime = System.currentTimeMillis() - mLastSyncTime;
				startImport(differenceTime);
			} else {
				sendStatus(ImportExportMessageCode.SELECT_WORKFOLDER);
			}
		}
	}

	/**
	 * Returns true when a connection already exists or a new one connects and logs in. An
	 * IOException from the FTP connect builds an SFTP controller instead. Failures of the SFTP
	 * connect or of login reach the catches below, which show a toast when a context is running
	 * and return false. The controller is stored only after login succeeds.
	 */
	private boolean ftpLogin() {
		try {
			if (mProtocolControl == null) {
				FtpControlInterface control = new FtpController(FTPManager.this);
				try {
					control.connect();
				} catch (IOException e) {
					// fall back to sftp; camera imports switch to the sftp credentials
					if (mCameraImport) {
						// The credentials are switched before the SFTP controller is created,
						// connects and logs in.
						mLoginName = CAMERA_SFTP_USER_NAME;
						mLoginPassword = CAMERA_SFTP_PASSWORD;
					}
					control = new SftpController(FTPManager.this);
					control.connect();
				}
				control.login();
				mProtocolControl = control;
			}
			return true;
		} catch (ConnectException e) {
			if (mRunningContext != null) {
				showToast(mRunningContext.getString(StringResources.FTPLoginFailed));
			}
		} catch (Exception e) {
			if (mRunningContext != null) {
				showToast(mRunningContext.getString(StringResources.ConnectionFailed));
			}
			Log.w(TAG, "FLIR: FTP Exception connecting to ftp server : " + e.getMessage());
		}
		return false;
	}

	/**
	 * Lists the current directory root on the server for the user to browse. A failed login leaves
	 * the listing unchanged and shows only the toast from ftpLogin.
	 */
	@Override
	protected void doSelectDirectory() {
		try {
			if (ftpLogin()) {
				setDirectoryListing(mCurrentDirectoryRoot, null, mProtocolControl.getFileList(mCurrentDirectoryRoot.getPath()));
			}
		} catch (Exception e) {
			Log.w(TAG, "FLIR: FTP Exception fetching ftp directory listing : " + e.getMessage());
		}
	}

	/**
	 * Downloads each prepared entry through mProtocolControl into mImportTarget, tracking the
	 * bytes read for progress. It then always disconnects and sends one final status: aborted,
	 * failed or succeeded. If fail or mAborted is already set on entry, no download is attempted.
	 */
	@Override
	protected void doImport(boolean fail) {
		Log.entry(TAG, "doImport()");
		long totalRead = 0;
		File saveDir = null, newFile = null;;
		Exception exception = null;
		boolean importDbFailed = false;
		if (fail || mAborted) {

			fail = true;
		} else {
			// rootDir stays fixed as the base for the containment check, while saveDir may move
			// into per-work-folder subdirectories.
			File rootDir = new File(mImportTarget);
			saveDir = new File(mImportTarget);

			String lastWorkfolderName = "";
			try {

				mPreparedImportFiles = getFilteredFiles();
				mPreparedImportTotalSize = getTotalImportFileSize();

				updateStatus("", 0, mPreparedImportTotalSize / SIZE_DIVIDER);

				// For a camera sync, per-folder saving is turned on when getWorkfoldersCount
				// reports more than one folder, and the list is then passed through
				// filterDirectoriesOut.
				if (mIsCameraSync) {

					if (getWorkfoldersCount(mPreparedImportFiles) > 1)
						mIsMultiWorkfoldersImport = true;
					mPreparedImportFiles = filterDirectoriesOut(mPreparedImportFiles);
				}

				for (DatasetDirectoryEntry file : mPreparedImportFiles) {

					if (mIsMultiWorkfoldersImport) {
						Log.entry(TAG, "mIsMultiWorkfoldersImport: true");
						// Consecutive entries with the same parent name reuse saveDir; a folder is
						// resolved and created only when the name changes.
						if (!lastWorkfolderName.equals(file.getParentDirName())) {
							lastWorkfolderName = file.getParentDirName();

							saveDir = new File(concatenateDirs(rootDir.getAbsolutePath(), lastWorkfolderName));
							// The canonical-path check rejects a parent name such as ".." that
							// would resolve outside rootDir; the thrown IOException fails the
							// whole import.
							if (!isInsideDirectory(rootDir, saveDir)) {
								throw new IOException("Work folder outside import directory: " + lastWorkfolderName);
							}

							if (saveDir.exists()) {
								// An existing plain file with the folder's name is replaced by a
								// directory only if it is writable; an existing directory is left
								// as is.
								if (!saveDir.isDirectory() && saveDir.canWrite()) {
									// here the saveDir is a file in fact, delete it then create a folder
									saveDir.delete();
									saveDir.mkdirs();
								}

							} else {
								saveDir.mkdirs();
							}
						}
					}

					Log.d(TAG, "Start importing: " + file.getPath() + " to: " + saveDir.getAbsolutePath());

					// newFile is set before the download so that, if downloadFile throws, it still
					// names the file in progress for the database check and the delete below.
					newFile = new File(saveDir, getLastDirNameFromPath(file.getPath()));
					// A null result skips the progress update, and newFile stays null.
					newFile = mProtocolControl.downloadFile(file, saveDir, totalRead, mPreparedImportTotalSize);
					if (newFile != null) {
						// totalRead adds up the real lengths of the downloaded files. For example,
						// files of 2 MB and 3 MB give 5 MB, which is passed to the next download
						// as the bytes done so far.
						totalRead += newFile.length();
						sendStatus(ImportExportMessageCode.IMAGE_LOADED, newFile.getAbsolutePath());
						updateStatus(newFile.getName(), totalRead / SIZE_DIVIDER, mPreparedImportTotalSize / SIZE_DIVIDER);
						newFile = null;
					}

				}
			} catch (Exception e) {
				Log.w(TAG, "FLIR: FTP Exception loading files from ftp : " + e.getMessage());
				fail = true;
				exception = e;

			}
			// newFile is cleared after each finished download. It is non-null here only if the
			// exception came during or after the download of that file and before the clear.
			if (exception != null && newFile != null && newFile.getName().endsWith("flir.db")) {
				// In case flir.db failed to import, we set fail flag to true
				importDbFailed = true;
				fail = true;
			}
		}

		// Disconnect runs on every path.
		disconnect();

		// Only the file whose download was interrupted is deleted; files that finished earlier
		// stay on disk.
		if (fail && newFile != null) {
			try {
				newFile.delete();
			} catch (Exception e) {
				Log.w(TAG, "Cannot delete failed import : " + e.getMessage());
			}
		}

		// In a multi-folder import saveDir is the last work folder used; otherwise it is still
		// mImportTarget.
		if (!fail) {
			importComplete(saveDir);
		}

		ImportExportMessageCode info;
		// An abort set by abortTask takes priority over the fail flag.
		if (mAborted) {
			info = ImportExportMessageCode.TASK_ABORTED;
		} else {
			// Update the sync date on success, and also when only the database file failed
			if (!fail || importDbFailed) {
				saveTimeOfLastImport();
				if (mIsCameraSync) {
					// The last image name from the arguments is stored on the connected camera;
					// this is skipped when no camera is connected.
					CameraInstrument camera = IrViewerApplication.getInstrumentApplication().getInstrumentManager().getConnectedCamera();
					if (camera != null) {
						camera.storeLastSync(mLastTakenImage);
					}
				}
			}

			info = fail ? ImportExportMessageCode.TASK_FAILED : ImportExportMessageCode.TASK_SUCCEDED;

		}
		sendStatus(info);

	}

	/**
	 * Disconnects from the server. The field is cleared only if the disconnect succeeds.
	 */
	private void disconnect() {
		// If the disconnect throws, the old controller is kept, so the next ftpLogin reuses it
		// instead of connecting again.
		if (mProtocolControl != null) {
			try {
				mProtocolControl.disconnect();
				mProtocolControl = null;
			} catch (IOException e) {
				if (Log.WARN)
					Log.w(TAG, "Cannot disconnect from FTP : " + e.getMessage());
			}
		}
	}

	/**
	 * Adds up the sizes of all export files for the progress total, logs in, and uploads each file
	 * into the current directory root. It then disconnects and reports one final status. For
	 * example, files of 100 and 300 bytes give a total of 400, and the second upload starts with
	 * done at 100. Any exception stops the loop at that file.
	 */
	@Override
	protected void doExport() {
		String targetDirectory = mCurrentDirectoryRoot.getPath();
		long done = 0;
		boolean fail = false;;
		long size = 0;

		for (String path : mExportFiles) {
			size += new File(path).length();
		}

		try {
			if (ftpLogin()) {
				for (String path : mExportFiles) {
					File file = new File(path);

					sendStatus(ImportExportMessageCode.IMAGE_LOADED, file.getAbsolutePath());
					updateStatus(file.getName(), done / SIZE_DIVIDER, size / SIZE_DIVIDER);

					mProtocolControl.uploadFile(file, targetDirectory, done, size);
					done += file.length();
				}

			} else {
				// A failed login is turned into an exception so it takes the same failure path as
				// a failed upload.
				throw new Exception("Cannot login to the camera");
			}
		} catch (Exception e) {
			fail = true;
			Log.w(TAG, "Export failed : " + e.getMessage());
		}

		disconnect();

		ImportExportMessageCode info;
		if (mAborted) {
			info = ImportExportMessageCode.TASK_ABORTED;
		} else {
			info = fail ? ImportExportMessageCode.TASK_FAILED : ImportExportMessageCode.TASK_SUCCEDED;
		}
		sendStatus(info);
	}

	@Override
	protected void doUnlink() {
	}

	/**
	 * Appends the remote tree under prefix to mPreparedImportFiles and returns the size from
	 * getRecursiveFileList. The camera database is added as an extra entry with size 0, so it does
	 * not count toward that total.
	 */
	private long getImportFiles(String prefix) throws Exception {
		if (ftpLogin()) {
			long size = mProtocolControl.getRecursiveFileList(prefix, mPreparedImportFiles);
			if (mCameraDB != null) {
				try {
					// For example, "/a/b.db" splits into "", "a" and "b.db", giving the name
					// "b.db" and the parent "a". A bare "/" splits into no components and is
					// skipped.
					String[] components = mCameraDB.split("/");

					if (components.length > 0) {
						String name = components[components.length - 1];
						String parentDirName = components.length > 1 ? components[components.length - 2] : "";
						DatasetDirectoryEntry dbFile = new DatasetDirectoryEntry(parentDirName, mCameraDB, name, 0);
						mPreparedImportFiles.add(dbFile);
						mPreparedImportIncludesDBFile = true;
					}
				} catch (Exception e) {
					Log.w(TAG, "FLIR: Exception adding dbFile to download list : " + e.getMessage());
				}
			}
			return size;
		} else {
			throw new Exception("Cannot login to FTP service");
		}
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved before the prefix test.
	 * The appended separator stops a sibling such as "/data/import2" from matching the base
	 * "/data/import". A path equal to the base counts as inside.
	 */
	private static boolean isInsideDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(basePrefix);
	}

	/**
	 * Drops one trailing slash and returns the last "/"-separated component; for example, "/a/b/"
	 * gives "b" and "c.jpg" gives "c.jpg".
	 */
	public static String getLastDirNameFromPath(String path) {

		if (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}

		String[] pathComponenets = path.split("/");

		return pathComponenets[pathComponenets.length - 1];
	}

	/**
	 * Chooses the remote listing root: the camera path with backslashes converted and a leading
	 * separator added, the saved import directory, or a fixed sample folder. The first two always
	 * end with a separator. For example, camera path "DCIM\100" becomes "/DCIM/100/" where the
	 * separator is "/".
	 */
	private String setupImportPath() {
		String prefix;
		if (mCameraImport) {
			prefix = File.separator + mCameraPath.replace('\\', File.separatorChar);
			if (!prefix.endsWith(File.separator)) {
				prefix += File.separator;
			}

			if (mCameraDB != null) {
				mCameraDB = File.separator + mCameraDB.replace('\\', File.separatorChar);
			}
		} else if (mSamples == VALUE_NO_SAMPLES) {
			prefix = getSavedDirectory(true).getPath();

			if (!prefix.endsWith(File.separator)) {
				prefix += File.separator;
			}
		} else {
			prefix = FTP_IMPORT_PATH[mSamples];
		}
		return prefix;
	}

	@Override
	protected DatasetDirectoryEntry getSavedDirectory(boolean importing) {
		int key = importing ? StringResources.key_ftp_import_directory : StringResources.key_ftp_export_directory;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mRunningContext);
		return new DatasetDirectoryEntry(prefs.getString(mRunningContext.getString(key), File.separator), false);
	}

	@Override
	protected void saveDirectory(boolean importing) {

		int key = importing ? StringResources.key_ftp_import_directory : StringResources.key_ftp_export_directory;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mRunningContext).edit();
		editor.putString(mRunningContext.getString(key), mCurrentDirectoryRoot.getPath());
		editor.commit();
	}

	@Override
	@SuppressLint("DefaultLocale")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		Bundle args = getArguments();
		// getView() is still null during onCreateView, so findViewById below can only resolve
		// through the content view the fragment has already inflated.
		if (args != null) {
			mSamples = args.getInt(EXTRA_IMPORT_SAMPLES_CATEGORY, VALUE_NO_SAMPLES);
			mURL = args.getString(EXTRA_CAMERA_URL);

			if (mURL != null) {
				mCameraImport = true;
				mCameraPath = args.getString(EXTRA_CAMERA_PATH);
				mCameraDB = args.getString(EXTRA_CAMERA_DB);
				mLastSyncTime = args.getLong("com.zentetor.meterlink.InstrumentMessageHandler.lastSyncTime", -1);
				mLastTakenImage = args.getString("com.zentetor.meterlink.InstrumentMessageHandler.lastCameraImage");
				// A stored sync time of 0 or more marks a camera sync; a missing value stays -1.
				mIsCameraSync = mLastSyncTime > -1;
				if (mIsCameraSync) {
					findViewById(IdResources.ManagerImportSynchronizationStatus).setVisibility(View.VISIBLE);
				}
			}

		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mRunningContext);

		if (mCameraImport) {
			mLoginName = CAMERA_FTP_USER_NAME;
			mLoginPassword = CAMERA_FTP_PASSWORD;
		} else if (mSamples == VALUE_NO_SAMPLES) {

			mURL = prefs.getString(getString(StringResources.key_ftp_url), null);

			if (mURL == null) {
				// Without a configured server the fragment closes itself and returns no view, so
				// startTask is never reached.
				Toast.makeText(mRunningContext, StringResources.CheckFTPImportSettings, Toast.LENGTH_LONG).show();
				finish();
				return null;
			}

			if (mURL.toLowerCase().startsWith("ftp://")) {
				mURL = mURL.substring(6);
			}

			mLoginName = prefs.getString(getString(StringResources.key_ftp_username), null);
			mLoginPassword = prefs.getString(getString(StringResources.key_ftp_password), null);

			if (mLoginName == null) {
				// A missing username or password becomes an empty string, so mImportIdentifier and
				// the login never see null.
				mLoginName = "";
			}

			if (mLoginPassword == null) {
				mLoginPassword = "";
			}

			mImportIdentifier = mURL + mLoginName;

		} else {
			mURL = FTP_URL;
			mLoginName = FTP_USER_NAME;
			mLoginPassword = FTP_PASSWORD;
		}

		// The task starts only after the address and credentials are set for every mode.
		startTask();

		return getContentView();
	}

	@Override
	protected boolean parentDirectory() {
		return mCurrentDirectoryRoot.enterParentDirectory();
	}

	@Override
	protected void changeDirectory(DatasetDirectoryEntry entry) {
		mCurrentDirectoryRoot.enterSubDirectory(entry);
	}

	/**
	 * Package-private accessors for the address and credentials chosen in onCreateView or
	 * ftpLogin.
	 */
	String getAddress() {
		return mURL;
	}

	String getLogin() {
		return mLoginName;
	}

	String getPassword() {
		return mLoginPassword;
	}

	@Override
	public void unlink(Context context) {

		// Removes all five FTP preference keys, so a later non-sample onCreateView finds no URL
		// and closes with the settings toast.
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
		edit.remove(context.getString(StringResources.key_ftp_import_directory));
		edit.remove(context.getString(StringResources.key_ftp_export_directory));
		edit.remove(context.getString(StringResources.key_ftp_url));
		edit.remove(context.getString(StringResources.key_ftp_username));
		edit.remove(context.getString(StringResources.key_ftp_password));
		edit.commit();
	}

	@Override
	public void abortTask() {
		Log.entry(TAG, "abortTask()");
		if (mProtocolControl != null) {
			try {
				mProtocolControl.disconnect();

				mProtocolControl = null;
			} catch (IOException e) {				
			}
		}
		mAborted = true;
	}
}
