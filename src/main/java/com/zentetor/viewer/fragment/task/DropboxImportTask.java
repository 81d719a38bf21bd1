/*
 * Downloads a list of remote Dropbox entries into one local folder on a worker thread, reporting
 * per-file and overall progress to the DropboxManager that created it. The constructor takes the
 * manager's client, and a null client leaves mParent null, which makes doInBackground return false
 * at once and onPostExecute skip all reporting. doInBackground sums the entry sizes, then streams
 * each entry into a local file of the same name, while onProgressUpdate turns byte counts into
 * kilobyte figures for the manager. onAbort can run from another thread and closes whichever
 * remote stream is current, and onPostExecute maps the outcome to an ImportExportMessageCode.
 */
package com.zentetor.viewer.fragment.task;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.fragment.DropboxManager;
import com.zentetor.viewer.interfaces.AbortableRequestHandler;
import com.zentetor.viewer.interfaces.ImportExportMessageCode;
import com.zentetor.viewer.manager.data.DatasetDirectoryEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Task class for transfering files from Dropbox to local folder
 */
public class DropboxImportTask extends
        AsyncTask<DatasetDirectoryEntry, Long, Boolean> implements AbortableRequestHandler {
    /**
     * Byte counts are integer-divided by this before they reach the manager, so 1536 bytes show as
     * 1 and anything below 1024 shows as 0.
     */
    private static final long SIZE_DIVIDER = 1024;

    private static final String TAG = "DropboxImportTask";
    /** Client to Dropbox Webservice */
    private DropboxAPI<AndroidAuthSession> mClient;
    /** Parent Dropbox manager */
    private DropboxManager mParent;
    /** Context of current activity */
    private FragmentActivity mContext;
    /** Path to local folder */
    private String mLocalPath;
    /** Object for streaming remote file */
    private DropboxAPI.DropboxInputStream mTransferStream;

    /** Total size of all files to download */
    private long mTotalSize = 0;
    /** size of all locally written files */
    private long mTotalRead = 0;

    /** Counter for successfully written files */
    private int mReadCount = 0;
    /** Total number of files to read */
    private int mReadTotal = 0;
    /** Size of files written locally */
    private long mLocalSize = 0;

    /**
     * Task intialization
     * 
     * @param parent
     *            Parent manager which uses this task
     * @param localPath
     *            Local path name to target folder
     */
    public DropboxImportTask(DropboxManager parent, String localPath) {
        mClient = parent.getClient();
        // Without a client the task stays inert: mParent remains null, and doInBackground and
        // onPostExecute both test that field rather than the client.
        if (mClient != null) {
            mParent = parent;
            mContext = parent.getActivity();

            mLocalPath = localPath;
        } else {
            mParent = null;
            mLocalPath = null;
        }
    }

    /**
     * The system calls this to perform work in a worker thread and delivers it
     * the parameters given to AsyncTask.execute()
     * 
     * @param params
     *            Remote entries to be transferred
     */
    @Override
    protected Boolean doInBackground(DatasetDirectoryEntry... params) {
        boolean success;
        if (mParent == null) {
            success = false;
        } else {
            for (DatasetDirectoryEntry file : params) {
                // The grand total comes from the remote metadata sizes, while finished progress
                // below adds the length actually written to disk, so the two figures can differ.
                mTotalSize += file.getSize();
            }
            mReadTotal = params.length;

            success = true;
            for (DatasetDirectoryEntry file : params) {
                // Only the entry name is kept, so two entries with the same name write the same
                // local file, and the later one replaces the earlier.
                String localPath = mLocalPath + File.separator + file.getName();
                File dest = new File(localPath);

                FileOutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(localPath);

                    // The current stream is kept in a field so that onAbort, running on another
                    // thread, can close it in the middle of a copy.
                    mTransferStream = mClient.getFileStream(file.getPath(), null);

                    // The listener publishes the current file's bytes done and its total size,
                    // which AsyncTask delivers to onProgressUpdate on the UI thread;
                    // progressInterval asks for an update every 500 ms.
                    mTransferStream.copyStreamToOutput(outputStream, new ProgressListener() {
                        @Override
                        public void onProgress(long progress, long total) {
                            publishProgress(progress, total);
                        }

                        @Override
                        public long progressInterval() {
                            // Update the progress bar every half-second
                            return 500;
                        }
                    });

                    mParent.sendStatus(ImportExportMessageCode.IMAGE_LOADED,
                            localPath);
                    // mLocalSize is the sum of the files finished so far, and onProgressUpdate
                    // adds the current file's progress to it.
                    mLocalSize += dest.length();
                    mTotalRead = mLocalSize;
                    mParent.updateStatus(file.getName(), mTotalRead
                            / SIZE_DIVIDER, mTotalSize / SIZE_DIVIDER);
                    mReadCount++;

                    // The abort flag is checked only after a file completes, so a copy that is not
                    // broken off still finishes and is counted before the loop stops.
                    if (mParent.isAborted()) {
                        // an aborted transfer is reported as not successful
                        success = false;
                        break;
                    }
                } catch (FileNotFoundException e) {
                    success = false;
                    if (Log.WARN) {
                        Log.w(TAG, "Target file access error", e);
                    }
                    // A partly written or empty target is removed so a failed entry leaves no file
                    // behind, and the loop then moves on to the next entry.
                    if (dest.exists()) {
                        dest.delete();
                    }
                } catch (DropboxException e) {
                    success = false;
                    if (Log.WARN) {
                        Log.w(TAG, "File transfer error", e);
                    }
                    if (dest.exists()) {
                        dest.delete();
                    }
                    // A transfer error while the manager is aborted ends the loop instead of
                    // trying the remaining entries; a FileNotFoundException never ends it.
                    if (mParent.isAborted()) {
                        break;
                    }
                } finally {
                    try {
                        // Close the streams.
                        if (mTransferStream != null) {
                            mTransferStream.close();
                            // Clearing the field keeps a later onAbort from closing a stream that
                            // belongs to a finished file.
                            mTransferStream = null;
                        }
                        if (outputStream != null) {
                            outputStream.close();
                        }
                    } catch (IOException e) {
                        if (Log.WARN) {
                            Log.i(TAG, "Cannot close streams");
                        }
                    }
                }
            }
        }

        return success;
    }

    @Override
    public void onAbort() {
        Thread t = new Thread() {
            @Override
            public void run() {
                // The field is read once into a local, so the null check and the close act on the
                // same stream even if the worker clears the field in between.
                DropboxAPI.DropboxInputStream stream = mTransferStream;
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        if (Log.WARN) {
                            Log.i(TAG, "Cannot close streams");
                        }
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Runs on the UI thread after doInBackground(Params...)
     * 
     * @param success
     *            Status returned by doInBackground(Params...)
     */
    @Override
    protected void onPostExecute(Boolean success) {
        // The manager is told about the target folder whether the import succeeded, failed or was
        // aborted.
        if (mParent != null) {
            mParent.importComplete(new File(mLocalPath));
        }

        String logMessage = "";
        ImportExportMessageCode code = ImportExportMessageCode.TASK_FAILED;
        if (mParent != null) {
            if (mParent.isAborted()) {
                code = ImportExportMessageCode.TASK_ABORTED;

                // The count message is built only for a partial run: with 3 entries and 2 done it
                // is formatted with 2 and 3, while 0 or all 3 done leaves the message empty.
                if (mReadCount > 0 && mReadCount < mReadTotal) {
                    logMessage = String
                            .format(mContext
                                    .getString(AppResources.StringResources.Dropbox_ImportCancelled),
                                    mReadCount, mReadTotal);
                }
            } else if (success) {
                code = ImportExportMessageCode.TASK_SUCCEDED;

                mParent.saveTimeOfLastImport();
            } else {
                // The failure text defaults to the nothing-transferred detail and switches to the
                // count detail only when some, but not all, entries finished.
                String details = mParent
                        .getString(AppResources.StringResources.BoxNet_ImportFailed_DetailsNothing);

                if (mReadCount > 0 && mReadCount < mReadTotal) {
                    details = String
                            .format(mParent
                                    .getString(AppResources.StringResources.Dropbox_ImportFailed_DetailsNumberFiles),
                                    mReadCount, mReadTotal);
                }
                logMessage = String.format(mParent
                        .getString(AppResources.StringResources.Dropbox_ImportFailed),
                        details);
            }
            mParent.sendStatus(code, logMessage);
        }

    }

    /**
     * Runs on the UI thread after publishProgress(Progress...) is invoked.
     * 
     * @param values
     *            The values indicating progress of the task on the last
     *            publishProgress(Progress...) call
     */
    @Override
    protected void onProgressUpdate(Long... values) {
        // Example: after a 3072-byte first file and 1024 bytes into the second, mTotalRead is
        // 4096, so the manager gets 1, the current file's size in KB, 4 and the grand total in KB.
        mTotalRead = mLocalSize + values[0];
        mParent.updateIntermediateStatus(values[0] / SIZE_DIVIDER, values[1]
                / SIZE_DIVIDER, mTotalRead / SIZE_DIVIDER, mTotalSize
                / SIZE_DIVIDER);
    }
}
