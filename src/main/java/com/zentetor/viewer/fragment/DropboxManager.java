/*
 * Connects the shared import/export screen to Dropbox through an AndroidAuthSession kept on the
 * application object. startAuthentication either reuses a stored OAuth2 token or starts the
 * Dropbox sign-in flow, which leaves this screen; completeAuthentication finishes that flow from
 * onResume or doExport, and the mAuthStarted flag, which survives recreation through the saved
 * state, makes sure it runs only once per flow. After authentication the base class holds the
 * list, import and export callbacks that start Dropbox tasks, and import and export tasks are kept
 * so abortTask can stop them. Folders are tracked and saved by path only.
 */
package com.zentetor.viewer.fragment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.zentetor.resources.AppResources.StringResources;
import com.zentetor.flirsdk.gui.FlirBuilder;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.IrViewerApplication;
import com.zentetor.viewer.fragment.task.DropboxExportTask;
import com.zentetor.viewer.fragment.task.DropboxImportTask;
import com.zentetor.viewer.fragment.task.DropboxOpenFolderTask;
import com.zentetor.viewer.fragment.task.DropboxPrepareImportTask;
import com.zentetor.viewer.interfaces.AbortableRequestHandler;
import com.zentetor.viewer.interfaces.ImportExportMessageCode;
import com.zentetor.viewer.interfaces.ImportExportTaskCodes;
import com.zentetor.viewer.manager.data.DatasetDirectoryEntry;

import java.io.File;

/**
 * Class to manage Dropbox import and export operations.
 * 
 * This class is a wrapper for the Dropbox JAVA API
 */
public class DropboxManager extends SharingManager {

	private static final String TAG = DropboxManager.class.getSimpleName();

	private static final String CLIENT_KEY = "YOUR_DROPBOX_APP_KEY";
	private static final String CLIENT_SECRET = "YOUR_DROPBOX_APP_SECRET";
	/**
	 * Bundle key under which mAuthStarted is kept across fragment recreation.
	 */
	private static final String KEY_AUTHENTICATION_STATE = "com.zentetor.viewer.authState";

	/**
	 * True only between starting the sign-in flow and the next completeAuthentication, so that
	 * method does nothing when no flow is pending.
	 */
	private boolean mAuthStarted = false;
	/**
	 * Most recently started import or export task, kept so abortTask can call onAbort on it.
	 */
	private AbortableRequestHandler mAbortableRequest;

	/**
	 * Creates a new DropBoxManager
	 */
	public DropboxManager() {
		super();
		// Field initializers have already run after super(), so the callbacks passed here are
		// non-null.
		this.setResultInterfaces(mListInterface, mImportInterface,
				mExportInterface);
	}

	@Override
	protected void startAuthentication() {

		AppKeyPair appKeys = new AppKeyPair(CLIENT_KEY, CLIENT_SECRET);

		AndroidAuthSession session = new AndroidAuthSession(
				appKeys);

		// The session is registered before either branch so completeAuthentication and getClient
		// can reach it.
		getClientApp().setDropboxClient(session);

		String savedAuthenticationData = loadSavedAuthenticationData();
		if (!savedAuthenticationData.equals("")) {
			// If authentication data was saved before, we can avoid
			// launching a new authentication.
			session.setOAuth2AccessToken(savedAuthenticationData);
			onClientAuthenticated();
		} else {
			session.startOAuth2Authentication(mRunningContext);
			// Tells the completeAuthentication call that runs when this screen resumes to finish
			// the flow.
			mAuthStarted = true;
		}
	}

	@Override
	protected void saveAuthenticationData(Object dropboxAuthenticationToken) {
		// Store the access token, if there is one.
		String oauth2AccessToken = ((AndroidAuthSession) dropboxAuthenticationToken)
				.getOAuth2AccessToken();
		// A session without a token leaves the previously stored value untouched.
		if (oauth2AccessToken != null) {
			SharedPreferences defaultSharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(mRunningContext);
			defaultSharedPreferences
					.edit()
					.putString(
							mRunningContext
									.getString(StringResources.key_dropbox_authorization),
							oauth2AccessToken).commit();
		}
	}

	@Override
	protected String loadSavedAuthenticationData() {
		SharedPreferences defaultSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mRunningContext);
		String savedAuthenticationData = defaultSharedPreferences
				.getString(
						mRunningContext
								.getString(StringResources.key_dropbox_authorization),
						"");
		// An empty string means nothing is stored, which startAuthentication takes as a reason to
		// sign in again.
		return savedAuthenticationData;

	}

	@Override
	protected boolean isAuthenticated() {
		return this.getClientApp().isDropboxAuthenticated();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, but only has an effect when a sign-in flow was started.
		completeAuthentication();
	}

	@Override
	protected void doExport() {
		// Finishes any pending sign-in first, so a token obtained in the flow is saved and the
		// client is marked authenticated before the export runs.
		completeAuthentication();
		super.doExport();
	}

	private void completeAuthentication() {
		// On success it finishes the session, saves the token and notifies the base class. An
		// unsuccessful but unlinked session shows the failure dialog, while one that is already
		// linked is left alone. For example, a user who cancels the sign-in returns unlinked and
		// sees the dialog.
		DropboxAPI<AndroidAuthSession> dropboxApi = getClientApp().getDropboxClient();
		if (dropboxApi != null && mAuthStarted) {
			AndroidAuthSession session = dropboxApi.getSession();
			if (!session.authenticationSuccessful()) {
				if (!session.isLinked()) {
					failAuthentication();
				}
			} else {
				try {
					// Finish the authentication started in startAuthentication().
					session.finishAuthentication();
					saveAuthenticationData(session);
					onClientAuthenticated();
				} catch (IllegalStateException e) {
					Log.w(TAG, "Error authenticating with Dropbox : ", e);
					failAuthentication();
				}
			}
		}
		// Cleared on every path, so the second of two back-to-back calls, from doExport and
		// onResume, does nothing.
		mAuthStarted = false;
	}

	private void failAuthentication() {
		new FlirBuilder(mRunningContext)
				.setTitle(StringResources.error)
				.setMessage(
						StringResources.dropbox_warning_authorizationFailed)
				.setNegativeButton(StringResources.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Pressing OK dismisses the dialog and closes the manager.
						dialog.dismiss();
						DropboxManager.this.finish();
					}
				}).show();
	}

	private final SharingManager.OnAuthenticationResultInterface mExportInterface = new SharingManager.OnAuthenticationResultInterface() {

		@Override
		public void onClientAuthenticated() {
			// With no export list nothing is started; otherwise the files are uploaded to the path
			// of mCurrentDirectoryRoot.
			if (DropboxManager.this.mExportFiles != null) {
				String[] filesToExport = new String[DropboxManager.this.mExportFiles
						.size()];
				for (int i = 0; i < DropboxManager.this.mExportFiles.size(); i++) {
					filesToExport[i] = DropboxManager.this.mExportFiles.get(i);
				}
				DropboxExportTask exportTask = new DropboxExportTask(
						DropboxManager.this,
						DropboxManager.this.mCurrentDirectoryRoot.getPath());
				mAbortableRequest = exportTask;
				exportTask.execute(filesToExport);
			}
		}
	};


	@Override
	public void onSaveInstanceState(Bundle outState) {
		// If the fragment is recreated while the user is in the sign-in flow, the saved flag lets
		// the resume that follows still finish it.
		outState.putBoolean(KEY_AUTHENTICATION_STATE, mAuthStarted);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Restored before super.onCreate runs, so the flag is already set when any code
			// reached from there reads it.
			mAuthStarted = savedInstanceState.getBoolean(
					KEY_AUTHENTICATION_STATE, false);
		}
		super.onCreate(savedInstanceState);
	}

	private final SharingManager.OnAuthenticationResultInterface mImportInterface = new SharingManager.OnAuthenticationResultInterface() {

		@Override
		public void onClientAuthenticated() {
			// Recomputes the filtered selection and its total size before starting, or reports
			// TASK_FAILED if the operation was aborted first.
			if (!DropboxManager.this.mAborted) {
				DropboxManager.this.mPreparedImportFiles = DropboxManager.this
						.getFilteredFiles();
				DropboxManager.this.mPreparedImportTotalSize = DropboxManager.this
						.getTotalImportFileSize();
				String[] dropboxFilePaths = new String[DropboxManager.this.mPreparedImportFiles
						.size()];
				for (int i = 0; i < DropboxManager.this.mPreparedImportFiles.size(); i++) {
					dropboxFilePaths[i] = DropboxManager.this.mPreparedImportFiles
							.get(i).getPath();
				}
				DropboxImportTask task = new DropboxImportTask(
						DropboxManager.this, DropboxManager.this.mImportTarget);
				mAbortableRequest = task;
				// The import task receives the prepared directory entries themselves.
				task.execute(DropboxManager.this.mPreparedImportFiles
						.toArray(new DatasetDirectoryEntry[DropboxManager.this.mPreparedImportFiles
								.size()]));
			} else {
				DropboxManager.this
						.sendStatus(ImportExportMessageCode.TASK_FAILED);
			}
		}
	};

	private final SharingManager.OnAuthenticationResultInterface mListInterface = new SharingManager.OnAuthenticationResultInterface() {

		@Override
		public void onClientAuthenticated() {
			AsyncTask<Void, ?, ?> displayTask = null;
			// PREPARE_IMPORT starts the import preparation task, and every other task code opens
			// the folder listing for mCurrentDirectoryRoot.
			if (DropboxManager.this.mTask
					.equals(ImportExportTaskCodes.PREPARE_IMPORT)) {
				displayTask = new DropboxPrepareImportTask(
						DropboxManager.this,
						DropboxManager.this.mCurrentDirectoryRoot);
			} else {
				displayTask = new DropboxOpenFolderTask(
						DropboxManager.this,
						DropboxManager.this.mCurrentDirectoryRoot);
			}
			displayTask.execute();
		}
	};

	@Override
	protected DatasetDirectoryEntry getSavedDirectory(boolean backToRemote) {
		SharedPreferences defaultSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mRunningContext);
		int key_dir = StringResources.key_dropbox_export_directory;
		// backToRemote selects the import key, otherwise the export key is used; with nothing
		// stored the path defaults to File.separator, the root.
		if (backToRemote) {
			key_dir = StringResources.key_dropbox_import_directory;
		}
		String savedDir = defaultSharedPreferences.getString(
				mRunningContext.getString(key_dir), File.separator);

		DatasetDirectoryEntry defaultDir = new DatasetDirectoryEntry(savedDir, false);

		return defaultDir;

	}

	@Override
	protected void saveDirectory(boolean backToRemote) {
		int key_dir = StringResources.key_dropbox_export_directory;
		if (backToRemote) {
			key_dir = StringResources.key_dropbox_import_directory;
		}
		// Stores only the path, which is all getSavedDirectory reads back.
		PreferenceManager.getDefaultSharedPreferences(mRunningContext).edit()
				.putString(mRunningContext.getString(key_dir),
						mCurrentDirectoryRoot.getPath()).commit();

	}

	@Override
	protected boolean parentDirectory() {
		// No server call is needed because the entry works out its parent path itself, and true is
		// returned in every case.
		this.mCurrentDirectoryRoot.enterParentDirectory();
		return true;
	}

	@Override
	protected void changeDirectory(DatasetDirectoryEntry updatedDirectoryRoot) {
		this.mCurrentDirectoryRoot = updatedDirectoryRoot;
	}

	/**
	 * Abort dropbox import or export
	 */
	@Override
	public void abortTask() {
		// After the base abort, the stored task is told to abort as well; until an import or
		// export has started, only the base abort runs.
		super.abortTask();
		if (mAbortableRequest != null) {
			mAbortableRequest.onAbort();
		}

	}	

	public DropboxAPI<AndroidAuthSession> getClient() {
		// Null before startAuthentication and after unlink.
		return getClientApp().getDropboxClient();
	}
	
	/**
	 * Unlinks the DropboxAPI
	 */
	@Override
	public void unlink(Context context) {
		// Removes the token and both saved directories, then unlinks any live session before
		// clearing the client, but only when the context is an Activity belonging to
		// IrViewerApplication.
		SharedPreferences defaultSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		defaultSharedPreferences
				.edit()
				.remove(context
						.getString(StringResources.key_dropbox_authorization))
				.remove(context
						.getString(StringResources.key_dropbox_export_directory))
				.remove(context
						.getString(StringResources.key_dropbox_import_directory))
				.commit();

		if (context instanceof Activity) {
			Application application = ((Activity) context).getApplication();
			if (application instanceof IrViewerApplication) {
				IrViewerApplication irViewerApplication = (IrViewerApplication) application;
				DropboxAPI<AndroidAuthSession> client = irViewerApplication
						.getDropboxClient();
				if (client != null) {
					AndroidAuthSession session = client
							.getSession();
					if (session != null) {
						session.unlink();
					}
				}
				irViewerApplication.setDropboxClient(null);
			}
		}

	}
}
