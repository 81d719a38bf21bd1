/*
 * Imports media files from a USB camera's mass storage into local storage. doPrepareImport takes
 * the first partition's file system and walks it depth-first with getRecursiveFiles, which fills
 * mPreparedImportFiles and sums the media bytes. It then passes the time since the last sync to
 * startImport, or asks the user for a workfolder. When the device or file system is missing, it
 * calls doImport(true) to report failure. doImport copies each prepared file in 4096-byte chunks,
 * reports progress after every chunk, and checks mAborted, which abortTask sets, between chunks
 * and between files.
 */
package com.zentetor.viewer.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.flirsdk.instrument.UsbCamera;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.Utils;
import com.zentetor.viewer.interfaces.ImportExportMessageCode;
import com.zentetor.viewer.manager.data.DatasetDirectoryEntry;
import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.fs.fat32.FatDirectory;
import com.github.mjdev.libaums.partition.Partition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class UsbImporter extends ImporterExporter
{
    private final static String TAG = UsbImporter.class.getSimpleName();

    /**
     * Chunk size in bytes for each read from the USB file and each write to the output stream; a
     * 10000-byte file is copied as 4096, 4096 and 1808 bytes.
     */
    private final static int BUFFER_SIZE = 4096;

    /**
     * Supplies the mass storage device in doPrepareImport and receives storeLastSync after a
     * successful sync; it is set through setCamera.
     */
    private UsbCamera mCamera;

    /**
     * True when the arguments carry a lastSyncTime greater than -1; it sends preparation to
     * startImport and makes the import drop directory entries and record the last sync.
     */
    private boolean mIsCameraSync;

    /**
     * Epoch milliseconds of the previous sync, or -1 when the argument is absent; the current time
     * minus this value forms the argument to startImport.
     */
    private long mLastSyncTime;
    
    /**
     * Image name from the arguments, handed to storeLastSync only after a successful sync import.
     */
    private String mLastTakenImage;

    /**
     * Walks folder depth-first, adding each subdirectory before its contents and each media file
     * to mPreparedImportFiles, each entry tagged with the name of the folder that holds it. The
     * result sums the lengths of the media files only; e.g. a folder with 1000- and 2000-byte
     * images and a subfolder holding a 500-byte image returns 3500. An IOException ends the
     * listing of that folder, which then returns what it had summed so far.
     */
    @SuppressWarnings("unchecked")
    private long getRecursiveFiles(UsbFile folder)
    {
        Log.entry(TAG, "getRecursiveFiles()");

        long folderSize = 0;
        try
        {
            UsbFile children[] = folder.listFiles();
            // add all elements from the current folder to the files list
            String parentDirName;

            // The cast assumes a FAT directory; isRoot decides which parent name the children
            // carry.
            if (((FatDirectory)folder).isRoot())
            {
                parentDirName = "ROOT"; // the root folder doesn't have a name so we call it 'ROOT'
            }
            else
            {
                parentDirName = folder.getName();
            }

            for (UsbFile child : children)
            {
                printFileInfo(child);

                // Directories are listed even when empty; their size comes only from media files
                // found beneath them.
                if (child.isDirectory())
                {
                    mPreparedImportFiles.add(new DatasetDirectoryEntry(parentDirName, child));
                    folderSize += getRecursiveFiles(child);
                }
                else
                {
                    // A file is kept only if Utils.isMediaFile accepts its name; any other file is
                    // neither listed nor counted.
                    if (Utils.isMediaFile(child.getName(), true))
                    {
                        folderSize += child.getLength();
                        mPreparedImportFiles.add(new DatasetDirectoryEntry(parentDirName, child));
                    }
                }
            }
        }
        catch (IOException e)
        {
            // there should be no exception here
        }

        Log.exit(TAG, "getRecursiveFiles()");

        return folderSize;
    }

    /**
     * Logs the name, kind, length, parent and timestamps of child, and only when debug logging is
     * on; a null child or the root directory logs only a short note.
     */
    private void printFileInfo(UsbFile child)
    {
        if (!Log.DEBUG)
        {
            return;
        }

        Log.entry(TAG, ">>>> printFileInfo()");

        if (child == null)
        {
            Log.d(TAG, "file is null");
            Log.exit(TAG, "<<<< printFileInfo()");
            return;
        }

        if (child.isDirectory())
        {
            FatDirectory directory = (FatDirectory)child;
            if (directory.isRoot())
            {
                Log.d(TAG, "file is ROOT");
                return;
            }

            Log.d(TAG, "name=" + child.getName());
            Log.d(TAG, "IS directory");
        }
        else
        {
            Log.d(TAG, "name=" + child.getName());
            Log.d(TAG, "IS file");
            Log.d(TAG, "len=" + child.getLength());
        }

        UsbFile parent = child.getParent();

        Log.d(TAG, "parent=" + parent);
        Log.d(TAG, "created=" + child.createdAt());
        Log.d(TAG, "accessed=" + child.lastAccessed());
        Log.d(TAG, "modif=" + child.lastModified());
        
        Log.exit(TAG, "<<<< printFileInfo()");
    }
    
    @Override
    protected void changeDirectory(DatasetDirectoryEntry newDirectory)
    {
    }

    @Override
    protected void doExport()
    {
    }

    @Override
    protected DatasetDirectoryEntry getSavedDirectory(boolean isImport)
    {
        return null;
    }

    @Override
    protected void doAuthenticate()
    {
    }

    /**
     * Only raises the flag; doImport checks it after each chunk and each file, deletes the partial
     * file and reports TASK_ABORTED.
     */
    @Override
    public void abortTask()
    {
        mAborted = true;
    }

    @Override
    public void authenticate(Context context)
    {
    }

    @Override
    protected void saveDirectory(boolean saveToCache)
    {
    }

    @Override
    protected void doUnlink()
    {
    }

    /**
     * Copies the prepared entries to local storage. prepareImportFailed true means preparation
     * failed, so no file is copied and TASK_FAILED is sent unless the task was aborted.
     */
    @Override
    protected void doImport(boolean prepareImportFailed)
    {
        Log.entry(TAG, "doImport(): prepareImportFailed=" + prepareImportFailed + ", mAborted=" + mAborted);
        
        // Running byte count across all files, used for overall progress and for the status after
        // each file.
        long transferredBytes = 0;

        // An import already aborted copies nothing, and the abort check below then reports
        // TASK_ABORTED rather than TASK_FAILED.
        boolean failed = prepareImportFailed || mAborted;
        String parentDirName = "";

        if (!failed)
        {
            try
            {
                // target dir
                File rootDir = new File(mImportTarget);
                // target stays the import root unless several workfolders are imported, in which
                // case it is switched per parent folder below.
                File target = new File(mImportTarget);
                File out = null;
                
                // A heap buffer, so buffer.array() exposes the bytes that inputFile.read places in
                // it.
                ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

                // The prepared list is replaced by its filtered form before the total size is read
                // again.
                mPreparedImportFiles = getFilteredFiles();
                mPreparedImportTotalSize = getTotalImportFileSize();
                
                Log.d(TAG, "Filtered files to import: " + mPreparedImportFiles.size());
                
                if (mIsCameraSync)
                {
                    // More than one workfolder in a sync means files go into subdirectories of the
                    // target named after their parent folders.
                    if (getWorkfoldersCount(mPreparedImportFiles) > 1)
                    {
                        mIsMultiWorkfoldersImport = true;
                    }
                    // directories are not transferred
                    mPreparedImportFiles = filterDirectoriesOut(mPreparedImportFiles);
                    
                    // with several workfolders the db file is not transferred
                    if (mIsMultiWorkfoldersImport)
                    {
                        mPreparedImportFiles = filterDbFileOut(mPreparedImportFiles);
                    }
                    Log.d(TAG, "Filtered files (no dirs, no .db) to import: " + mPreparedImportFiles.size());
                }

                // Only file entries are copied; any directory entry still in the list is passed
                // over.
                for (DatasetDirectoryEntry child : mPreparedImportFiles)
                {
                    if (child.isFile())
                    {
                        if (mIsMultiWorkfoldersImport)
                        {
                            Log.entry(TAG, "mIsMultiWorkfoldersImport: " + mIsMultiWorkfoldersImport);

                            // parentDirName starts empty, so the first file always sets up its
                            // directory; later files redo this only when their parent name differs
                            // from the previous file's.
                            if (!parentDirName.equals(child.getParentDirName()))
                            {
                                parentDirName = child.getParentDirName();
                                // create the parent directory
                                String dir = concatenateDirs(rootDir.getAbsolutePath(), parentDirName);
                                target = new File(dir);
                                if (target.exists())
                                {
                                    // An existing directory, or an entry that cannot be written,
                                    // is left as it is; a writable plain file with that name is
                                    // deleted and replaced by a directory.
                                    if (target.isDirectory() || !target.canWrite())
                                    {
                                        // do nothing
                                    }
                                    else
                                    {
                                        // delete the file and create a directory...
                                        target.delete();
                                        target.mkdirs();
                                    }
                                }
                                else
                                {
                                    target.mkdirs();
                                }
                                // parent directory created
                            }
                        }

                        Log.d(TAG, "Start importing: " + child.getPath() + " to: " + target.getAbsolutePath());

                        // Create file in the SD card and write the content
                        out = createImportFile(target, child.getName(), true);

                        long index = 0;

                        
                        // The stream is closed both on the error path and on the normal path
                        // below.
                        FileOutputStream outFile = new FileOutputStream(out);
                        
                        UsbFile inputFile = child.getUsbFile();
                        
                        long fileLength = inputFile.getLength();

                        if(Log.INFO) Log.i(TAG, "copying file " + child.getPath() + " to " + out.getAbsolutePath());
                        
                        long intermediateWrittenBytes = 0;
                        try
                        {
                        while (index < fileLength)
                        {
                            // Reads at most one buffer and less for the tail: at index 8192 of a
                            // 10000-byte file, count is min(4096, 1808) = 1808.
                            int count = (int) Math.min(buffer.capacity(), fileLength - index);
                            
                            // The limit bounds how many bytes read is asked to fill and how many
                            // bytes are written.
                            buffer.limit(count);
                            
                            inputFile.read(index, buffer);
                            
                            outFile.write(buffer.array(), 0, buffer.limit());
                            
                            // index advances by the bytes written and gives the offset of the next
                            // read.
                            index += buffer.limit();
                            // intermediateWrittenBytes counts this file only, while
                            // transferredBytes runs across all files.
                            intermediateWrittenBytes += count;
                            transferredBytes += count;
                            
                            // Reports per-file and overall progress after every chunk, with each
                            // figure divided by SIZE_DIVIDER.
                            updateIntermediateStatus(intermediateWrittenBytes / SIZE_DIVIDER, fileLength / SIZE_DIVIDER, transferredBytes / SIZE_DIVIDER, mPreparedImportTotalSize / SIZE_DIVIDER);
                            
                            // Resets position and limit before the next chunk.
                            buffer.clear();

                            if (mAborted)
                            {
                                break;
                            }
                        }
                        }
                        catch (Exception e)
                        {
                            // a failed copy leaves no open handle and no partial file behind
                            outFile.close();
                            out.delete();
                            // The rethrown exception reaches the outer catch, which marks the
                            // import failed, so no later file is copied.
                            throw e;
                        }

                        outFile.close();

                        // A chunk loop stopped by an abort leaves an incomplete file, so the file
                        // is removed instead of being announced.
                        if (mAborted)
                        {
                            out.delete();
                        }
                        else
                        {
                            // Each completed file is announced by its absolute path, then overall
                            // progress is updated with its name.
                            sendStatus(ImportExportMessageCode.IMAGE_LOADED, out.getAbsolutePath());
                            updateStatus(out.getName(), transferredBytes / SIZE_DIVIDER, mPreparedImportTotalSize / SIZE_DIVIDER);
                        }
                    }

                    if (mAborted)
                    {
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                Log.w(TAG, "Exception transferring files from SDCard : " + e.getMessage());
                failed = true;
            }
        }

        // An abort overrides both failure and success: the method returns before importComplete,
        // the final status and the sync records.
        if (mAborted)
        {
            sendStatus(ImportExportMessageCode.TASK_ABORTED);
            return;
        }

        if (!failed)
        {
            // the imported files join the image index, as the other importers' do
            importComplete(new File(mImportTarget));
        }
        // Sent after importComplete, so a success status follows the indexing of the imported
        // files.
        sendStatus(failed ? ImportExportMessageCode.TASK_FAILED : ImportExportMessageCode.TASK_SUCCEDED);
        
        if (!failed)
        {
            // The last import time, and for a sync the camera's last image, are stored only after
            // a successful import that was not aborted.
            saveTimeOfLastImport();
            if (mIsCameraSync)
            {
                mCamera.storeLastSync(mLastTakenImage);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void doPrepareImport()
    {
        Log.entry(TAG, "doPrepareImport()");
        // A new list each time, so a repeated preparation keeps no entries from an earlier run.
        mPreparedImportFiles = new Vector<DatasetDirectoryEntry>();

        UsbMassStorageDevice device = mCamera.getMassStorageDevice();

        boolean failed = false;
        if (device != null)
        {
            List<Partition> partitions = device.getPartitions();

            // Only the first partition is scanned.
            FileSystem fs = partitions.get(0).getFileSystem();
            
            if (fs != null)
            {
                // Fills mPreparedImportFiles and sets the total to the media bytes found.
                mPreparedImportTotalSize = getRecursiveFiles(fs.getRootDirectory());
            }
            else
            {
                failed = true;
            }
        }
        else
        {
            failed = true;
        }
        
        // A missing device or file system goes straight to doImport(true), which copies nothing
        // and reports TASK_FAILED unless the task was aborted.
        if (failed)
        {
            doImport(true);
        }
        else
        {
            if (mIsCameraSync)
            {
                long now = System.currentTimeMillis();
                // Elapsed time since the previous sync; e.g. a last sync one hour ago gives
                // 3600000 ms, which is handed to startImport.
                long timeFilter = now - mLastSyncTime;

                Log.d(TAG, "now = " + new Date(now));
                Log.d(TAG, "mLastSyncTime = " + new Date(mLastSyncTime));
                Log.d(TAG, "timeFilter = " + Utils.millisToTime(timeFilter));

                startImport(timeFilter);
            }
            else
            {
                // Without a sync, the user is asked to choose a workfolder.
                sendStatus(ImportExportMessageCode.SELECT_WORKFOLDER);
            }
        }
    }

    /**
     * Must be called before preparation, which takes the mass storage device from this camera.
     */
    public void setCamera(UsbCamera camera)
    {
        this.mCamera = camera;
    }

    @Override
    protected void doSelectDirectory()
    {
    }

    @Override
    protected boolean parentDirectory()
    {
        return false;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        if (getArguments() != null)
        {
            // A missing argument yields -1, which marks a plain import; any value above -1,
            // including 0, marks a camera sync.
            mLastSyncTime = getArguments().getLong("com.zentetor.meterlink.InstrumentMessageHandler.lastSyncTime", -1);
            mLastTakenImage = getArguments().getString("com.zentetor.meterlink.InstrumentMessageHandler.lastCameraImage");
            mIsCameraSync = (mLastSyncTime > -1);

            if (mIsCameraSync)
            {
                // The synchronization status view is shown only for a camera sync.
                findViewById(IdResources.ManagerImportSynchronizationStatus).setVisibility(View.VISIBLE);
            }
        }

        // Called only after the sync fields have been set from the arguments.
        startTask();
        
        return getContentView();
    }

    @Override
    public void unlink(Context context)
    {
    }
}
