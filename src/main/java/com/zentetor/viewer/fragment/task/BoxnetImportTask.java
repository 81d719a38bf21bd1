package com.zentetor.viewer.fragment.task;

import android.app.Activity;
import android.os.AsyncTask;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.zentetor.resources.AppResources.StringResources;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.fragment.BoxNetManager;
import com.zentetor.viewer.interfaces.ImportExportMessageCode;

import java.io.File;
import java.io.IOException;

/**
 * A task that downloads files from the Box.Net cloud.
 */
public class BoxnetImportTask extends AsyncTask<BoxAndroidFile, File, Boolean>
{
    private final static String TAG = BoxnetImportTask.class.getSimpleName();

    /** The BoxnetManager that is working in the foreground. */
    private final BoxNetManager mParent;

    /** This is used to display progress in UI. */
    private long mTotalSize = 0;
    private long mTotalRead = 0;
    private int mReadCount = 0;
    private int mReadTotal = 0;

    /** This is the parent client. */
    private final BoxAndroidClient mClient;

    /**
     * This is the folder path where the files will be placed. No validation is done to this; the caller must specify
     * the correct folder.
     */
    private final String mFolderPath;

    private Activity mContext;

    /**
     * Without a client mParent stays null, so doInBackground returns false and onPostExecute sends
     * nothing.
     */
    public BoxnetImportTask(BoxNetManager parent, String folderPath)
    {
        mClient = parent.getBoxnetClient();
        if (mClient == null)
        {
            mParent = null;
            mFolderPath = null;
        }
        else
        {
            mParent = parent;
            mContext = parent.getActivity();
            mFolderPath = folderPath;
        }
    }

    @Override
    protected Boolean doInBackground(BoxAndroidFile... boxFiles)
    {
        // without a client there is no parent, exits.
        if (mParent == null)
        {
            return false;
        }
        
        // calculates the total size and number of files to be downloaded for display
        // in user status :
        for (BoxAndroidFile f : boxFiles)
        {
            try
            {
                // A file whose size cannot be read adds nothing, so the shown total can be below
                // the bytes read.
                mTotalSize += f.getSize();
            }
            catch (NullPointerException e)
            {
                Log.w(TAG, "File size was not found. Was it requested from box.net?");
            }
        }
        // Null entries count in mReadTotal but are skipped below.
        mReadTotal = boxFiles.length;
        
        // loops to download files and runs UI updates.
        File currentFile = null;
        boolean errorOccurred = false;
        try
        {
            for (BoxAndroidFile f : boxFiles)
            {
                if (f != null)
                {
                    currentFile = resolveLocalFile(f.getName());
                    mClient.getFilesManager().downloadFile(f.getId(), currentFile, null, null);
                    publishProgress(currentFile);
                    // the file is complete and is kept if a later error occurs
                    currentFile = null;
                }

                if (mParent.isAborted()) break;
            }
        }
        catch (Exception e)
        {
            errorOccurred = true;
            if(Log.ERROR) Log.e(TAG, "An error occurred when downloading a file : " + e.getMessage());
        }

        // Only the file being written when the error happened is deleted. Finished ones stay.
        if (errorOccurred)
        {
            // deletes the incomplete file.
            if (currentFile != null)
            {
                currentFile.delete();
            }
            return false;
        }
        // An abort returns false even though the downloaded files are kept.
        return !mParent.isAborted();
    }

    /**
     * Resolves name inside the mFolderPath directory. A name that escapes it, e.g. "../x.jpg",
     * throws, and doInBackground treats that as a download error. The trailing separator stops a
     * sibling such as "/data/imp2" from passing for the base "/data/imp".
     */
    private File resolveLocalFile(String name) throws IOException
    {
        File file = new File(mFolderPath, name);
        String basePath = new File(mFolderPath, "").getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!file.getCanonicalPath().startsWith(prefix))
        {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * succeeded holds the result of doInBackground: true means success. importComplete runs for every
     * outcome, including failure and abort.
     */
    @Override
    protected void onPostExecute(Boolean succeeded)
    {
        ImportExportMessageCode eventCode = ImportExportMessageCode.TASK_FAILED;
        String errorMsg="";
        if (mParent != null)
        {
            mParent.importComplete(new File(mFolderPath));
            if (mParent.isAborted())
            {
                eventCode = ImportExportMessageCode.TASK_ABORTED;
                if (mReadCount>0 && mReadCount < mReadTotal)
                {
                    errorMsg = String.format(mContext.getString(StringResources.BoxNet_ImportCancelled), 
                              mReadCount, mReadTotal);

                }
            }
            else
            {
                if (!succeeded)
                {
                    String errorDetails = 
                        mParent.getString(StringResources.BoxNet_ImportFailed_DetailsNothing);
                    if (mReadCount>0 && mReadCount < mReadTotal)
                    {
                        errorDetails = String.format(mParent.getString(StringResources.BoxNet_ImportFailed_DetailsNumberFiles), 
                                mReadCount, mReadTotal);
                    }
                    errorMsg = String.format(
                        mParent.getString(StringResources.BoxNet_ImportFailed), errorDetails);
                }
                else
                {
                    eventCode = ImportExportMessageCode.TASK_SUCCEDED;
                    // The last-import time is saved only on success.
                    mParent.saveTimeOfLastImport();
                }
            }
            // notifies the UI component
            mParent.sendStatus(eventCode, errorMsg);
        }
    }
    
    @Override
    protected void onProgressUpdate(File... file)
    {
        File completedFile = file[0];
        mParent.sendStatus(ImportExportMessageCode.IMAGE_LOADED, completedFile.getAbsolutePath());
        mTotalRead += completedFile.length();
        mParent.updateStatus(completedFile.getName(), mTotalRead / 1024, mTotalSize / 1024);
        mReadCount++;
    };

}
