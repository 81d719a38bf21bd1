/*
 * Fetches the listing of one Dropbox folder on a worker thread and hands it to the DropboxManager,
 * with subfolders placed before files. A null folder leaves mParent null, so doInBackground
 * returns false without making a request and onPostExecute does nothing. When the request fails,
 * the manager's task is aborted and a failure status is sent.
 */
package com.zentetor.viewer.fragment.task;

import android.os.AsyncTask;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.fragment.DropboxManager;
import com.zentetor.viewer.interfaces.ImportExportMessageCode;
import com.zentetor.viewer.manager.data.DatasetDirectoryEntry;

import java.io.File;
import java.util.Vector;

/**
 * Task class for fetching the directory listing from the Dropbox Webservice.
 */
public class DropboxOpenFolderTask extends AsyncTask<Void, Long, Boolean> {
    private static final String TAG = "DropboxOpenFolderTask";
    /**
     * Used as the metadata call's file limit, taken from the client library's default.
     */
    private static final int DEFAULT_RESULT_LIMIT = DropboxAPI.METADATA_DEFAULT_LIMIT;
    
    /** Web service client */
    private final DropboxAPI<AndroidAuthSession> mDropboxClient;
    /** Path to folder which is to be opened */
    private final String mFolderPath;
    /** Parent manager */
    private DropboxManager mParent;
    
    /** Parent directory */
    private DatasetDirectoryEntry mParentDir;
    /** Fetched directory content, directories first */
    private Vector<DatasetDirectoryEntry> mDirContent;
    
    /**
     * Task initialization
     * 
     * @param parent
     *            Parent manager which uses this task
     * @param folder
     *            Folder to be opened
     */
    public DropboxOpenFolderTask(DropboxManager parent, DatasetDirectoryEntry folder) {
    	DropboxAPI<AndroidAuthSession> client = null;
        if (folder != null) {
            mParent = parent;

            mFolderPath = folder.getPath() + File.separator;

            client = parent.getClient();
        } else {
            mParent = null;
            mFolderPath = null;
        }

        // The client is assigned once here because the field is final, and it stays null when no
        // folder was given.
        mDropboxClient = client;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
    	boolean success = false;
        try {
        	if (mParent != null) {
        		// The true argument asks for the folder's children, which are read from
        		// contentList.contents below.
        		DropboxAPI.Entry contentList = mDropboxClient.metadata(mFolderPath,
        				DEFAULT_RESULT_LIMIT, null, true, null);

        		mParentDir = new DatasetDirectoryEntry(contentList);
        		mDirContent = new Vector<DatasetDirectoryEntry>();

        		// Two passes put every directory ahead of every file while keeping the service's
        		// order within each group; for example file a, dir b, file c, dir d becomes b, d,
        		// a, c.
        		for (DropboxAPI.Entry child : contentList.contents) {
        			if (child.isDir) {
        				mDirContent.add(new DatasetDirectoryEntry(child));
        			}
        		}
        		for (DropboxAPI.Entry child : contentList.contents) {
        			if (!child.isDir) {
        				mDirContent.add(new DatasetDirectoryEntry(child));
        			}
        		}

        		success = true;
        	}
        } catch (DropboxException dropboxError) {
            if (Log.WARN) {
                Log.w(TAG, "An error occurred when getting the folder's children : ", dropboxError);
            }
        }
        
        return success;
    }

    /**
     * Gives subclasses the manager, which is null when no folder was given, so callers must check
     * it before use.
     */
    protected DropboxManager getDropboxManager() {
    	return mParent;
    }
    
    @Override
    protected void onPostExecute(Boolean success) {
        if (mParent != null) {
            if (success) {
                mParent.setDirectoryListing(mParentDir, mDirContent);
            } else {
                // Any failed request is reported as an authorization failure, and that status is
                // sent only while the manager is still attached to an activity.
                mParent.abortTask();

                if (mParent.getActivity() != null) {
                    mParent.sendStatus(ImportExportMessageCode.TASK_FAILED,
                            mParent.getString(AppResources.StringResources.dropbox_warning_authorizationFailed));
                }
            }
        }
    }
}
