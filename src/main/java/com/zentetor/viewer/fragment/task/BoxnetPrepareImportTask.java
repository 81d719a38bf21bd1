/*
 * Lists a Box folder like its parent class and then, if the listing succeeded, prepares the import
 * and asks the user to confirm it.
 */
package com.zentetor.viewer.fragment.task;

import com.box.boxandroidlibv2.dao.BoxAndroidCollection;
import com.zentetor.viewer.fragment.BoxNetManager;
import com.zentetor.viewer.interfaces.ImportExportMessageCode;
import com.zentetor.viewer.manager.data.DatasetDirectoryEntry;

public class BoxnetPrepareImportTask extends BoxnetOpenFolderTask
{
    public BoxnetPrepareImportTask(BoxNetManager parent, DatasetDirectoryEntry folderEntry)
    {
        super(parent, folderEntry);
    }

    @Override
    protected void onPostExecute(BoxAndroidCollection result)
    {
        // Runs first, so the listing is set, or the failure reported, before any preparation.
        super.onPostExecute(result);

        BoxNetManager boxNetManager = getBoxnetManager();
        if (boxNetManager != null)
        {
            if (result != null)
            {
                // An abort during listing reports TASK_ABORTED instead of preparing the import.
                if (boxNetManager.isAborted())
                {
                    boxNetManager.sendStatus(ImportExportMessageCode.TASK_ABORTED, "");
                    return;
                }
                
                boxNetManager.prepareImport();
                boxNetManager.sendStatus(ImportExportMessageCode.ASK_IMPORT);
            }
        }
    }
}
