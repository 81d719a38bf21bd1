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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Task class for exporting images to Dropbox.
 */
public class DropboxExportTask extends AsyncTask<String, Long, Boolean> implements
        AbortableRequestHandler {
    /**
     * Divisor that turns byte counts into kilobytes for status reports, e.g. 3,145,728 bytes /
     * 1024 = 3072.
     */
    private static final long SIZE_DIVIDER = 1024;

    private static final String TAG = "DropboxExportTask";
    /** Client to Dropbox Webservice */
    private DropboxAPI<AndroidAuthSession> mClient;
    /** Parent Dropbox manager */
    private DropboxManager mParent;
    /** Context of current activity */
    private FragmentActivity mContext;
    /** Path to remote folder */
    private String mRemotePath;
    /** Request of the current upload */
    private DropboxAPI.UploadRequest mRequest;

    /** Total size of all files to upload */
    private long mTotalSize = 0;
    /** size of all uploaded data */
    private volatile long mTotalWrite = 0;

    /** Counter for successfully written files */
    private int mWriteCount = 0;
    /** Total number of files to write */
    private int mWriteTotal = 0;
    /** Size of locally upladed data */
    private long mLocalSize = 0;

    /**
     * Task intialization
     * 
     * @param parent
     *            Parent manager which uses this task
     * @param remotePath
     *            Remote folder name
     */
    public DropboxExportTask(DropboxManager parent, String remotePath) {
        // Without a client the parent stays null, so doInBackground returns false at once and
        // onPostExecute only logs; mContext is then never set.
        mClient = parent.getClient();
        if (mClient != null) {
            mParent = parent;
            mContext = parent.getActivity();

            // The trailing separator lets each file name be appended directly to form the remote
            // path.
            mRemotePath = remotePath + File.separator;
        } else {
            mParent = null;
            mRemotePath = null;
        }
    }

    /**
     * The system calls this to perform work in a worker thread and delivers it
     * the parameters given to AsyncTask.execute()
     * 
     * @param params
     *            Complete list of absolute path names to local files for
     *            transfer
     */
    @Override
    protected Boolean doInBackground(String... params) {
        boolean success;
        if (mParent == null) {
            success = false;
        } else {
            for (String path : params) {
                // All sizes are summed before any upload so the overall total stays fixed during
                // the transfer; a file that does not exist adds 0.
                mTotalSize += new File(path).length();
            }
            mWriteTotal = params.length;

            success = true;
            for (String localPath : params) {
                File source = new File(localPath);
                FileInputStream inputStream = null;

                try {
                    inputStream = new FileInputStream(source);
                    long fileSize = source.length();

                    // The request is kept in a field so onAbort can cancel it from another thread.
                    mRequest = mClient.putFileOverwriteRequest(mRemotePath + source.getName(),
                            inputStream, fileSize, new ProgressListener() {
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

                    // Reports only the bytes of files already finished, in kilobytes; the current
                    // file is not counted yet.
                    mParent.updateStatus(localPath, mTotalWrite / SIZE_DIVIDER,
                            mTotalSize / SIZE_DIVIDER);

                    if (mRequest != null) {
                        mRequest.upload();
                    }
                    // After a file completes, its full size is added and the running total is
                    // reset to the finished sum, dropping the partial count added by
                    // onProgressUpdate.
                    mLocalSize += fileSize;
                    mTotalWrite = mLocalSize;
                    mWriteCount++;

                    // Abort is only checked between files, so the file in progress is finished or
                    // fails before the loop stops.
                    if (mParent.isAborted()) {
                        // an aborted transfer is reported as not successful
                        success = false;
                        break;
                    }
                } catch (FileNotFoundException e) {
                    // An unreadable local file is skipped without counting it; the remaining files
                    // are still uploaded, but the task reports failure.
                    success = false;
                    if (Log.WARN) {
                        Log.w(TAG, "Source file access error", e);
                    }
                } catch (DropboxException e) {
                    success = false;
                    if (Log.WARN) {
                        Log.w(TAG, "File transfer error", e);
                    }
                    // Stop if the failure came while an abort is pending; otherwise go on with the
                    // next file.
                    if (mParent.isAborted()) {
                        break;
                    }
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            if (Log.WARN) {
                                Log.w(TAG, "Source file close error", e);
                            }
                        }
                    }
                }
            }
        }

        return success;
    }

    @Override
    public void onAbort() {
        // The abort runs on its own thread so the caller does not wait on the network request. If
        // no upload has started, mRequest is null and nothing happens.
        Thread t = new Thread() {
            @Override
            public void run() {
                if (mRequest != null) {
                    mRequest.abort();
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
        String logMessage = "";

        // Stays TASK_FAILED when there is no parent or the upload did not succeed.
        ImportExportMessageCode code = ImportExportMessageCode.TASK_FAILED;

        if (mParent != null) {
            // Abort takes precedence over the success flag.
            if (mParent.isAborted()) {
                code = ImportExportMessageCode.TASK_ABORTED;

                // A count is only given when some but not all files were written, e.g. "2 of 5";
                // otherwise the message stays empty.
                if (mWriteCount > 0 && mWriteCount < mWriteTotal) {
                    logMessage = String
                            .format(mContext
                                    .getString(AppResources.StringResources.Dropbox_ExportCancelled),
                                    mWriteCount, mWriteTotal);
                }
            } else if (success) {
                code = ImportExportMessageCode.TASK_SUCCEDED;
            } else {
                String details = mContext
                        .getString(AppResources.StringResources.BoxNet_ExportFailed_DetailsNothing);
                if (mWriteCount > 0 && mWriteCount < mWriteTotal) {
                    details = String
                            .format(mContext
                                    .getString(AppResources.StringResources.Dropbox_ExportFailed_DetailsNumberFiles),
                                    mWriteCount, mWriteTotal);
                }
                logMessage = String.format(mContext
                        .getString(AppResources.StringResources.Dropbox_ExportFailed),
                        details);
            }

            mParent.sendStatus(code, logMessage);
        } else {
            Log.w(TAG, "No parent defined");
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
        // values[0] is the byte count of the current file and values[1] its size. Overall progress
        // is finished files plus the current one, e.g. 4096 done + 1024 = 5120 bytes, reported as
        // 5 KB.
        mTotalWrite = mLocalSize + values[0];
        mParent.updateIntermediateStatus(values[0] / SIZE_DIVIDER, values[1]
                / SIZE_DIVIDER, mTotalWrite / SIZE_DIVIDER, mTotalSize
                / SIZE_DIVIDER);
    }
}
