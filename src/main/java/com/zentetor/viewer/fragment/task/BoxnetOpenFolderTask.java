/*
 * Lists one Box folder in the background and hands the result to the manager. doInBackground
 * requests the items with extra fields, builds entries with every subfolder ahead of every file
 * and drops other item types, and makes an entry for the opened folder itself. onPostExecute
 * passes these to setDirectoryListing, or, when the result is null, aborts the manager's task and
 * reports TASK_FAILED with a listing error. Without a client, the task does nothing.
 */
package com.zentetor.viewer.fragment.task;

import android.os.AsyncTask;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.dao.BoxAndroidCollection;
import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.zentetor.resources.AppResources.StringResources;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.fragment.BoxNetManager;
import com.zentetor.viewer.interfaces.ImportExportMessageCode;
import com.zentetor.viewer.manager.data.DatasetDirectoryEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * A task that retrieves the contents of a specific Box.Net cloud directory.
 */
public class BoxnetOpenFolderTask extends AsyncTask<Void, Void, BoxAndroidCollection>
{
    private final static String TAG = BoxnetOpenFolderTask.class.getSimpleName();

    // Inner constants
    private final static int DEFAULT_RESULT_LIMIT = 100;
    /**
     * With a limit of 100 starting at offset 0, only the first 100 items of a folder are listed.
     */
    private final static int DEFAULT_RESULT_OFFSET = 0;
    // End Constants

    /** The BoxnetManager that is working in the foreground. */
    private final BoxNetManager mParent;

    /** This is the parent client. */
    private final BoxAndroidClient mClient;

    /** Reference to the requested folder ID */
    private final String mFolderId;

    /** The absolute path of the currently open Box.Net folder. */
    private final String mFolderPath;

    // Results
    private DatasetDirectoryEntry mParentDir;
    private Vector<DatasetDirectoryEntry> mDirContent;

    /**
     * Instantiates a new task that lists the content of a Box.Net folder.
     * 
     * @param parent - the parent UI component.
     * @param folderEntry - the entry of the folder to open in the Box.Net cloud.
     */
    public BoxnetOpenFolderTask(BoxNetManager parent, DatasetDirectoryEntry folderEntry)
    {
        // A null client leaves mParent and the folder fields null, so both doInBackground and
        // onPostExecute skip all work.
        mClient = parent.getBoxnetClient();
        String folderPath = null;
        if (mClient == null)
        {
            mParent = null;
            mFolderId = null;
            folderPath = null;
        }
        else
        {
            mParent = parent;
            mFolderId = folderEntry.getID();
            // The folder's own path joins its parent path and its name, e.g. "/Photos" and "Site"
            // give "/Photos/Site".
            folderPath = folderEntry.getPath() + File.separator +
                folderEntry.getName();
        }
        mFolderPath = folderPath;
    }

    @Override
    protected BoxAndroidCollection doInBackground(Void... param)
    {
        // without a client there is no parent, exits.
        BoxAndroidCollection folder = null;

        try
        {
            if (mParent != null)
            {
                com.box.boxjavalibv2.requests.requestobjects.BoxPagingRequestObject queryParams =
                    com.box.boxjavalibv2.requests.requestobjects.BoxPagingRequestObject.pagingRequestObject(DEFAULT_RESULT_LIMIT, DEFAULT_RESULT_OFFSET);
                    queryParams.getRequestExtras().addField("modified_at").addField("size").addField("name").addField("path_collection")
                           .addField("id");
                
                // An SDK error or an IllegalStateException leaves folder null, which onPostExecute
                // treats as failure.
                folder = (BoxAndroidCollection)mClient.getFoldersManager().getFolderItems(mFolderId, queryParams);
                ArrayList<BoxTypedObject> children = folder.getEntries();

                // Entry for the opened folder itself, built from its id and its full path.
                mParentDir = new DatasetDirectoryEntry(mFolderId,
                        mFolderPath);

                mDirContent = new Vector<DatasetDirectoryEntry>();

                // Two passes keep every folder ahead of every file in the listing; items of any
                // other type are dropped.
                for (BoxTypedObject object : children)
                {
                    if (object instanceof BoxAndroidFolder)
                    {
                        mDirContent.add(new DatasetDirectoryEntry((BoxAndroidFolder) object));
                    }
                }
                for (BoxTypedObject object : children)
                {
                    if (object instanceof BoxAndroidFile)
                    {
                        mDirContent.add(new DatasetDirectoryEntry((BoxAndroidFile) object));
                    }
                }
            }
        }
        catch (com.box.restclientv2.exceptions.BoxSDKException e)
        {
            if (Log.WARN)
                Log.w(TAG, "An error occurred when getting the folder's children : " + e.getMessage());
        }
        catch (IllegalStateException e)
        {
            if (Log.WARN) Log.w(TAG, "An error occurred when getting the folder's children", e);
        }
        // Null when there is no client or the request failed.
        return folder;
    }

    /**
     * Gives subclasses the manager, which is null when no client was available.
     */
    protected BoxNetManager getBoxnetManager()
    {
        return mParent;
    }

    @Override
    protected void onPostExecute(BoxAndroidCollection result)
    {
        if (mParent != null)
        {
            if (result != null)
            {
                mParent.setDirectoryListing(mParentDir, mDirContent);
            }
            else
            {
                // The manager's task is aborted before TASK_FAILED is reported.
                mParent.abortTask();
                mParent.sendStatus(ImportExportMessageCode.TASK_FAILED, 
                    String.format(mParent.getString(StringResources.BoxNet_ImportFailed),
                        mParent.getString(StringResources.boxnet_warning_cannotListFiles)));
            }
        }
    }
}
