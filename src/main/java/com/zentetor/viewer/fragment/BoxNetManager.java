/*
 * Connects the shared import/export screen to Box. It authenticates with a stored OAuth token or
 * through the library's OAuth activity, keeps the resulting client on the application object, and
 * then tells the base class, which holds the list, import and export callbacks that start the
 * matching Box tasks. The current folder is tracked twice, as a Box folder ID in mCurrentFolderId
 * and as mCurrentDirectoryRoot, and the navigation methods keep the two in step. Folder IDs and
 * path names are saved in default shared preferences, with separate keys for the import and the
 * export direction.
 */
package com.zentetor.viewer.fragment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxandroidlibv2.jsonparsing.AndroidBoxResourceHub;
import com.box.boxjavalibv2.authorization.OAuthRefreshListener;
import com.box.boxjavalibv2.dao.BoxFolder;
import com.box.boxjavalibv2.dao.IAuthData;
import com.box.boxjavalibv2.jsonparsing.BoxJSONParser;
import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.resources.AppResources.StringResources;
import com.zentetor.flirsdk.gui.FlirBuilder;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.IrViewerApplication;
import com.zentetor.viewer.fragment.task.BoxnetExportTask;
import com.zentetor.viewer.fragment.task.BoxnetImportTask;
import com.zentetor.viewer.fragment.task.BoxnetOpenFolderTask;
import com.zentetor.viewer.fragment.task.BoxnetPrepareImportTask;
import com.zentetor.viewer.interfaces.ImportExportMessageCode;
import com.zentetor.viewer.interfaces.ImportExportTaskCodes;
import com.zentetor.viewer.manager.data.DatasetDirectoryEntry;

import java.io.File;

/**
 * Class to manage BOX.NET import and export operations.
 * <p/>
 * This class is a wrapper for the BOX.NET JAVA API
 */
public class BoxNetManager extends SharingManager {

	private static final String TAG = BoxNetManager.class.getSimpleName();

	private static final String CLIENT_ID = "YOUR_BOX_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";

	/**
	 * Folder ID used as the start folder, as the default for saved directories, and as the point
	 * where parentDirectory stops going up.
	 */
	private static final String BOXNET_ROOT_FOLDER = "0";

	/**
	 * Lets onActivityResult recognise the result of the OAuth activity started by
	 * startAuthentication.
	 */
	private final static int REQUEST_CODE_AUTHENTICATE = 1001;

	/**
	 * Read by parentDirectory to ask the server for the parent, so getSavedDirectory,
	 * changeDirectory and parentDirectory each update it together with mCurrentDirectoryRoot.
	 */
	private String mCurrentFolderId;

	public BoxNetManager() {
		super();
		mCurrentFolderId = BOXNET_ROOT_FOLDER;

		// Field initializers have already run after super(), so the three anonymous callbacks
		// passed here are non-null.
		this.setResultInterfaces(mListInterface, mImportInterface, mExportInterface);
	}

	@Override
	protected void startAuthentication() {
		// With no usable stored token the OAuth activity is launched and the flow continues in
		// onActivityResult; otherwise the client is built at once without any UI.
		BoxAndroidOAuthData loadedAuthenticationData = loadSavedAuthenticationData();
		if (loadedAuthenticationData == null) {
			startActivityForResult(
					OAuthActivity.createOAuthActivityIntent(mRunningContext, CLIENT_ID, CLIENT_SECRET,
							false), REQUEST_CODE_AUTHENTICATE);
		} else {
			createBoxnetClient(loadedAuthenticationData);
		}

	}

	@Override
	protected void saveAuthenticationData(Object boxnetAuthenticationData) {
		// The cast sits outside the try, so a non-Box argument throws, while any failure while
		// serialising or storing is only logged and authentication continues without a persisted
		// token.
		BoxAndroidOAuthData authenticationData = (BoxAndroidOAuthData) boxnetAuthenticationData;
		try {
			String serializedAuthenticationData = new BoxJSONParser(new AndroidBoxResourceHub())
					.convertBoxObjectToJSONString(authenticationData);
			SharedPreferences defaultSharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(mRunningContext);
			defaultSharedPreferences
					.edit()
					.putString(
							mRunningContext
									.getString(StringResources.key_boxnet_authorization),
							serializedAuthenticationData).commit();
		} catch (Exception e) {
			if (Log.WARN) {
				Log.w(TAG,
						"Saving authorization key has failed : "
								+ e.getMessage());
			}
		}
	}

	@Override
	protected BoxAndroidOAuthData loadSavedAuthenticationData() {
		SharedPreferences defaultSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mRunningContext);
		// A missing key yields an empty string, which like a parse failure returns null and makes
		// startAuthentication open the OAuth activity again.
		String serializedAuthenticationData = defaultSharedPreferences
				.getString(
						mRunningContext
								.getString(StringResources.key_boxnet_authorization),
						"");
		if (serializedAuthenticationData != null
				&& serializedAuthenticationData.length() > 0) {
			try {
				return new BoxJSONParser(new AndroidBoxResourceHub()).parseIntoBoxObject(
						serializedAuthenticationData, BoxAndroidOAuthData.class);
			} catch (Exception e) {
				if (Log.WARN) {
					Log.w(TAG,
							"Restoring authorization key has failed", e);
				}
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	protected boolean isAuthenticated() {
		return this.getClientApp().isBoxnetAuthenticated();
	}

	/**
	 * Authenticates a new client with the token, saves the token so data from the OAuth activity
	 * persists, and registers a listener so refreshed tokens are saved too. The client is put on
	 * the application object before onClientAuthenticated, so code that calls getBoxnetClient
	 * afterwards finds it.
	 */
	private void createBoxnetClient(BoxAndroidOAuthData boxandroidclient_oauth) {
		BoxAndroidClient boxnetClient = new BoxAndroidClient(CLIENT_ID,
				CLIENT_SECRET, null, null, null);
		boxnetClient.authenticate(boxandroidclient_oauth);
		saveAuthenticationData(boxandroidclient_oauth);
		boxnetClient.addOAuthRefreshListener(new OAuthRefreshListener() {

			@Override
			public void onRefresh(IAuthData authData) {
				// Filtering by type keeps other IAuthData from reaching the cast in
				// saveAuthenticationData, where it would throw.
				if (authData instanceof BoxAndroidOAuthData) {
					saveAuthenticationData(authData);
				}
			}
		});
		this.getClientApp().setBoxnetClient(boxnetClient);

		this.onClientAuthenticated();
	}

	/**
	 * Export callback: copies the queued local file names into an array and uploads them to the
	 * Box folder whose ID is held by mCurrentDirectoryRoot.
	 */
	private final SharingManager.OnAuthenticationResultInterface mExportInterface = new SharingManager.OnAuthenticationResultInterface() {

		@Override
		public void onClientAuthenticated() {
			String[] filesToExport = new String[BoxNetManager.this.mExportFiles
					.size()];
			for (int i = 0; i < BoxNetManager.this.mExportFiles.size(); i++) {
				filesToExport[i] = BoxNetManager.this.mExportFiles.get(i);
			}
			new BoxnetExportTask(BoxNetManager.this,
					BoxNetManager.this.mCurrentDirectoryRoot.getID())
					.execute(filesToExport);
		}
	};

	/**
	 * Import callback: recomputes the filtered file list and its total size before starting, so
	 * those fields describe exactly the files handed to the task. If the operation was aborted
	 * first, TASK_FAILED is reported instead.
	 */
	private final SharingManager.OnAuthenticationResultInterface mImportInterface = new SharingManager.OnAuthenticationResultInterface() {

		@Override
		public void onClientAuthenticated() {
			if (!BoxNetManager.this.mAborted) {
				BoxNetManager.this.mPreparedImportFiles = BoxNetManager.this
						.getFilteredFiles();
				BoxNetManager.this.mPreparedImportTotalSize = BoxNetManager.this
						.getTotalImportFileSize();
				BoxAndroidFile[] boxNetFilesToImport = new BoxAndroidFile[BoxNetManager.this.mPreparedImportFiles
						.size()];
				for (int i = 0; i < BoxNetManager.this.mPreparedImportFiles
						.size(); i++) {
					// The import task takes the library's file objects, not the directory entries
					// that wrap them.
					boxNetFilesToImport[i] = BoxNetManager.this.mPreparedImportFiles
							.get(i).getBoxFile();
				}
				new BoxnetImportTask(BoxNetManager.this,
						BoxNetManager.this.mImportTarget)
						.execute(boxNetFilesToImport);
			} else {
				BoxNetManager.this
						.sendStatus(ImportExportMessageCode.TASK_FAILED);
			}
		}
	};

	/**
	 * Listing callback: PREPARE_IMPORT starts the task that prepares an import, and every other
	 * task code just opens the folder listing; both read mCurrentDirectoryRoot.
	 */
	private final SharingManager.OnAuthenticationResultInterface mListInterface = new SharingManager.OnAuthenticationResultInterface() {

		@Override
		public void onClientAuthenticated() {
			AsyncTask<Void, ?, ?> displayTask = null;
			if (BoxNetManager.this.mTask
					.equals(ImportExportTaskCodes.PREPARE_IMPORT)) {
				displayTask = new BoxnetPrepareImportTask(
						BoxNetManager.this,
						BoxNetManager.this.mCurrentDirectoryRoot);
			} else {
				displayTask = new BoxnetOpenFolderTask(
						BoxNetManager.this,
						BoxNetManager.this.mCurrentDirectoryRoot);
			}
			displayTask.execute();
		}
	};

	/**
	 * Handle result from OAuth activity for BOX.NET authentication
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_AUTHENTICATE) {
			// The error dialog appears only when the result carries data.
			if (resultCode == Activity.RESULT_CANCELED) {// Failed
				if (data != null) {
					new FlirBuilder(mRunningContext)
							.setTitle(StringResources.error).setMessage(
							data.getStringExtra("exception"))
							.setNegativeButton(StringResources.ok, null)
							.show();
				}
			} else {
				if (data != null) {
					// On success the token arrives as a parcelable extra; returning here skips
					// finish so the screen stays open once the client is built.
					BoxAndroidOAuthData boxnetAuthenticationData = (BoxAndroidOAuthData) data
							.getParcelableExtra("boxAndroidClient_oauth");
					createBoxnetClient(boxnetAuthenticationData);
					return;
				} else {
					new FlirBuilder(mRunningContext)
							.setTitle(StringResources.error).setMessage(
							StringResources.boxnet_warning_authorizationFailed)
							.setNegativeButton(StringResources.ok, null)
							.show();
				}
			}
			// Reached on every failure path, after any dialog has been shown, and closes the
			// manager.
			this.finish();
		}

	}

	@Override
	protected DatasetDirectoryEntry getSavedDirectory(boolean backToRemote) {
		SharedPreferences defaultSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mRunningContext);
		int key_dir = StringResources.key_boxnet_export_directory;
		int key_pathName = StringResources.key_boxnet_export_path_name;
		if (backToRemote) {
			key_dir = StringResources.key_boxnet_import_directory;
			key_pathName = StringResources.key_boxnet_import_path_name;
		}
		String savedDir = defaultSharedPreferences.getString(
				mRunningContext.getString(key_dir), BOXNET_ROOT_FOLDER);
		String savedPathName = defaultSharedPreferences.getString(
				mRunningContext.getString(key_pathName), File.separator);

		DatasetDirectoryEntry defaultDir = new DatasetDirectoryEntry(
				savedDir, savedPathName);

		mCurrentFolderId = savedDir;
		return defaultDir;

	}

	@Override
	protected void saveDirectory(boolean backToRemote) {
		int key_dir = StringResources.key_boxnet_export_directory;
		int key_pathName = StringResources.key_boxnet_export_path_name;
		if (backToRemote) {
			key_dir = StringResources.key_boxnet_import_directory;
			key_pathName = StringResources.key_boxnet_import_path_name;
		}
		PreferenceManager.getDefaultSharedPreferences(mRunningContext).edit()
				.putString(mRunningContext.getString(key_dir),
						mCurrentDirectoryRoot.getID()).putString(
				mRunningContext.getString(key_pathName),
				mCurrentDirectoryRoot.getPath()).commit();
	}

	@Override
	protected boolean parentDirectory() {
		boolean checkParentDirectory = false;
		if (mCurrentFolderId.equals(BOXNET_ROOT_FOLDER)) {
			checkParentDirectory = false;
		} else {
			try {
				// A folder with no parent is treated as a child of the root.
				String parentFolderId = BOXNET_ROOT_FOLDER;
				BoxAndroidClient boxnetClient = getBoxnetClient();
				if (boxnetClient != null) {
					BoxFolder parentFolder = boxnetClient.getFoldersManager().getFolder(
							mCurrentFolderId, (com.box.restclientv2.requestsbase.BoxDefaultRequestObject) null)
							.getParent();
					if (parentFolder != null) {
						parentFolderId = parentFolder.getId();
					}
					if (!mCurrentFolderId.equals(parentFolderId)) {
						// The path is stepped up on the old entry first, so the replacement entry
						// pairs the parent ID with that shortened path.
						this.mCurrentDirectoryRoot.enterParentDirectory();
						this.mCurrentDirectoryRoot = new DatasetDirectoryEntry(
								parentFolderId,
								this.mCurrentDirectoryRoot.getPath());
						mCurrentFolderId = parentFolderId;
						checkParentDirectory = true;

					}
				}
			} catch (com.box.restclientv2.exceptions.BoxSDKException e) {
				if (Log.WARN) {
					Log.w(TAG,
							"An error occurred when getting a parent folder ID : "
									+ e.getMessage());
				}
			} catch (IllegalStateException e) {
				if (Log.WARN) {
					Log.w(TAG,
							"An error occurred when getting a parent folder ID : "
									+ e.getMessage());
				}
			}
		}
		return checkParentDirectory;
	}

	@Override
	protected void changeDirectory(DatasetDirectoryEntry updatedDirectoryRoot) {
		mCurrentFolderId = updatedDirectoryRoot.getID();
		this.mCurrentDirectoryRoot = updatedDirectoryRoot;
	}

	public BoxAndroidClient getBoxnetClient() {
		// Null until createBoxnetClient has run, and again after unlink.
		return this.getClientApp().getBoxnetClient();
	}

	/**
	 * Unlinks the BoxNetAPI
	 */
	@Override
	public void unlink(Context context) {
		// Deleting the token makes the next startAuthentication open the OAuth activity, and
		// deleting both directory pairs sends later visits back to the root. The cached client is
		// cleared only when the context is an Activity belonging to IrViewerApplication.
		SharedPreferences defaultSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		defaultSharedPreferences
				.edit()
				.remove(context
						.getString(StringResources.key_boxnet_authorization))
				.remove(context
						.getString(StringResources.key_boxnet_export_directory))
				.remove(context
						.getString(StringResources.key_boxnet_export_path_name))
				.remove(context
						.getString(StringResources.key_boxnet_import_directory))
				.remove(context
						.getString(StringResources.key_boxnet_import_path_name))
				.commit();
		if (context instanceof Activity) {
			Application application = ((Activity) context).getApplication();
			if (application instanceof IrViewerApplication) {
				IrViewerApplication irViewerApplication = (IrViewerApplication) application;
				irViewerApplication.setBoxnetClient(null);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout's indeterminate import progress view is hidden whenever it exists, so only
		// the other progress display is left visible.
		View connectView = super.onCreateView(inflater, container,
				savedInstanceState);
		View progressBarImportIntermadiate = connectView
				.findViewById(IdResources.ManagerImportTransferProgressIntermedate);
		if (progressBarImportIntermadiate != null) {
			progressBarImportIntermadiate.setVisibility(View.GONE);
		}
		return connectView;
	}

}
