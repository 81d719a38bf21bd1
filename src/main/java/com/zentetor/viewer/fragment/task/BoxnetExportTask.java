/*
 * Uploads local files to one Box folder in the background and skips any file whose name already
 * exists there. doInBackground sums the file sizes and lists the target folder once. It then
 * uploads each remaining file, reports it through the manager, and publishes it so that
 * onProgressUpdate adds its size and count on the UI thread. onPostExecute turns the result and
 * the abort flag into TASK_SUCCEDED, TASK_FAILED or TASK_ABORTED, with a message built from the
 * write counts. Without a client from the manager, the task does nothing and reports nothing.
 */
package com.zentetor.viewer.fragment.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.dao.BoxAndroidCollection;
import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.zentetor.resources.AppResources.StringResources;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.fragment.BoxNetManager;
import com.zentetor.viewer.interfaces.ImportExportMessageCode;

import java.io.File;
import java.util.ArrayList;

/**
 * A task that uploads files to the box.net cloud.
 */
public class BoxnetExportTask extends AsyncTask<String, String, Boolean>
{
    private final static String TAG = BoxnetExportTask.class.getSimpleName();

    /** The BoxnetManager that is working in the foreground. */
    private final BoxNetManager mParent;

    /** This is used to display progress in UI. */
    private long mTotalSize = 0;
    /**
     * Bytes of uploaded files, added in onProgressUpdate on the UI thread and read by
     * doInBackground for status; volatile so the background thread sees the updates.
     */
    private volatile long mTotalWrite = 0;
    /**
     * Uploads confirmed through onProgressUpdate; compared with mWriteTotal to choose and fill the
     * cancel or failure message.
     */
    private int mWriteCount = 0;
    /**
     * Number of paths passed in, including files that are later skipped.
     */
    private int mWriteTotal = 0;

    /** This is the parent client. */
    private final BoxAndroidClient mClient;

    /**
     * Source of the string resources for messages; set only when a client exists.
     */
    private Activity mContext;

    /**
     * This is the folder where the files will be placed. No validation is done to this; the caller must specify the
     * correct folder ID.
     */
    private final String mFolderId;

    /**
     * A null client leaves mParent null, so doInBackground returns false and onPostExecute does
     * nothing.
     */
    public BoxnetExportTask(BoxNetManager parent, String folderId)
    {
        mClient = parent.getBoxnetClient();
        if (mClient == null)
        {
            mParent = null;
            mFolderId = null;
        }
        else
        {
            mParent = parent;
            mContext = parent.getActivity();
            mFolderId = folderId;
        }
    }

    @Override protected Boolean doInBackground(String... filePath)
    {
        if (mParent == null)
        {
            return false;
        }
        
        // determines the total size to be uploaded, and the total number of images :
        for (String path : filePath)
        {
            // The progress total covers the sizes of all given paths, skipped ones included.
            mTotalSize += new File(path).length();
        }
        mWriteTotal = filePath.length;

        try
        {
            // The folder is listed once before any upload, and files uploaded during this run are
            // not added to folderContent.
            ArrayList<BoxTypedObject> folderContent = ((BoxAndroidCollection) mClient.getFoldersManager().getFolderItems(
                    mFolderId, null)).getEntries();

            // loops to upload files.
            int skippedFiles = 0;
            for (String currentFilePath : filePath)
            {
                // defines the file to upload
                File currentFile = new File(currentFilePath);
                // verifies if a file with the same name if already present
                // on BoxNet :
                boolean foundFile = false;
                // Only files, not folders, with an exactly equal name count as duplicates; the
                // comparison is case-sensitive.
                for (BoxTypedObject currentFileObject : folderContent)
                {
                    if ((currentFileObject instanceof BoxAndroidFile) && 
                            ((BoxAndroidFile) currentFileObject).getName().equals(currentFile.getName()))
                    {
                        foundFile = true;
                        break;
                    }
                }
                if (foundFile)
                {
                    skippedFiles++;
                    continue;
                }
                mParent.sendStatus(ImportExportMessageCode.IMAGE_LOADED, currentFile.getAbsolutePath());
                // Progress is reported before the upload and uses the bytes of files already
                // confirmed.
                mParent.updateStatus(currentFilePath, mTotalWrite / 1024, mTotalSize / 1024);

                if(Log.INFO) Log.i(TAG, "Uploading : " + currentFilePath);
                com.box.restclientv2.requestsbase.BoxFileUploadRequestObject uploadRequest = 
                    com.box.restclientv2.requestsbase.BoxFileUploadRequestObject.uploadFileRequestObject(mFolderId, currentFile.getName(), currentFile);
                mClient.getFilesManager().uploadFile(uploadRequest);
                // Publishing lets onProgressUpdate count the file on the UI thread.
                publishProgress(currentFilePath);

                // The abort check comes after each upload, so the current upload always finishes
                // first.
                if (mParent.isAborted()) return false;
            }
            // Any skipped duplicate makes the whole export report failure, even though the other
            // files were uploaded.
            if (skippedFiles > 0)
            {
                return false;
            }
            
        }
        catch (com.box.restclientv2.exceptions.BoxSDKException e)
        {
            if(Log.WARN) Log.w(TAG, "An error occurred when uploading a file:", e);
            return false;
        }
        catch (InterruptedException e)
        {
            if(Log.WARN) Log.w(TAG, "THe thread has been interrupted.");
            return false;
        }

        return true;
    }

    /**
     * succeeded holds the result of doInBackground: true means every file was uploaded with none
     * skipped.
     */
    @Override
    protected void onPostExecute(Boolean succeeded)
    {
        // Failure is the default; only a true result without an abort changes it to success.
        ImportExportMessageCode eventCode = ImportExportMessageCode.TASK_FAILED;
        String errorMsg="";
        if (mParent != null)
        {
            if (mParent.isAborted())
            {
                eventCode = ImportExportMessageCode.TASK_ABORTED;
                // A count message is built only for partial progress, e.g. 2 of 5; with 0 files or
                // all files written it stays empty.
                if (mWriteCount>0 && mWriteCount < mWriteTotal)
                {
                    errorMsg = String.format(mContext.getString(StringResources.BoxNet_ExportCancelled), 
                              mWriteCount, mWriteTotal);

                }
            }
            else
            {
                
                if(Log.INFO) Log.i(TAG, "ExampleCorp: box.net export finished. succeeded: " + succeeded);
                
                // The generic details resource is used unless some but not all files were written,
                // e.g. 3 of 4, in which case the count resource is used.
                if (!succeeded)
                {
                    String errorDetails = 
                        mContext.getString(StringResources.BoxNet_ExportFailed_DetailsNothing);
                    if (mWriteCount>0 && mWriteCount < mWriteTotal)
                    {
                        errorDetails = String.format(mContext.getString(StringResources.BoxNet_ExportFailed_DetailsNumberFiles), 
                                mWriteCount, mWriteTotal);
                    }
                    errorMsg = String.format(
                        mContext.getString(StringResources.BoxNet_ExportFailed), errorDetails);
                }
                else
                {
                    eventCode = ImportExportMessageCode.TASK_SUCCEDED;
                }
            }
            // notifies the UI component
            mParent.sendStatus(eventCode, errorMsg);
        }
    }
    
    @Override
    protected void onProgressUpdate(String... filePath)
    {
        // Each call handles only the first published path, so one file is counted per upload.
        String completedFile = filePath[0];
        mTotalWrite += new File(completedFile).length();
        mWriteCount ++;
        if(Log.VERBOSE) Log.v(TAG, "File " + completedFile + " successfully uploaded.");
    };

}
