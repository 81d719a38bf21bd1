/*
 * Base for import/export fragments that need a sharing service to authenticate the client before
 * working. Subclasses supply the authentication check and flow, and register callbacks for
 * listing, import and export through setResultInterfaces. Each operation runs its callback at once
 * when authenticated; otherwise it stores the callback as pending and starts authentication.
 * onClientAuthenticated then fires the pending callback once. Creating the view starts an
 * AUTHENTICATE task.
 */
package com.zentetor.viewer.fragment;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetor.viewer.IrViewerApplication;
import com.zentetor.viewer.interfaces.ImportExportMessageCode;
import com.zentetor.viewer.interfaces.ImportExportTaskCodes;
import com.zentetor.viewer.manager.data.DatasetDirectoryEntry;

import java.util.Vector;

public abstract class SharingManager extends ImporterExporter {
	
	protected interface OnAuthenticationResultInterface {
		public void onClientAuthenticated();
	}

	private OnAuthenticationResultInterface mListInterface;
	private OnAuthenticationResultInterface mImportInterface;
	private OnAuthenticationResultInterface mExportInterface;
	/**
	 * Holds at most one pending callback; it is set before startAuthentication and cleared after
	 * it fires, so a later authentication does not repeat it.
	 */
	private OnAuthenticationResultInterface mResultInterface = null;
	private IrViewerApplication mClientApp;
	
	protected void setResultInterfaces(
			OnAuthenticationResultInterface list,
			OnAuthenticationResultInterface importer,
			OnAuthenticationResultInterface exporter) {
		mListInterface = list;
		mImportInterface = importer;
		mExportInterface = exporter;
	}
	
	@Override
	public void abortTask() {
		mAborted = true;		
	} 
	
	@Override
	public void authenticate(Context context) {
		// A null context keeps the previous mRunningContext.
		if(context != null) {
			mRunningContext = context;
		}
		mTask = ImportExportTaskCodes.AUTHENTICATE;
		startTask();
		
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Application clientApp = activity.getApplication();
		// mClientApp stays null when the application is not an IrViewerApplication.
		if(clientApp instanceof IrViewerApplication) {
			mClientApp = (IrViewerApplication)clientApp;
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The task code is set before super.onCreateView and startTask run.
		mTask = ImportExportTaskCodes.AUTHENTICATE;
		super.onCreateView(inflater, container, savedInstanceState);
		startTask();
		return getContentView();
	}

	protected abstract boolean isAuthenticated();

	/**
	 * Initiate the authentication dance.
	 * 
	 * After the client is authenticated, onClientAuthenticated() 
	 * should be called.
	 */
	protected abstract void startAuthentication();
	
	protected abstract Object loadSavedAuthenticationData();

	protected abstract void saveAuthenticationData(Object authenticationInfo);
	
	/**
	 * Does nothing when no callback is pending.
	 */
	protected void onClientAuthenticated() {
		if(mResultInterface != null) {
			mResultInterface.onClientAuthenticated();
			mResultInterface = null;
		}
	}

	@Override
	protected void doAuthenticate() {
		// Leaves nothing pending, so finishing this authentication alone runs no operation
		// callback.
		if (!isAuthenticated()) {
			startAuthentication();
		} else {
			onClientAuthenticated();
		}
		
	}

	protected IrViewerApplication getClientApp() {
		return mClientApp;
	}

	@Override
	protected void doSelectDirectory() {
		if (isAuthenticated()) {
			mListInterface.onClientAuthenticated();
		} else {
			mResultInterface = mListInterface;
			startAuthentication();
		}
	}

	public void setDirectoryListing(DatasetDirectoryEntry newDir,
			Vector<DatasetDirectoryEntry> files) {
		setDirectoryListing(mCurrentDirectoryRoot, newDir, files);
	}

	@Override
	protected void doUnlink() {
		// DO Nothing
	}

	/**
	 * Only files in the current directory are gathered, not subfolders: two files of 10 and 20
	 * plus a folder give 2 entries and a total of 30.
	 */
	public void prepareImport() {
		mPreparedImportFiles = new Vector<DatasetDirectoryEntry>();
		mPreparedImportTotalSize = 0;
		for(DatasetDirectoryEntry entry : mCurrentDirectoryEntries) {
			if(entry.isFile()) {
				mPreparedImportFiles.add(entry);
				mPreparedImportTotalSize+= entry.getSize();
			}
		}
	}

	@Override
	protected void doPrepareImport() {
		// Preparing an import only lists the current directory, through the listing callback.
		doSelectDirectory();
	}
	
	@Override
	protected void doImport(boolean prepareImportFailed) {
		if (isAuthenticated()) {
			// A failed preparation or an abort reports TASK_FAILED in both branches, without
			// starting authentication.
			if (prepareImportFailed || mAborted) {
				sendStatus(ImportExportMessageCode.TASK_FAILED);
			} else {
				mImportInterface.onClientAuthenticated();
			}
		} else {
			if (prepareImportFailed || mAborted) {
				sendStatus(ImportExportMessageCode.TASK_FAILED);
			} else {
				mResultInterface = mImportInterface;
				startAuthentication();
			}
		}
	}

	@Override
	protected void failImport() {
		// Also the target when the UI handler catches an exception, so a handler error ends the
		// fragment.
		finish();
	}

	@Override
	protected void doExport() {
		if (isAuthenticated()) {
			mExportInterface.onClientAuthenticated();
		} else {
			mResultInterface = mExportInterface;
			startAuthentication();
		}
	}
}
