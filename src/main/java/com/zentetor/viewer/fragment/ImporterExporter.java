package com.zentetor.viewer.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentetor.resources.AppResources;
import com.zentetor.resources.AppResources.ArrayResources;
import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.resources.AppResources.LayoutIds;
import com.zentetor.resources.AppResources.StringResources;
import com.zentetor.flirsdk.sample.meterlink.view.WorkingDirectoryButton;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.MainActivity;
import com.zentetor.viewer.SDManager;
import com.zentetor.viewer.SystemImage;
import com.zentetor.viewer.Utils;
import com.zentetor.viewer.dialogs.CheckboxesDialogCallback;
import com.zentetor.viewer.dialogs.ImportDialogBuilder;
import com.zentetor.viewer.interfaces.ImportExportMessageCode;
import com.zentetor.viewer.interfaces.ImportExportTaskCodes;
import com.zentetor.viewer.manager.DirectoryListAdapter;
import com.zentetor.viewer.manager.data.Dataset;
import com.zentetor.viewer.manager.data.DatasetDirectoryEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * This is the abstract base class for all import / export tasks. It provides common functionality.
 * Inheriting classes implement their own import and export procedures by implementing this base class.
 */
abstract public class ImporterExporter extends FlirActivity implements AdapterView.OnItemClickListener, Runnable {

    /* static variables */
    private final static String TAG = ImporterExporter.class.getSimpleName();

    // file extensions
    protected static final String DB_FILE_EXTENSION = ".db";

    /* protected and private variables */
    protected ImportExportTaskCodes mTask = ImportExportTaskCodes.NONE;
    protected boolean mAborted = false;

    protected boolean mPreparedImportIncludesDBFile = false;
    protected Vector<DatasetDirectoryEntry> mPreparedImportFiles = null;
    protected String mImportTarget = null;
    /**
     * Long.MAX_VALUE means no age limit until startImport sets one.
     */
    private long mFilter = Long.MAX_VALUE;
    private boolean isImporting = false;
    protected long mPreparedImportTotalSize;

    /* public variables */
    public static final String EXTRA_EXPORT = "extra_export";
    public static final String EXTRA_IMPORT = "extra_import";
    public static final String EXTRA_IMPORT_TARGET_DIR = "extra_import_target_dir";
    public static final String EXTRA_IMPORT_IDENTIFIER = "extra_import_identifier";
    protected String mImportIdentifier;
    public static final String EXTRA_SELECT_DIRECTORY = "extra_select_directory";
    public static final String EMPTY_STRING = "";

    // views
    String mStatusLabel;
    ProgressBar mProgressIndicator;
    int mProgressIntermediate;
    int mProgressIntermediateTarget;
    int mProgressTotal;
    int mProgressTotalTarget;

    // identifiers
    static final int NO_PROGRESS = -1;
    /**
     * Bytes per KB for the progress values.
     */
    static final int SIZE_DIVIDER = 1024;

    /**
     * Milliseconds between progress updates during a copy.
     */
    private final static int PROGRESS_UPDATE_INTERVAL = 250;


    // reference to the context where the fragment is running
    protected Context mRunningContext;

    // the handler for update messages
    private final Handler mHandler = new ImporterExporterUiHandler( this );

    public abstract void authenticate( Context context );

    public abstract void unlink( Context context );

    private DatasetDirectoryEntry mInitiallySelectedRoot;
    protected static final String USB_ROOT_DIR_NAME = "ROOT";
    protected Vector<String> mExportFiles;
    protected DatasetDirectoryEntry mCurrentDirectoryRoot;
    protected Vector<DatasetDirectoryEntry> mCurrentDirectoryEntries;
    private DatasetDirectoryEntry mCurrentDirectoryParent;
    DirectoryListAdapter mDirectoryAdapter;
    TextView mCurrentPathView;
    protected boolean mIsMultiWorkfoldersImport;

    /**
     * Callback method for creating a fragment's UI. During the setup, the
     * manager checks, whether the instance is used for import, export or
     * directory listing. The method initializes the fragment's variables,
     * attaches a proper layout and enables the click listeners.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState ) {
        // attach the view
        final Bundle args = getArguments();
        // Arguments are required. All flags default to false.
        final boolean isImport = args.getBoolean( EXTRA_IMPORT, false );
        final boolean isExport = args.getBoolean( EXTRA_EXPORT, false );
        final boolean isSelectDir = args.getBoolean( EXTRA_SELECT_DIRECTORY,
                false );
        mImportTarget = args.getString( EXTRA_IMPORT_TARGET_DIR );
        mImportIdentifier = args.getString( EXTRA_IMPORT_IDENTIFIER );

        // check whether a dataset is selected
        if( mRunningContext instanceof MainActivity ) {
            final Dataset selectedDataset = ((MainActivity)mRunningContext).getSelectedDataset();
            // The export list is filled only from a MainActivity with a selected dataset;
            // otherwise mExportFiles keeps its earlier value.
            if( isExport && selectedDataset != null ) {
                // get the list of items (names) to export
                mExportFiles = selectedDataset.getAllItemNames();
                removeDuplicates();
            }
        }

        isImporting = isImport;
        // The initial directory is kept separately from the current one so that onBackPressed can
        // put it back.
        mInitiallySelectedRoot = getSavedDirectory( isImport );
        mCurrentDirectoryRoot = getSavedDirectory( isImport );

        if( isSelectDir ) {
            setContentView( inflater, LayoutIds.import_manager_directory );

            // attach the started task
            mTask = ImportExportTaskCodes.GET_FILE_LIST;

            // quick way of having parent directory handling
            final ListView listView = (ListView)findViewById( IdResources.DirectoryListView );

            mCurrentDirectoryParent = new DatasetDirectoryEntry(
                    getString( StringResources.settings_share_parent_directory ),
                    true );
            // Header order matters. The parent entry must be the first header (position 0) and the
            // divider the second (position 1), as onItemClick expects.
            listView.addHeaderView( mCurrentDirectoryParent
                    .getDirectoryListEntryView( null, mRunningContext ) );

            // set ListView's header
            final ViewGroup dividerHeader = Utils.getListDivider( mRunningContext,
                    StringResources.LibraryListDividerText_imports );
            // This is the only place mProgressIndicator is set. In the import and export layouts
            // setInProgress therefore sends nothing.
            mProgressIndicator = (ProgressBar)dividerHeader
                    .findViewById( IdResources.ProgressBar );

            mCurrentPathView = (TextView)dividerHeader.findViewById( IdResources.Label );
            mCurrentPathView.setText( mCurrentDirectoryRoot.getPath() );
            listView.addHeaderView( dividerHeader );

            // enable click listeners
            listView.setOnItemClickListener( this );

            // prepare DirectoryListAdapter (to populate listView)
            mDirectoryAdapter = new DirectoryListAdapter();
            listView.setAdapter( mDirectoryAdapter );
        } else {
            if( isImport ) {
                setContentView( inflater, LayoutIds.import_manager );

                setStatusLabel( getString( StringResources.Manager_ImportingImages ) );

                // attach the started task
                mTask = ImportExportTaskCodes.PREPARE_IMPORT;
            } else if( isExport ) {
                setContentView( inflater, LayoutIds.import_manager );

                setStatusLabel( getString( StringResources.Manager_ExportingImages ) );

                // attach the started task
                mTask = ImportExportTaskCodes.EXPORT;
            }
        }
        linkClicks();

        return getContentView();
    }

    /**
     * Sets the private variable for the context and calls its inherited method.
     */
    @Override
    public void onAttach( Activity activity ) {
        mRunningContext = activity;
        super.onAttach( activity );
    }

    /**
     * Handles clicks in the directory list. The first header entry moves to the
     * parent directory, directory entries below the headers are opened.
     */
    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
        final DatasetDirectoryEntry entry = (DatasetDirectoryEntry)parent.getItemAtPosition( position );
        if( entry == null || entry.isDirectory() ) {
            // Header rows carry no data item, so entry is null for them. Position 0 is the
            // parent-directory header. parentDirectory() runs off the UI thread, and the listing
            // is reloaded only when it returns true.
            if( position == 0 ) {
                // parent directory header
                new Thread() {
                    @Override
                    public void run() {
                        if( parentDirectory() ) {
                            mTask = ImportExportTaskCodes.GET_FILE_LIST;
                            startTask();
                        }
                    }
                }.start();
                return;
            }

            // positions 0 and 1 are the list headers
            if( position > 1 && entry != null ) {
                changeDirectory( entry );
                mTask = ImportExportTaskCodes.GET_FILE_LIST;
                startTask();
            }
        }
    }

    /**
     * Removes any value duplicates from {@link ImporterExporter#mExportFiles}.
     */
    private void removeDuplicates() {
        // First occurrences are kept in their original order, for example [a, b, a] becomes [a,
        // b]. contains() makes this quadratic in the list size.
        final Vector<String> tmp = new Vector<String>();
        for( String str : mExportFiles ) {
            if( !tmp.contains( str ) )
                tmp.add( str );
        }

        mExportFiles = tmp;
    }

    /**
     * Sends an {@link ImporterExporterUiHandler} message with the given code and values 0, 0.
     *
     * @param msg the message code to send
     */
    public void sendStatus( ImportExportMessageCode msg ) {
        sendStatus( msg, 0, 0);
    }

    /**
     * Sends an {@link ImporterExporterUiHandler} message with the given code and arg2 set to 0.
     *
     * @param msg   the message code to send
     * @param arg1  the arg1 parameter for the message
     */
    private void sendStatus( ImportExportMessageCode msg, int arg1 ) {
        sendStatus( msg, arg1, 0 );
    }

    /**
     * Sends an {@link ImporterExporterUiHandler} message with the given code and arguments.
     *
     * @param msg   the message code to send
     * @param arg1  the arg1 parameter for the message
     * @param arg2  the arg2 parameter for the message
     */
    private void sendStatus( ImportExportMessageCode msg, int arg1, int arg2 ) {
        // Send message to UI handler to set displayed value data
        Message message = mHandler
                .obtainMessage( msg.ordinal(), arg1, arg2 );
        message.sendToTarget();
    }

    /**
     * Sends an {@link ImporterExporterUiHandler} message with the given code and object.
     *
     * @param msg   the message code to send
     * @param obj   the object attached to the message
     */
    public void sendStatus( ImportExportMessageCode msg, Object obj ) {
        Message message = mHandler.obtainMessage( msg.ordinal(), obj );
        message.sendToTarget();
    }

    /**
     * Getter for the prepared import files {@link ImporterExporter#mPreparedImportFiles}.
     * @return the prepared import files
     */
    public Vector<DatasetDirectoryEntry> getPreparedImportFiles() {
        return mPreparedImportFiles;
    }

    /**
     * Sets the inProgress status and in the ImporterExporterUiHandler
     * 
     * @param inProgress    the status to set
     */
    private void setInProgress( boolean inProgress ) {
        // enable / disable progress indicator
        if( mProgressIndicator != null )
            sendStatus( ImportExportMessageCode.INPROGRESS, inProgress ? 1 : 0 );
    }

    /**
     * Sets the status label to the statusLabel field.
     * @param statusLabel the field status label
     */
    void setStatusLabel( String statusLabel ) {
        // The directory layout may have no status label, so a missing view is ignored.
        final TextView label = (TextView)findViewById( IdResources.ManagerImportStatusLabel );
        if( label != null )
            label.setText( statusLabel );
    }

    /**
     * Attaches a View.OnClickListener to the buttons. The listener checks for the clicked UI element ID and calls
     * {@link #abortTask()} if the abort button was pressed, {@link #finish()} if the accept button was pressed,
     * or {@link #onBackPressed()} if the cancel button was pressed.
     */
    private void linkClicks() {
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                final int id = v.getId();
                if( id == IdResources.AbortButton ) {
                    // disable the abort button to avoid a second click
                    v.setEnabled( false );
                    abortTask();
                } else if( id == IdResources.ToolButtonAccept )
                    finish();
                else if( id == IdResources.ToolButtonCancel )
                    onBackPressed();
            }
        };

        // Each button is optional, since the layouts differ.
        View v = findViewById( IdResources.AbortButton );
        if( v != null )
            v.setOnClickListener( listener );
        v = findViewById( IdResources.ToolButtonAccept );
        if( v != null )
            v.setOnClickListener( listener );
        v = findViewById( IdResources.ToolButtonCancel );
        if( v != null )
            v.setOnClickListener( listener );
    }

    /**
     * Handles the back button: aborts the running task, restores the initially
     * selected directory and closes the screen.
     * 
     * @return true if the back key was handled
     */
    @Override
    public boolean onBackPressed() {
        abortTask();
        // Restoring before saving means that browsing and then leaving with back does not persist
        // the browsed directory.
        mCurrentDirectoryRoot = mInitiallySelectedRoot;
        saveDirectory( isImporting );
        finish();
        return true;
    }

    /**
     * Abstract method to be implemented in inheriting controllers for handling aborting of the task.
     */
    public abstract void abortTask();

    /**
     * Attaches a new Thread instance with this as the Runnable target.
     */
    protected void startTask() {
        // With NONE no thread is started. This happens when the arguments set none of the import,
        // export or select-directory flags.
        if( !mTask.equals( ImportExportTaskCodes.NONE ) ) {
            new Thread( this ).start();
        }
    }

    /**
     * Executes the current task in a background thread.
     * 
     * @see Runnable#run()
     */
    @Override
    public void run() {
        // Runs on the background thread. UI changes go through mHandler.
        setInProgress( true );

        switch( mTask ) {
            case PREPARE_IMPORT:
                doPrepareImport();
                break;
            case IMPORT:
                ((MainActivity)mRunningContext).setScreenAlwaysOn( true );
                doImport( false );
                ((MainActivity)mRunningContext).forceRefresh();
                ((MainActivity)mRunningContext).setScreenAlwaysOn( false );
                break;
            case EXPORT:
                doExport();
                break;
            case GET_FILE_LIST:
                doSelectDirectory();
                break;
            case AUTHENTICATE:
                // launch authentication
                doAuthenticate();
                break;
            case UNLINK:
                // launch un-authentication
                doUnlink();
                break;
            default:
                Log.w( TAG, "FLIR: ImporterExporter task not recognized" );
                break;
        }
        // The abort flag is reset after every task, so an abort affects only the task that was
        // running when it was requested.
        mAborted = false;

        setInProgress( false );
    }

    /**
     * Sends the ImporterExporterUiHandler the command to update progress with given parameters.
     * 
     * @param label         | String      the module label of the status
     * @param current       | long        the amount of bytes passed
     * @param target        | long        the target value
     */
    public void updateStatus( String label, long current, long target ) {
        // some debugging
        if( Log.ENTRY )
            Log.entry( TAG, "updateStatus( label = " + label + ", current = " + current + ", target = "
                    + target + " )" );

        mStatusLabel = label;
        mProgressTotal = (int)current;
        mProgressTotalTarget = (int)target;

        // send progress update to the handler
        sendStatus( ImportExportMessageCode.PROGRESS_UPDATE );

        // clear the intermediate progress indicator
        mProgressIntermediate = NO_PROGRESS;
        mProgressIntermediateTarget = NO_PROGRESS;
    }

    /**
     * Sends the ImporterExporterUiHandler the command to update an intermediate status with given parameters.
     * 
     * @param current       | long      the amount of bytes passed
     * @param target        | long      the target value
     * @param total         | long      the total amount so far
     * @param totalTarget   | long      the final target value
     */
    public void updateIntermediateStatus( long current, long target, long total, long totalTarget ) {
        // some debugging
        if( Log.ENTRY )
            Log.entry( TAG, "updateStatus( current = " + current + ", target = " + target + ", total = "
                    + total + ", totalTaget = " + totalTarget + " )" );

        mProgressIntermediate = (int)current;
        mProgressIntermediateTarget = (int)target;

        mProgressTotal = (int)total;
        mProgressTotalTarget = (int)totalTarget;

        // send progress update to the handler
        sendStatus( ImportExportMessageCode.PROGRESS_UPDATE, this );
    }

    /**
     * Copies the input stream to the output stream and updates the status.
     * 
     * @param in                | InputStream       the incoming stream
     * @param out               | OutputStream      the outgoing stream
     * @param compressedSize    | long              the size of data in bytes
     * @param total             | long              the total amount of already transferred data
     * @param allTotal          | long              the amount of data to transfer
     * @return the total amount of transferred data in bytes
     * @throws Exception if the task was aborted
     */
    protected long streamTransfer( final InputStream in,
            final OutputStream out, final long compressedSize, long total,
            long allTotal ) throws Exception {
        // format the status labels
        final long filesize = compressedSize / SIZE_DIVIDER;
        final long totalKB = total / SIZE_DIVIDER;
        allTotal = allTotal / SIZE_DIVIDER;

        // reset the progress indicators
        updateIntermediateStatus( 0, filesize, totalKB, allTotal );

        // do actual file copy
        int currentS = 0;
        int readL;
        byte[] b = new byte[4096];
        long lastStatus = SystemClock.elapsedRealtime();
        do {
            readL = in.read( b );
            if( readL < 0 )
                break;
            currentS += readL;
            total += readL;
            out.write( b, 0, readL );
            out.flush();
            final long now = SystemClock.elapsedRealtime();
            // Progress is reported at most once per 250 ms, not once per 4096-byte chunk. The
            // short sleep after each report gives the UI handler time to drain its queue.
            if( now > lastStatus + PROGRESS_UPDATE_INTERVAL ) {
                updateIntermediateStatus( currentS / SIZE_DIVIDER, filesize, total / SIZE_DIVIDER,
                        allTotal );
                lastStatus = now;

                // sleep to allow handler to process the messages
                try {
                    Thread.sleep( 10 );
                } catch( InterruptedException e ) {
                    // An interrupt ends the copy quietly. The caller then gets the partial total
                    // rather than an exception.
                    break;
                }
            }

            // The abort flag is checked after each chunk has been written. The data already copied
            // stays in the output stream when the exception is thrown.
            if( mAborted ) {
                throw new Exception( "Task aborted" );
            }
        } while( readL > 0 );
        updateIntermediateStatus( currentS, compressedSize,
                total / SIZE_DIVIDER, allTotal );
        // The returned total is in bytes and includes the total passed in. It can be fed straight
        // into the next call.
        return total;
    }

    /**
     * Goes through mPreparedImportFiles and returns the entries that are not database files.
     *
     * @param files | List<DatasetDirectoryEntry>
     * @return | Vector<DatasetDirectoryEntry>
     */
    protected Vector<DatasetDirectoryEntry> filterDbFileOut( final List<DatasetDirectoryEntry> files ) {

        final Vector<DatasetDirectoryEntry> filteredFiles = new Vector<DatasetDirectoryEntry>();

        for( DatasetDirectoryEntry file : mPreparedImportFiles ) {

            if( !file.getName().endsWith( DB_FILE_EXTENSION ) ) {
                filteredFiles.add( file );
            }
        }

        return filteredFiles;
    }

    /**
     * Goes through mPreparedImportFiles and returns a list of DirectoryEntries with no directories
     * 
     * @param files | List<DirectoryEntries>
     * @return | Vector<DatasetDirectoryEntry>
     */
    protected Vector<DatasetDirectoryEntry> filterDirectoriesOut( final List<DatasetDirectoryEntry> files ) {

        final Vector<DatasetDirectoryEntry> filteredFiles = new Vector<DatasetDirectoryEntry>();

        for( DatasetDirectoryEntry file : mPreparedImportFiles ) {

            if( !file.isDirectory() ) {
                filteredFiles.add( file );
            }
        }

        return filteredFiles;
    }

    /**
     * Returns the age of the directory entry, or zero if it is unknown or negative.
     * 
     * @param entry | DatasetDirectoryEntry
     * @return long
     */
    private long getFileAge( DatasetDirectoryEntry entry ) {
        final long nowD = System.currentTimeMillis();

        final long modifiedS = entry != null ? entry.getModified() : -1;

        final long age = nowD - modifiedS;

        // Returns 0 for a null entry, a negative modification time or a time in the future. A zero
        // age passes every limit above zero. Example: modified 5000 ms ago gives an age of 5000.
        return (modifiedS < 0 || age < 0) ? 0 : age;

    }

    /**
     * Return all files which are younger than the selected filter.
     * 
     * @return Vector<DatasetDirectoryEntry>
     */
    protected Vector<DatasetDirectoryEntry> getFilteredFiles() {
        Log.entry( TAG, "getFilteredFiles()" );

        Log.d( TAG, "initial files amount=" + mPreparedImportFiles.size()
                + ", mFilter=" + Utils.millisToTime( mFilter ) );
        final Vector<DatasetDirectoryEntry> files2Import = new Vector<DatasetDirectoryEntry>();
        for( final DatasetDirectoryEntry file : mPreparedImportFiles ) {

            final long age = getFileAge( file );
            Log.d( TAG,
                    "analyse file: " + file.getName() + ", age=" + Utils.millisToTime( age ) );

            // Strict comparison. With the default Long.MAX_VALUE every file passes.
            if( age < mFilter ) {
                Log.d( TAG, "adding file: " + file.getName() );
                files2Import.add( file );
            }
        }

        return files2Import;
    }

    /**
     * Returns the time of last import. Returns zero as default.
     * 
     * @return long | the time of last import
     */
    private long getTimeOfLastImport() {
        long time = 0;

        // odebere informaci o poslednim importu, jako defaultni navratovu hodnotu pouzije 0
        if( mImportIdentifier != null ) {
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences( mRunningContext );

            // The preference key is the import identifier. 0 means no import has been recorded,
            // and without an identifier nothing is read.
            time = prefs.getLong( mImportIdentifier, 0 );
        }

        return time;
    }

    /**
     * Saves the time of complete import.
     */
    public void saveTimeOfLastImport() {

        if( mImportIdentifier != null ) {
            // ulozi informaci o poslednim importu
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences( mRunningContext );
            // commit() writes synchronously, so the time is stored before the method returns.
            prefs.edit().putLong( mImportIdentifier, System.currentTimeMillis() ).commit();
        }
    }

    /**
     * Abstract method that returns the saved directory.
     * 
     * @param isImport | boolean
     * @return DatasetDirectoryEntry
     */
    protected abstract DatasetDirectoryEntry getSavedDirectory( boolean isImport );

    protected abstract void saveDirectory( boolean isImport );

    /**
     * Returns null when the file exists and overwrite is false. With overwrite true an existing
     * file is left in place and returned as it is, since createNewFile does not replace it.
     */
    public File createImportFile( File dir, String filename, boolean overwrite ) throws IOException {
        final File file = new File( dir, filename );
        if( !overwrite && file.exists() )
            return null;

        file.createNewFile();
        if( !file.exists() ) {
            throw new IOException(
                    "Failed to create file: " + file );
        }

        return file;
    }

    /**
     * Updates the database for the imported directory and refreshes the main screen.
     *
     * @param dir the directory the files were imported to
     */
    public void importComplete( File dir ) {
        Log.entry( TAG, "importComplete(): dir = " + dir );

        if( dir != null ) {
            Log.d( TAG, "dir path = " + dir.getAbsolutePath() );
            sendStatus( ImportExportMessageCode.UPDATE_DATABASE );

            final SystemImage si = SystemImage.getInstance( mRunningContext );
            // This is the directory path with the system path removed, for example
            // "/s/FLIR/Import" with system path "/s/FLIR" gives "/Import". replace removes every
            // occurrence, not only a leading one.
            final String relDB = dir.getAbsolutePath().replace( SDManager.getSysPath(), "" );
            Log.d( TAG, "si.updateDB(): relDB=" + relDB );
            si.updateDB( dir.getAbsolutePath(), relDB );
            Log.d( TAG, "si.updateDB() DONE : relDB=" + relDB );

            ((MainActivity)mRunningContext).forceRefresh();
        }

        Log.exit( TAG, "importComplete(): file = " + dir );
    }

    public boolean isAborted() {
        return mAborted;
    }

    protected abstract void changeDirectory( DatasetDirectoryEntry dirEntry );

    protected abstract boolean parentDirectory();

    /**
     * Abstract method that performs authentication. Action is dependent on module implementing.
     */
    protected abstract void doAuthenticate();

    /**
     * Abstract method that performs unlink. Action is dependent on module implementing.
     */
    protected abstract void doUnlink();

    /**
     * Abstract method that performs import prepare steps. Action is dependent on module implementing.
     */
    protected abstract void doPrepareImport();

    /**
     * Abstract method that performs main import. Action is dependent on module implementing.
     * 
     * @param prepareImportFailed flag interpreted by the implementing classes
     */
    protected abstract void doImport( boolean prepareImportFailed );

    /**
     * Abstract method that performs export. Action is dependent on module implementing.
     */
    protected abstract void doExport();

    /**
     * Abstract method that performs directory selection. Action is dependent on module implementing.
     */
    protected abstract void doSelectDirectory();

    /**
     * With a trailing slash on dir1 the result also ends in a slash; without one it does not.
     * Example: ("a/", "b") gives "a/b/" and ("a", "b") gives "a/b".
     */
    protected String concatenateDirs( String dir1, String dir2 ) {
        if( dir1.endsWith( "/" ) )
            return dir1 + dir2 + "/";

        return dir1 + "/" + dir2;
    }

    protected void setDirectoryListing( DatasetDirectoryEntry root, DatasetDirectoryEntry parent,
            Vector<DatasetDirectoryEntry> dirEntries ) {
        mCurrentDirectoryRoot = root;
        mCurrentDirectoryParent = parent;
        mCurrentDirectoryEntries = dirEntries;

        // The listing update is posted only in directory selection mode, where the adapter exists.
        if( mDirectoryAdapter != null )
            sendStatus( ImportExportMessageCode.UPDATE_DIRECTORY_LISTING );

        // Every listing change saves the current directory at once, which is why onBackPressed has
        // to save again to undo it.
        saveDirectory( isImporting );
    }

    protected void showToast( final String message ) {
        sendStatus( ImportExportMessageCode.TOAST, message );
    }

    void setupImportFilter() {
        final long timeOfLastImportD = getTimeOfLastImport();
        // Age since the last import, clamped to zero when the clock has moved back. With no
        // recorded import it is 0. File ages are never negative, so "fileAge < 0" never holds and
        // the since-last-import bucket stays empty.
        long age = timeOfLastImportD > 0 ? System.currentTimeMillis() - timeOfLastImportD : 0;
        age = age >= 0 ? age : 0;

        final boolean[] labelsToRemove = {
                false, false, true, true, true, true, true, true, true, true
        };
        // all, since last import, 30 min, 1 h, 3 h, 1 day, 2 days, 1 week, 2 weeks, 4 weeks
        final long[] ages = {
                Long.MAX_VALUE, age, 1800000L, 3600000L, 10800000L,
                86400000L, 172800000L, 604800000L, 1209600000L,
                2419200000L
        };

        // The string array must have at least as many entries as the limits, in the same order.
        // Each entry is a format string that takes the file count.
        final String[] labels = getResources().getStringArray( ArrayResources.ImportFilterOptions );
        final int[] counts = new int[ages.length];
        final boolean[] isLabelListed = new boolean[ages.length];

        // analyze the age of every file and increment all the appropriate
        // buckets
        int labelCount = 0;
        for( DatasetDirectoryEntry entry : mPreparedImportFiles ) {
            final long fileAge = getFileAge( entry );

            for( int i = 0; i < ages.length; i++ ) {
                if( fileAge < ages[i] ) {
                    counts[i]++;
                }
            }
        }
        for( int i = 0; i < ages.length; i++ ) {
            // One is taken off every bucket when the prepared list includes the database file,
            // whether or not that file fell into the bucket. A count can drop to -1, and such a
            // bucket is then treated as empty.
            final int diff = mPreparedImportIncludesDBFile ? 1 : 0;
            counts[i] -= diff;

            // A label is listed in two cases. The first two options (all, since last import) are
            // listed whenever they have files. The fixed ages are listed only if they add files
            // beyond the bucket just before them. Example: counts all=10, since-last=3, 30 min=0,
            // 1 h=4, 3 h=4, 1 day=7 lists all, since-last, 1 h and 1 day. 3 h is dropped because
            // it adds nothing over 1 h.
            if( (!labelsToRemove[i] && counts[i] > 0)
                    || (counts[i] > 0 && counts[i] > (i > 0 ? counts[i - 1] : 0)) ) {
                isLabelListed[i] = true;
                labelCount++;
            }
        }

        final long[] ageMap = new long[labelCount];
        final String[] finalLabels = new String[labelCount];

        // allocate the filter indices
        labelCount = 0;
        // The second pass fills ageMap and finalLabels with the same index. The dialog item index
        // therefore picks the matching age limit in the click handler.
        for( int i = 0; i < ages.length; i++ ) {
            if( isLabelListed[i] && counts[i] > 0 ) {
                ageMap[labelCount] = ages[i];

                finalLabels[labelCount] = String.format( labels[i], counts[i] );

                labelCount++;
            }
        }

        if( labelCount == 0 ) {
            // nothing to import
            showToast( mRunningContext.getString( StringResources.ToastNoImagesToImport ) );
            finish();
        } else {
            final WorkingDirectoryButton dialogTitleView = new WorkingDirectoryButton(
                    mRunningContext );
            dialogTitleView.setBackgroundResource( AppResources.DrawableIds.selectable_background_flir );

            // show dialog and wait for accept / cancel
            new AlertDialog.Builder( mRunningContext )
                    .setCustomTitle( dialogTitleView )
                    .setOnCancelListener( new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( DialogInterface dialog ) {
                            // Cancelling the dialog still starts the import task, but in the
                            // aborted state set by failImport.
                            failImport();
                        }
                    } )
                    .setItems( finalLabels, new DialogInterface.OnClickListener() {
                        public void onClick( DialogInterface dialog, int item ) {
                            // The chosen limit becomes mFilter, the maximum file age in
                            // milliseconds for getFilteredFiles.
                            startImport( ageMap[item] );
                        }
                    } ).show();
        }
    }

    protected void failImport() {
        Log.entry( TAG, "failImport()" );

        // mAborted is set before the thread starts so doImport sees the abort from its first
        // check. run() clears the flag again when the task returns.
        mAborted = true;
        mTask = ImportExportTaskCodes.IMPORT;
        startTask();
    }

    protected int getWorkfoldersCount( List<DatasetDirectoryEntry> entries ) {
        int workfolderCount = 0;
        for( DatasetDirectoryEntry entry : mPreparedImportFiles ) {
            // Directories named ROOT, in any letter case, are not counted as workfolders.
            final boolean isRoot = "ROOT".equalsIgnoreCase( entry.getName() );
            if( entry.isDirectory() && !isRoot ) {
                workfolderCount++;
            }
        }
        return workfolderCount;
    }

    protected long getTotalImportFileSize() {
        long importTotalSize = 0;
        // A null prepared list gives a total of 0.
        if( mPreparedImportFiles != null ) {
            for( DatasetDirectoryEntry entry : mPreparedImportFiles ) {
                importTotalSize += entry.getSize();
            }
        }

        return importTotalSize;
    }

    protected void startImport( long filter ) {
        String targetPath = WorkingDirectoryButton.getWorkingDirectory( mRunningContext );
        // Importing straight into the external storage root is refused. A toast is shown and the
        // import task is then run in the aborted state.
        if( new File( targetPath ).equals( Environment.getExternalStorageDirectory() ) ) {
            if( mRunningContext != null ) {
                showToast( mRunningContext.getString( StringResources.message_dont_import_to_root ) );
            }
            failImport();
            return;
        }

        mFilter = filter;
        mImportTarget = targetPath;

        mTask = ImportExportTaskCodes.IMPORT;
        startTask();
    }

    private void printDirectoryEntries( List<DatasetDirectoryEntry> files ) {

        if( Log.DEBUG ) {
            Log.entry( TAG, ">>>> printDirectoryEntries" );
            for( DatasetDirectoryEntry entry : files ) {
                Log.d( TAG, "getID=" + entry.getID() );
                Log.d( TAG, "getName=" + entry.getName() );
                Log.d( TAG, "getPath=" + entry.getPath() );
                Log.d( TAG, "getParentDirName=" + entry.getParentDirName() );
                Log.d( TAG, "isDirectory=" + entry.isDirectory() );
                Log.d( TAG, "getModified=" + entry.getModified() );
                Log.d( TAG, "getSize=" + entry.getSize() );
            }

            Log.exit( TAG, "<<<< printDirectoryEntries" );
        }
    }

    /**
     * Method used in import to handle setting up import file filter based on workfolder
     */
    void selectCameraWorkfolderToImport() {
        // 1. select only directories
        List<DatasetDirectoryEntry> allDirs = new ArrayList<DatasetDirectoryEntry>();
        for( DatasetDirectoryEntry entry : mPreparedImportFiles ) {
            if( entry.isDirectory() ) {
                allDirs.add( entry );
            }
        }

        // find all directories which includes any file
        List<DatasetDirectoryEntry> dirsList = new ArrayList<DatasetDirectoryEntry>();
        for( DatasetDirectoryEntry entry : allDirs ) {
            if( hasAnyFiles( entry ) ) {
                dirsList.add( entry );
            }
        }

        // debug values
        Log.d( TAG, "Print all DIRS" );
        printDirectoryEntries( dirsList );

        Log.d( TAG, "Print all files ready to import: DIRS & FILES" );
        printDirectoryEntries( mPreparedImportFiles );

        // No workfolder holds files: the prepared list, including any database file, is left as it
        // is.
        if( dirsList.size() == 0 ) { // no workfolder has files
            mIsMultiWorkfoldersImport = false;
        } else if( dirsList.size() == 1 ) {
            mIsMultiWorkfoldersImport = false;

            // 2. Only one workfolder has files
            String workfolderToImport = dirsList.get( 0 ).getName();
            String[] workfoldersToImport = { workfolderToImport };
            updateFilesToImport( workfoldersToImport );

            Log.d( TAG, "Print FILTERED files ready to import: DIRS & FILES (from 1 workfolder)" );
            printDirectoryEntries( mPreparedImportFiles );

        } else {
            // 3. Many workfolders has file
            final String[] workfolders = new String[dirsList.size()];
            // Both arrays share an index, so a checked index in the dialog maps back to the plain
            // folder name. Example: "A" and "A (3)".
            final String[] workfoldersWithCount = new String[dirsList.size()];
            int i = 0;
            for( DatasetDirectoryEntry entry : dirsList ) {
                String workfolder = entry.getName();
                final int fileCount = countFilesInWorkfolder( workfolder );
                workfolders[i] = workfolder;
                workfoldersWithCount[i] = workfolder + " (" + fileCount + ")";
                i++;
            }

            // Several workfolders hold files: the user picks them. setupImportFilter then runs
            // from the callback, which is why this branch returns early.
            ImportDialogBuilder.getInstance().createCheckboxesDialog( mRunningContext,
                    mRunningContext.getString( StringResources.DialogChooseWorkfolderTitle ),
                    workfoldersWithCount, new CheckboxesDialogCallback() {

                        @Override
                        public void selectedIndexes( int[] indexes ) {

                            List<String> workfoldersToImport = new ArrayList<String>();

                            for( int i = 0; i < indexes.length; i++ ) {
                                workfoldersToImport.add( workfolders[indexes[i]] );
                                Log.d( TAG,
                                        "Selected workfolder[" + i + "]=" + workfolders[indexes[i]] );
                            }

                            // Choosing nothing leaves an empty list. setupImportFilter then shows
                            // the nothing-to-import toast and finishes.
                            mIsMultiWorkfoldersImport = workfoldersToImport.size() > 1 ? true
                                    : false;

                            String[] arr = new String[workfoldersToImport.size()];
                            workfoldersToImport.toArray( arr );
                            updateFilesToImport( arr );

                            Log.d( TAG,
                                    "Print FILTERED files ready to import: DIRS & FILES (from MANY workfolders)" );
                            printDirectoryEntries( mPreparedImportFiles );

                            // Now continue with original workflow
                            setupImportFilter();
                        }

                        @Override
                        public void cancelled() {
                            failImport();
                        }
                    } ).show();

            return;

        }

        // Now continue with original workflow
        setupImportFilter();

    }

    private int countFilesInWorkfolder( String workfolderName ) {
        int count = 0;
        for( DatasetDirectoryEntry entry : mPreparedImportFiles ) {
            boolean isFile = !entry.isDirectory();
            // Folders are matched by parent directory name only. Files under same-named folders in
            // different places are counted together.
            if( isFile && entry.getParentDirName().equals( workfolderName ) ) {
                count++;
            }
        }
        return count;
    }

    /**
     * Determines if DatasetDirectoryEntry has any files
     * 
     * @param dir | DatasetDirectoryEntry
     * @return boolean
     */
    private boolean hasAnyFiles( DatasetDirectoryEntry dir ) {

        boolean retval = false;
        for( DatasetDirectoryEntry entry : mPreparedImportFiles ) {

            boolean isFile = !entry.isDirectory();
            // A directory counts as non-empty only if at least one non-directory entry names it as
            // its parent. Nested subdirectories alone do not count.
            if( isFile && entry.getParentDirName().equals( dir.getName() ) ) {
                return true;
            }
        }
        return retval;
    }

    private void updateFilesToImport( String[] workfoldersToImport ) {
        final Vector<DatasetDirectoryEntry> newPreparedImportFiles = new Vector<DatasetDirectoryEntry>();

        for( DatasetDirectoryEntry entry : mPreparedImportFiles ) {
            boolean isFile = !entry.isDirectory();
            if( isFile ) {
                if( isStringOnTheList( workfoldersToImport, entry.getParentDirName() ) ) {
                    newPreparedImportFiles.add( entry );
                }
            }
        }

        // The rebuilt list holds only non-directory entries from the chosen workfolders. The
        // database-file flag is cleared, so setupImportFilter subtracts nothing from its counts.
        mPreparedImportIncludesDBFile = false;
        mPreparedImportFiles = newPreparedImportFiles;
    }

    private boolean isStringOnTheList( String[] values, String value ) {
        for( int i = 0; i < values.length; i++ ) {
            // Elements of values must be non-null. A null value simply never matches.
            if( values[i].equals( value ) ) {
                return true;
            }
        }
        return false;
    }

}
