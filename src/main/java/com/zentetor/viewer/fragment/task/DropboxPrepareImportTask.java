package com.zentetor.viewer.fragment.task;

import com.zentetor.viewer.fragment.DropboxManager;
import com.zentetor.viewer.interfaces.ImportExportMessageCode;
import com.zentetor.viewer.manager.data.DatasetDirectoryEntry;

/**
 * Task for opening a directory from the Dropbox Webservice and preparing the
 * import of its files.
 */
public class DropboxPrepareImportTask extends DropboxOpenFolderTask {
    /**
     * Task intialization
     * 
     * @param parent
     *            Parent manager which uses this task
     * @param folder
     *            Selected folder from which the file are to be imported
     */
    public DropboxPrepareImportTask(DropboxManager parent, DatasetDirectoryEntry folder) {
        super(parent, folder);

    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        // The base class runs first, so the listing is set (or the task aborted) before any import
        // is prepared.
        super.onPostExecute(result);

        DropboxManager dropboxManager = getDropboxManager();
        // Nothing more happens after a failed listing, because the base class has already reported
        // it.
        if (dropboxManager != null && result) {
            // An abort requested while the listing was loading is reported instead of asking to
            // import.
            if (dropboxManager.isAborted()) {
                dropboxManager.sendStatus(ImportExportMessageCode.TASK_ABORTED, "");
            } else {
                dropboxManager.prepareImport();

                dropboxManager.sendStatus(ImportExportMessageCode.ASK_IMPORT);
            }
        }
    }
}
