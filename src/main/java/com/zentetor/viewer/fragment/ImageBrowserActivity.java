/*
 * Shows the files of a working directory as a scalable, sortable thumbnail grid inside the
 * MainActivity returned by getActivity(), and lets the user open, report, share, delete and import
 * items. onCreate resolves the directory, onCreateView builds the grid and its
 * ImageBrowserAdapter, and onResume puts a sort spinner into the action bar, which onPause removes
 * again. setToolbar is the one switch between browsing and multi-select: it stores mSubToolBar,
 * clears the selection and starts the matching ActionMode callback. When a report or delete action
 * mode closes without a back press, its callback runs the action and then returns to browsing.
 * mParent must be set in onCreate and mGridAdapter in onCreateView before the listeners, callbacks
 * and menu handlers run, because they all use both fields.
 */
package com.zentetor.viewer.fragment;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.Display;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Toast;

import com.zentetor.resources.AppResources;
import com.zentetor.flirone.sdk.util.FlashlightHandler;
import com.zentetor.flirsdk.gui.FlirBuilder;
import com.zentetor.flirsdk.sample.meterlink.OnKeyBackEventDispatchedListener;
import com.zentetor.flirsdk.sample.meterlink.fragmet.LogViewFragment;
import com.zentetor.flirsdk.sample.meterlink.fragmet.data.BackStackTagDefinition;
import com.zentetor.flirsdk.sample.meterlink.view.WorkingDirectoryButton;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.MainActivity;
import com.zentetor.viewer.SystemImage;
import com.zentetor.viewer.Utils;
import com.zentetor.viewer.fragment.task.MapLoaderTask;
import com.zentetor.viewer.interfaces.SortMode;
import com.zentetor.viewer.manager.ImageBrowserAdapter;
import com.zentetor.viewer.manager.ShareCallback;
import com.zentetor.viewer.manager.data.Dataset;
import com.zentetor.viewer.manager.data.DatasetDataItem;
import com.zentetor.viewer.view.ImageBrowserGrid;
import com.zentetor.viewer.view.SortModeSpinner;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Acts as the image provider for MapLoaderTask and as the listener for ShareCallback. The
 * overridden getImages, getActiveDataset and onModeFinished are the hooks those collaborators or
 * the base class call back into.
 */
public class ImageBrowserActivity extends FlirActivity implements MapLoaderTask.MapImageProviderInterface, ShareCallback.ShareCallbackListener {
    
    private static final String TAG = "ImageBrowserActivity";
    
    // CONSTANTS
    static final String EXTRA_INDEX = "com.zentetor.viewer.fragment.ImageBrowserActivity.index";
    /**
     * Directory argument: onCreate prefers it over the saved working directory, and viewItemAt
     * passes the opened file's parent directory under this key to the gallery.
     */
    public static final String EXTRA_PATH = "com.zentetor.viewer.fragment.ImageBrowserActivity.path";
    public static final String KEY_SELECTED_FILES = "selected_files";
    /**
     * Default for the saved preview scale. setScale always clamps it: with a 100 px thumbnail on a
     * 1080 px smaller side, 100 × 100 = 10000 ≥ 540 − 8, so the scale becomes 532 / 100 = 5.32.
     */
    private static final float DEFAULT_SCALE = 100f;
    private static final SortMode DEFAULT_SORT_MODE = SortMode.NAME;
    /**
     * Values stored in mSubToolBar. Any value other than SUB_TOOLBAR_NONE means multi-select mode,
     * and setToolbar starts the matching action mode.
     */
    public static final int SUB_TOOLBAR_NONE = 0;
    public static final int SUB_TOOLBAR_REPORT = 1;
    public static final int SUB_TOOLBAR_SHARE = 2;
    public static final int SUB_TOOLBAR_DELETE = 3;
    // UI
    private ImageBrowserGrid mGridView;
    private ImageBrowserAdapter mGridAdapter;
    
    // REFERENCES
    private MainActivity mParent;
    
    /**
     * Unlike the report and delete callbacks this one isn't final, because ShareCallback needs
     * mParent, which only exists once onCreate has run.
     */
    private ActionMode.Callback mActionModeShareCallback;
    
    // STATES
    private SortMode mSelectedSortMode = DEFAULT_SORT_MODE;
    private boolean mSortModeReversed = false; 
    private ActionMode mCurrentActionMode;
    /**
     * Item name that onClickCancel reopens after cancelling. setToolbar resets it to null each
     * time it switches to SUB_TOOLBAR_NONE.
     */
    private String mEditOnCancel = null;
    private String mCurrentPath;
    /**
     * Current sub-toolbar mode. It is read by the click listener, onBackPressed and setToolbar to
     * decide between browsing and selecting.
     */
    private int mSubToolBar = SUB_TOOLBAR_NONE;
    /**
     * Time in milliseconds of the previous back press, compared in onBackPressed to require two
     * presses within 2000 ms before exiting.
     */
    private long mLastBackPressed = 0L;
    /**
     * Thumbnail scale factor, always stored already clamped by setScale. onCreateView loads it
     * from preferences and onPause saves it.
     */
    private float mPreviewScale = 1;
    /**
     * Holds the same factor as mPreviewScale as a scale matrix, kept in step by setScale and
     * handed out by getPreviewMatrix.
     */
    private Matrix mPreviewMatrix = new Matrix();
    /**
     * The current path lookup thread. findImageByPathAndSelect interrupts the previous one before
     * starting another, and onDestroyView interrupts and drops it.
     */
    private Thread mFindImageThread;

    /**
     * Report selection session. Pressing Create Report only finishes the mode, and the report is
     * built in onDestroyActionMode, so any close not flagged by the back listener creates a
     * report.
     */
    private final ActionMode.Callback mActionModeReportCallback = new ActionMode.Callback() {

        // Reset in onCreateActionMode so every session starts out non-cancelled.
        private boolean mIsBackPressed = false;

        /**
         * Listener that will be notified when back button is pressed
         */
        private final OnKeyBackEventDispatchedListener mBackListener = new OnKeyBackEventDispatchedListener() {

            @Override
            public void onKeyBackEvent() {

                // MainActivity calls this while the listener is registered, which marks the
                // session's closing as a cancel.
                mIsBackPressed = true;
            }
        };

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // Only the report button is consumed. Finishing the mode triggers onDestroyActionMode,
            // which does the actual work.
            if (item.getItemId() == AppResources.IdResources.ToolButtonCreateReport) {
                // Close action mode
                mode.finish();

                return true;
            }

            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            mode.getMenuInflater().inflate(AppResources.LayoutResources.imagebrowser_contextmenu_report, menu);
            mIsBackPressed = false;
            // Registered for the lifetime of the mode, and unregistered again in
            // onDestroyActionMode.
            mParent.setOnKeyBackEventListener(mBackListener);
            
            return true;
        }

        /**
         * Calls main activity to create report
         */
        private void onClickCreateReport() {

            Dataset selectedDataset = mGridAdapter.getSelected(true);
            // Filters the selection in place before the checks below. If every selected item is
            // rejected, the size becomes 0 and the user gets the "no images" notice instead of a
            // report.
            int rejections = removeNonreportableFiles(selectedDataset);
            
            // Notify user about missing or invalid files
            if (selectedDataset == null || selectedDataset.size() == 0) {
                Utils.notifyUser(mParent, mParent.getString(AppResources.StringResources.NoImagesSelected));
                
                return;
            }
            else if (rejections > 0) {
                // When only some items are rejected, the user is warned, but the report still goes
                // ahead with the remaining items.
                Utils.notifyUser(mParent, mParent.getString(AppResources.StringResources.InvalidFilesSelected));                
            }

            // Call main activity
            mParent.onCreateReport(selectedDataset);
            setToolbar(SUB_TOOLBAR_NONE);
        }
        
        // Walks from the last index down so that removing an item never shifts an index that is
        // still to be visited. With three items where index 1 is a non-reportable file, i = 2 is
        // kept, i = 1 is removed, and i = 0 is still at 0. Groups are never removed. A null
        // dataset returns 0.
        private int removeNonreportableFiles(Dataset dataset) {
            int rejections = 0;
            
            if (dataset != null) {
                for (int i = dataset.size() - 1; i >= 0; i--) {
                    DatasetDataItem item = dataset.getByIndex(i);
                    if (!item.isGroup() && !Utils.isReportableFile(item.getName())) {
                        // Remove selected items which shouldn't be reported
                        dataset.remove(item);
                        rejections += 1;
                    }
                }
            }
            
            return rejections;
        }
        
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Backpressed causes cancel, else create report
            if (!mIsBackPressed) {
                onClickCreateReport();
            }

            // Unregister back listener
            mParent.setOnKeyBackEventListener(null);

            // Cleared so that updateContextTitle stops writing to a finished mode.
            mCurrentActionMode = null;
            setToolbar(SUB_TOOLBAR_NONE);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu wasn't changed.
            return false;
        }
    };

    /**
     * Delete selection session, built the same way as the report one: closing without a back press
     * opens the delete confirmation through onClickDeleteSelected.
     */
    private final ActionMode.Callback mActionModeDeleteCallback = new ActionMode.Callback() {

        private boolean mIsBackPressed = false;

        /**
         * Listener that will be notified when back button is pressed
         */
        private final OnKeyBackEventDispatchedListener mBackListener = new OnKeyBackEventDispatchedListener() {

            @Override
            public void onKeyBackEvent() {
                mIsBackPressed = true;
            }
        };

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            
            // Only the delete button is consumed, and finishing the mode leads to
            // onDestroyActionMode.
            if (item.getItemId() == AppResources.IdResources.ToolButtonDeleteSelected) {
                // Close action mode
                mode.finish();

                return true;
            }

            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            mode.getMenuInflater().inflate(AppResources.LayoutResources.imagebrowser_contextmenu_delete, menu);
            mIsBackPressed = false;
            mParent.setOnKeyBackEventListener(mBackListener);

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Backpressed causes cancel, else delete
            if (!mIsBackPressed) {
                // This shows the confirmation dialog. The files themselves are deleted later, only
                // if the user confirms.
                onClickDeleteSelected();
            }

            // Unregister back listener
            mParent.setOnKeyBackEventListener(null);

            mCurrentActionMode = null;
            setToolbar(SUB_TOOLBAR_NONE);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    };

    /**
     * Long press handler for grid items. A log session opens a LogViewFragment dialog with the
     * item name as its filename argument.
     */
    private final AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView <?> parent, View view, int position, long id) {

            DatasetDataItem item = (DatasetDataItem)mGridAdapter.getItem(position);
            // A long press opens the log dialog only for named log sessions that are not grabs. It
            // returns true only when the dialog is opened, so only that press is reported as consumed.
            if (item.getName() != null && item.isLogSession() && !item.isGrab(mParent)) {

                Bundle args = new Bundle();
                args.putString(LogViewFragment.EXTRA_FILENAME, item.getName());

                LogViewFragment fragment = new LogViewFragment();
                fragment.setArguments(args);

                fragment.show(mParent.getSupportFragmentManager(), "export_dialog");
                // The parent is refreshed right after the dialog is shown.
                mParent.forceRefresh();
                return true;
            }

            return false;
        }
    };

    /**
     * In browsing state (nothing checked and no sub-toolbar), a tap enters directories or opens
     * files. Otherwise the tap toggles the item's selection.
     */
    private final AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView <?> parent, View view, int pos, long id) {

            DatasetDataItem item = (DatasetDataItem)mGridAdapter.getItem(pos);
            if (!mGridAdapter.hasCheckedItems() && !isSubToolbarEnabled()) {

                // Change current working directory?
                if (item != null && item.isDirectory()) {

                    // Stored so that setToolbar's context tip shows the new directory.
                    mCurrentPath = item.getName();
                    mGridAdapter.changeDirectory(mCurrentPath);
                }
                else {

                    // Display image fragment
                    viewItemAt(pos);
                }
                return;
            }

            // An item whose ID is "PARENT" can't be selected.
            if (!"PARENT".equals(item.getID())) {
                
                toggleSelection(pos);
            } 
         }
    };

    /**
     * Lists the import sources from getImportItems. The first two positions are fixed, and the
     * rest are matched by label because their positions shift with the services enabled in
     * preferences. The data-traffic warning is shown right after the dialog opens, whatever the
     * user picks.
     */
    private void displayImportOptions() {

        final String[] importItems = getImportItems();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mParent).setTitle(AppResources.StringResources.import_samples_dialog_title)
                .setItems(importItems, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Import sample data?
                        String styledName = importItems[which];
                        FlirActivity fragment = null;
                        // Position 0 is always the samples entry and position 1 the camera entry,
                        // which switches the drawer to instruments.
                        if (which == 0) {
                            displayImportSampleOptions();
                        }
                        else if (which == 1) {
                            mParent.selectItem(MainActivity.DRAWER_INSTRUMENTS);
                        }
                        else if (styledName.equals(getString(AppResources.StringResources.import_option_ftp))) {
                            fragment = new FTPManager();
                        }
                        else if (styledName.equals(getString(AppResources.StringResources.import_option_boxnet))) {
                            fragment = new BoxNetManager();
                        }
                        else if (styledName.equals(getString(AppResources.StringResources.ToolButtonDropbox))) {
                            fragment = new DropboxManager();
                        }
                        
                        // Only the FTP, Box and Dropbox managers get the import flag and the
                        // current working directory as the import target.
                        if (fragment != null) {
                            Bundle args = new Bundle();
                            args.putBoolean("extra_import", true);
                            args.putString("extra_import_target_dir", WorkingDirectoryButton.getWorkingDirectory(mParent));
                            fragment.setArguments(args);
                            mParent.setMainFragment(fragment);
                        }
                    }
                });
        
        alertDialog.show();

        notifyRequireData();
    }

    /**
     * Offers the four sample categories. The chosen index is passed to FTPManager as the samples
     * import extra, because the array order matches the OPTION_ constants.
     */
    private void displayImportSampleOptions() {

        final int OPTION_GENERIC = 0;
        final int OPTION_BUILDING_DIAGNOSTICS = 1;
        final int OPTION_ELECTRICAL_MECHANICAL = 2;
        final int OPTION_SCIENCE_RND = 3;
        CharSequence[] sampleOptions = new CharSequence[4];
        sampleOptions[OPTION_GENERIC] = getString(AppResources.StringResources.sample_import_generic);
        sampleOptions[OPTION_BUILDING_DIAGNOSTICS] = getString(AppResources.StringResources.sample_import_building_diagnostics);
        sampleOptions[OPTION_ELECTRICAL_MECHANICAL] = getString(AppResources.StringResources.sample_import_electrical_mechanical);
        sampleOptions[OPTION_SCIENCE_RND] = getString(AppResources.StringResources.sample_import_science_rnd);

        WorkingDirectoryButton title = new WorkingDirectoryButton(mParent);
        title.setBackgroundResource(AppResources.DrawableIds.selectable_background_flir);
        new FlirBuilder(mParent)
        .setCustomTitle(title)
        .setItems(sampleOptions, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                String workingDir = WorkingDirectoryButton.getWorkingDirectory(mParent);
                // Importing into a directory named FLIR (in any case) is refused: /sdcard/FLIR
                // reopens this dialog with a notice, while /sdcard/FLIR/site1 goes ahead.
                if (new File(workingDir).getName().equalsIgnoreCase("FLIR")) {
                    displayImportSampleOptions();
                    Utils.notifyUser(mParent, mParent.getString(AppResources.StringResources.message_dont_import_to_root));
                    return;
                }

                FTPManager fragment = new FTPManager();
                Bundle args = new Bundle();
                args.putBoolean("extra_import", true);
                args.putInt("com.zentetor.viewer.fragment.FTPManager.Extra.importSamples", which);
                args.putString("extra_import_target_dir", workingDir);
                fragment.setArguments(args);
                mParent.setMainFragment(fragment);
                
            }
        }).show();
    }

    /**
     * Builds a compact list with no gaps: samples and camera always come first, and each enabled
     * service takes the next free slot. With FTP off and Box and Dropbox on, the result is
     * [samples, camera, Box, Dropbox] with length 4.
     */
    private String[] getImportItems() {

        final int MAX_IMPORT_OPTIONS = 5;
        final int OPTION_SAMPLES = 0;
        final int OPTION_CAMERA = 1;
        final int OPTION_FTP = 2;
        final int OPTION_BOXNET = 3;
        final int OPTION_DROPBOX = 4;
        CharSequence[] importItems = new CharSequence[MAX_IMPORT_OPTIONS];
        importItems[OPTION_SAMPLES] = mParent.getString(AppResources.StringResources.import_option_samples);
        importItems[OPTION_CAMERA] = mParent.getString(AppResources.StringResources.import_option_camera);
        importItems[OPTION_FTP] = null;
        importItems[OPTION_BOXNET] = null;
        importItems[OPTION_DROPBOX] = null;
        
        // Counts the filled slots. It starts at 2 for the two fixed entries, so an enabled FTP
        // entry lands in slot 2, the same as itemIdx at that point.
        int itemIdx = 2;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mParent);
        if (prefs.getBoolean(getString(AppResources.StringResources.key_ftp_enabled), false)) {
            importItems[OPTION_FTP] = getString(AppResources.StringResources.import_option_ftp);
            itemIdx += 1;
        }
        
        if (prefs.getBoolean(getString(AppResources.StringResources.key_boxnet_enabled), false)) {
            importItems[itemIdx] = getString(AppResources.StringResources.import_option_boxnet);
            itemIdx += 1;
        }
        
        if (prefs.getBoolean(getString(AppResources.StringResources.key_dropbox_enabled), false)) {
            importItems[itemIdx] = getString(AppResources.StringResources.ToolButtonDropbox);
            itemIdx += 1;
        }
        
        String[] importItemsStyled = new String[itemIdx];
        // Copies only the filled prefix. The elements come from getString, so they are Strings and
        // fit the String array.
        System.arraycopy(importItems, 0, importItemsStyled, 0, importItemsStyled.length);

        return importItemsStyled;
    }

    /**
     * Smaller side of the default display in pixels, used by setScale as the base for its clamp
     * limits.
     */
    @SuppressWarnings("deprecation")
    private int getScreenSizeMin() {
        
        Display display = mParent.getWindowManager().getDefaultDisplay();
        return Math.min(display.getWidth(), display.getHeight());
    }

    private boolean isSubToolbarEnabled() {

        return mSubToolBar != SUB_TOOLBAR_NONE;
    }

    private void notifyRequireData() {

        // Warns on any connection type other than Wi-Fi.
        if (Utils.getConnectionType(mParent) != ConnectivityManager.TYPE_WIFI) {
            Utils.notifyUser(mParent, mParent.getString(AppResources.StringResources.RequiresDataTraffic));
        }
    }

    /**
     * Only enters delete selection mode. The files are deleted once the action mode closes and the
     * user confirms.
     */
    private void onClickDelete() {
        
        setToolbar(SUB_TOOLBAR_DELETE);
    }

    private void onClickDeleteSelected() {
        
        // Check if files are selected
        final Dataset selectedItems = mGridAdapter.getSelected(false);
        // With nothing selected, a toast is shown and no dialog appears.
        int length = selectedItems.size();
        if (length == 0) {
            Toast.makeText(mParent, AppResources.StringResources.NoImagesSelected, Toast.LENGTH_LONG).show();
            return;
        }

        // Display confirmation dialog
        String message = selectedItems.firstElement().getName();
        // One item is named in the message, while several are counted, for example "3" for three
        // selected items.
        if (length == 1) {
            message = String.format(getString(AppResources.StringResources.AreYouSureYouWantToDelete_file), message);
        }
        else {
            message = String.format(getString(AppResources.StringResources.AreYouSureYouWantToDelete_files), length);
        }
        
        new FlirBuilder(mParent)
        .setCustomTitle(null)
        .setMessage(message)
        .setCancelable(true)
        .setPositiveButton(AppResources.StringResources.Yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // performDeleteSelected adds up each item's delete() result. A total of 0 or less
                // shows the failure toast, and a partial success shows nothing.
                if (performDeleteSelected(selectedItems) <= 0) {
                    Toast.makeText(mParent, AppResources.StringResources.FailedToDelete, Toast.LENGTH_LONG).show();
                }
            }
        })
        .setNegativeButton(AppResources.StringResources.No, null)
        .show();
    }

    private void onClickReport() {

        setToolbar(SUB_TOOLBAR_REPORT);
    }

    private void onClickShare() {

        setToolbar(SUB_TOOLBAR_SHARE);
    }

    /**
     * Synchronized on this instance, like setToolbar, which it calls. After deleting, it removes
     * empty IIGs, refreshes the parent and the adapter, and leaves selection mode.
     */
    private synchronized int performDeleteSelected(Dataset selectedItems) {

        int count = 0;
        for (DatasetDataItem item : selectedItems) {
            count += item.delete();
        }

        // Remove empty IIGs
        SystemImage.getInstance(mParent).removeEmptyIIGs();

        mParent.forceRefresh();

        // Update gui
        mGridAdapter.notifyDataSetChanged();
        setToolbar(SUB_TOOLBAR_NONE);

        return count;
    }

    /**
     * Each call clears the selection and turns the adapter's selection mode on or off. For a
     * non-NONE value it also starts the matching action mode and sets the selection count in its
     * title.
     */
    private synchronized void setToolbar(int subToolbar) {

        mSubToolBar = subToolbar;
        mGridAdapter.setSelectionMode(mSubToolBar != SUB_TOOLBAR_NONE);
        mGridAdapter.unselectAll();

        // In selection mode, the tip is the multi-select hint. Otherwise the embedded assignment
        // first sets mEditOnCancel to null, so the conditional then yields mCurrentPath.
        setContextTip(mSubToolBar != SUB_TOOLBAR_NONE ? mParent.getString(AppResources.StringResources.ContextTip_ImageBrowser_SelectMultiple)
                                                     : (mEditOnCancel = null) != null ? mEditOnCancel : mCurrentPath);

        // Display correct Action mode
        mCurrentActionMode = null;
        // Returning to SUB_TOOLBAR_NONE starts no mode. It only refreshes the grid and returns
        // before updateContextTitle.
        switch (mSubToolBar) {

            case SUB_TOOLBAR_DELETE:
                mCurrentActionMode = mParent.startActionMode(mActionModeDeleteCallback);
                break;

            case SUB_TOOLBAR_REPORT:
                mCurrentActionMode = mParent.startActionMode(mActionModeReportCallback);
                break;

            case SUB_TOOLBAR_SHARE:
                mCurrentActionMode = mParent.startActionMode(mActionModeShareCallback);
                break;

            case SUB_TOOLBAR_NONE:
            default:
                mGridAdapter.notifyDataSetChanged();
                return;
        }

        // Right after unselectAll, the title shows a count of 0.
        updateContextTitle();
    }

    /**
     * Flips one item's checked state, invalidates the adapter's data set so the grid redraws, and
     * updates the count in the action mode title.
     */
    private void toggleSelection(int pos) {

        boolean checked = !mGridAdapter.isItemChecked(pos);
        mGridAdapter.setItemChecked(pos, checked);
        mGridAdapter.notifyDataSetInvalidated();

        updateContextTitle();
    }

    private void updateContextTitle() {

        // Does nothing outside an action mode or before the adapter exists. The string resource is
        // used as a format pattern that receives the selected count.
        if (mCurrentActionMode != null && mGridAdapter != null) {

            int number = mGridAdapter.getSelectedCount();
            String title = mParent.getString(AppResources.StringResources.library_selectedNumber);
            mCurrentActionMode.setTitle(String.format(title, number));
        }
    }

    /**
     * Picks a viewer by file type: PDFs go to PDFManager, CSVs to an external text/csv viewer, and
     * anything else with a name opens the gallery for the file's directory at this grid position.
     */
    private void viewItemAt(int pos) {

        DatasetDataItem imageDataItem = (DatasetDataItem)mGridAdapter.getItem(pos);
        String filePath = imageDataItem.getName();

        // Is a pdf file?
        if (Utils.isFilePDF(filePath)) {

            PDFManager.displayPDF(mParent, filePath);
            return;
        }

        // Is a csv file?
        if (Utils.isFileCSV(filePath)) {

            Utils.displayFile(mParent, filePath, "text/csv");
            return;
        }

        // Display image fragment
        if (filePath != null) {

            Fragment fragment = new ImageGalleryActivity();
            Bundle args = new Bundle();
            args.putString(EXTRA_PATH, new File(filePath).getParent());
            args.putInt(EXTRA_INDEX, pos);
            fragment.setArguments(args);

            try {

                // The gallery is added on top with a back stack entry tagged VIEW. While it is
                // there, onOptionsItemSelected leaves the menu ids unhandled.
                mParent.getSupportFragmentManager().beginTransaction().addToBackStack(BackStackTagDefinition.VIEW.name())
                       .add(AppResources.IdResources.mainEditContainer, fragment, BackStackTagDefinition.CONTAINER_LIBRARY.name())
                       .commit();

            } catch (IllegalStateException e) {

                // Committing after the host has saved its state throws IllegalStateException. In
                // that case the open is dropped and only logged.
                Log.w(TAG, "Cannot display this fragment, during state transition");
            }
        }
    }

    /**
     * Polls every 500 ms until the adapter exists and reports an index of 0 or more. With no
     * adapter on the first two polls, then -1, then 4, it returns 4 after about two seconds.
     * Interrupting the thread ends the wait with InterruptedException.
     */
    private Integer waitUntilImageIndexIsFound(String path) throws InterruptedException {

        Integer index = null;

        while (mGridAdapter == null || index == null || index < 0) {
            
            // Try again in a moment..
            Thread.sleep(500);
            // Captured in a final local so that the lambda uses one adapter even if the field is
            // replaced meanwhile.
            final ImageBrowserAdapter adapter = mGridAdapter;
            if (adapter != null) {
                FutureTask<Integer> lookup = new FutureTask<Integer>(() -> adapter.findImageIndexByPath(path));
                // The lookup runs on the UI thread, and get() blocks this worker until it
                // finishes. Any exception thrown by the lookup is rethrown as its cause wrapped in
                // a RuntimeException.
                mParent.runOnUiThread(lookup);
                try {
                    index = lookup.get();
                } catch (ExecutionException e) {
                    throw new RuntimeException(e.getCause());
                }
            }
        }

        return index;
    }

    /**
     * Loads the saved sort mode and direction, sorts the active dataset with them, and puts the
     * spinner in the action bar. onResume calls this each time, and onPause removes the view
     * again.
     */
    @SuppressLint("InflateParams")
    public void addSortingSpinner() {
        
        if(mParent == null) {
            Log.w(TAG, "addSortingSpinner() called when mParent Activity is null");
            return;
        }

        ActionBar actionBar = mParent.getActionBar();
        LayoutInflater inflater = (LayoutInflater) mParent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewGroup sortGroup;
        try {
            sortGroup = (ViewGroup) inflater.inflate(AppResources.LayoutIds.sorting, null);

            final SortModeSpinner spinner = (SortModeSpinner)sortGroup.findViewById(AppResources.IdResources.sortModes);

            final String sortMode = mParent.getString(AppResources.StringResources.key_sort_mode);
            final String sortModeReversed = mParent.getString(AppResources.StringResources.key_sort_mode_reversed);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mParent);
            // The sort mode is stored as its ordinal and is mapped back through SortMode.values().
            mSelectedSortMode = SortMode.values()[prefs.getInt(sortMode, DEFAULT_SORT_MODE.ordinal())];
            mSortModeReversed = prefs.getBoolean(sortModeReversed, false);

            Dataset dataset = mParent.getActiveDataset();
            dataset.sort(mSelectedSortMode, mSortModeReversed);

            // The selection is set before the listener is attached.
            spinner.setSelection(mSelectedSortMode.ordinal());
            // This listener also hears a re-selection of the current entry. Picking the current
            // mode again flips the direction, so NAME ascending becomes NAME descending, while
            // picking another mode keeps the current direction.
            spinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {

                    if (mSelectedSortMode.ordinal() == pos) {
                        mSortModeReversed = !mSortModeReversed;
                    }

                    mSelectedSortMode = SortMode.values()[pos];

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mParent);
                    // commit writes the preferences synchronously before the dataset is re-sorted.
                    prefs.edit().putInt(sortMode, mSelectedSortMode.ordinal()).putBoolean(sortModeReversed, mSortModeReversed).commit();

                    Dataset dataset = mParent.getActiveDataset();
                    dataset.sort(mSelectedSortMode, mSortModeReversed);

                    // Refresh visibility
                    Fragment currentFragment = mParent.getSupportFragmentManager().findFragmentByTag(BackStackTagDefinition.CONTAINER_LIBRARY.name());
                    if (currentFragment != null) {
                        // For this class, setUserVisibleHint(true) reloads the working directory
                        // into the adapter, which redraws the grid in the new order.
                        currentFragment.setUserVisibleHint(true);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Do nothing
                }
            });

            // Set view
            actionBar.setCustomView(sortGroup);

        } catch (InflateException e) {
            Log.w(TAG, "Cannot add sorting spinner : " + e.getMessage());
        }
    }

    /**
     * Finds the item for a path and opens it. The polling runs on a new thread so its sleeps don't
     * block the UI, and viewItemAt is posted back to the UI thread. Starting a new search
     * interrupts any earlier one.
     */
    public void findImageByPathAndSelect(final String path) {

        if (mFindImageThread != null) {
            mFindImageThread.interrupt();
        }
        Thread thread = new Thread(() -> {
                
                try {
                    
                    Integer imageIndex = waitUntilImageIndexIsFound(path);
                    if (imageIndex == null || imageIndex < 0) {
                        return;
                    }

                    mParent.runOnUiThread(() -> viewItemAt(imageIndex));
                } catch (Exception e) {
                    // Interruption and lookup failures end up here and are only logged.
                    Log.i(TAG, e.toString());
                }
            });

        mFindImageThread = thread;
        thread.start();
    }

    @Override
    public Dataset getActiveDataset() {

        // Returns the adapter's current selection, as used by ShareCallback.
        return mGridAdapter.getSelected(true);
    }

    /**
     * Selects all images in the current gallery and returns them
     * 
     * @return the selected images
     */
    @Override
    public Dataset getImages() {
        // Selecting everything here also changes the grid's visible selection.
        mGridAdapter.selectAll();
        return mGridAdapter.getSelected(true);
    }

    public Matrix getPreviewMatrix() {

        return mPreviewMatrix;
    }

    public float getPreviewScale() {

        return mPreviewScale;
    }

    public SortMode getSortMode() {

        return mSelectedSortMode;
    }

    public boolean isSortModeReversed() {

        return mSortModeReversed;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Shows the current directory as the context tip once the host activity exists.
        setContextTip(mCurrentPath);
    }

    /**
     * Back first cancels an active sub-toolbar. Otherwise it needs two presses within 2000 ms to
     * exit: a press at t = 10000 after one at t = 0 only shows the toast, and a second press at t
     * = 11500 (diff 1500) calls finishAll and returns false.
     */
    @Override
    public boolean onBackPressed() {
        
        // Cancel subtoolbar if currentlly active
        if (isSubToolbarEnabled()) {
            onClickCancel();
            return true;
        }

        // Exit application
        long diff = System.currentTimeMillis() - mLastBackPressed;
        mLastBackPressed = System.currentTimeMillis();
        if (diff > 2000) {
            Toast.makeText(mParent, AppResources.StringResources.toast_press_back_again_to_exit, Toast.LENGTH_LONG).show();
            return true;
        }

        finishAll();
        return false;
    }

    @Override
    protected void onClickCancel() {

        if (mEditOnCancel != null) {
            
            // A position of -1 means the item is no longer listed, so nothing is reopened.
            int pos = mGridAdapter.getItemPosition(mEditOnCancel);
            if (pos > -1) {
                viewItemAt(pos);
            }
        }

        setToolbar(SUB_TOOLBAR_NONE);
    }

    /**
     * Resolves mCurrentPath from the path argument, then from the saved working directory. If
     * neither exists, it falls back to a FLIR folder on external storage, which is saved as the
     * working directory and created if missing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        mParent = (MainActivity)getActivity();
        mActionModeShareCallback = new ShareCallback(mParent, this);

        if (args != null && args.containsKey(EXTRA_PATH)) {

            mCurrentPath = args.getString(EXTRA_PATH);
        }
        else {
            
            mCurrentPath = WorkingDirectoryButton.getWorkingDirectory(mParent);
            if (mCurrentPath == null) {

                // Fall back to the FLIR directory on external storage
                mCurrentPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "FLIR";
                WorkingDirectoryButton.setWorkingDirectory(mParent, mCurrentPath);

                // Prevent FLIR-folder not available
                try {
                    
                    File flirFolder = new File(mCurrentPath);
                    if (!flirFolder.exists()) {
                        // The result of mkdirs isn't checked. Only an exception is logged.
                        flirFolder.mkdirs();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Cannot create working directory. Reason: " + e.getMessage());
                }
            }
        }

        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this screen.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The menu is cleared first so that items inflated by other screens don't pile up with
        // this one's.
        menu.clear();
        inflater.inflate(AppResources.LayoutResources.imagebrowser_menu, menu);
    }

    /**
     * The order of the steps matters here: the grid must exist before setScale sets its column
     * width, and the adapter must exist before setToolbar uses it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        setContentView(inflater, AppResources.LayoutIds.image_browser);

        // Show the splash once and disable it afterwards
        if (mParent.shouldShowSplash()) {
            // The splash is disabled before it plays, so it appears only once. It fades out and is
            // hidden when the animation ends.
            mParent.disableSplash();
            final View splash = findViewById(AppResources.IdResources.SplashImage);
            splash.setVisibility(View.VISIBLE);

            Animation anim = AnimationUtils.loadAnimation(mParent, AppResources.AnimResources.anim_splash_fade_out);            
            anim.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation arg0) {
                    // Do nothing
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                    // Do nothing
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    splash.setVisibility(View.GONE);
                }
            });

            splash.startAnimation(anim);
        }

        // Setup UI
        mGridView = (ImageBrowserGrid)findViewById(AppResources.IdResources.ImageGrid);
        mGridView.init(this);
        
        // The adapter starts in mCurrentPath with selection mode off.
        mGridAdapter = new ImageBrowserAdapter(mCurrentPath, this);
        mGridAdapter.setSelectionMode(false);
        mGridView.setAdapter(mGridAdapter);

        // Preview scale
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mParent);
        // The saved scale, or DEFAULT_SCALE when none is stored, goes through setScale's clamp
        // before use.
        mPreviewScale = prefs.getFloat(mParent.getString(AppResources.StringResources.pref_key_preview_scale), DEFAULT_SCALE);
        setScale(mPreviewScale);

        setToolbar(SUB_TOOLBAR_NONE);

        // Set listeners
        mGridView.setOnItemLongClickListener(mItemLongClickListener);
        mGridView.setOnItemClickListener(mItemClickListener);

        return getContentView();
    }

    /**
     * Releases the adapter and the flashlight handler, and stops any pending path lookup so that
     * it can't open a view after the grid is gone.
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();

        mGridAdapter.onDestroy();
        FlashlightHandler.release();
        if (mFindImageThread != null) {
            mFindImageThread.interrupt();
            mFindImageThread = null;
        }
    }

    /**
     * Called when an action mode ends outside the two callbacks above. It clears the reference and
     * returns to browsing.
     */
    @Override
    public void onModeFinished() {
        
        mCurrentActionMode = null;
        setToolbar(SUB_TOOLBAR_NONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();

        // A screen over the Library (the gallery, on the back stack) answers the same ids itself.
        if (mParent.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            return false;
        }
        if (id == AppResources.IdResources.ToolButtonReport) {
            onClickReport();
        }
        else if (id == AppResources.IdResources.ToolButtonShare) {
            onClickShare();
        }
        else if (id == AppResources.IdResources.ToolButtonDelete) {
            onClickDelete();
        }
        else if (id == AppResources.IdResources.ToolButtonMap) {
            // Only constructs MapLoaderTask with this screen as its image provider. The task
            // object isn't kept.
            new MapLoaderTask(mParent, this);
        }
        else if (id == AppResources.IdResources.ToolButtonImport) {
            displayImportOptions();
        }
        else {
            return super.onOptionsItemSelected(menuItem);
        }
        
        return true;
    }

    @Override
    public void onPause() {

        super.onPause();
        
        // Persist scales
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mParent);
        // The scale is written with commit, which saves it synchronously before the screen goes
        // away.
        prefs.edit().putFloat(mParent.getString(AppResources.StringResources.pref_key_preview_scale), mPreviewScale).commit();

        // Remove sorting spinner
        ActionBar bar = mParent.getActionBar();
        // Removes the sort spinner, which onResume adds back through addSortingSpinner.
        bar.setCustomView(null);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Turns on custom view display so the sort spinner set by addSortingSpinner can be seen.
        mParent.getActionBar().setDisplayShowCustomEnabled(true);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {

        super.onResume();

        // Add sorting spinner
        addSortingSpinner();

        // Update list
        mGridAdapter.notifyDataSetChanged();
    }

    /**
     * Scales the thumbnail width into the range from a fifth to a half of the smaller screen side,
     * minus an 8 px margin. With a 120 px width and a 720 px side, the upper limit is 352, so any
     * scale ≥ 2.93 becomes 352/120. The lower limit is 136, so a scale of 1 (120 px) becomes
     * 136/120 ≈ 1.13, giving a 136 px column.
     */
    public void setScale(float scale) {

        int widthPx = getResources().getDimensionPixelSize(AppResources.DimenIds.ImageBrowserThumbnailWidth);

        // Clamp thumbnail width between a fifth and a half of the smaller screen side
        float max = getScreenSizeMin() / 2.0f;
        if ((widthPx * scale) >= (max) - (2 * 4)) {
            scale = (max - (2 * 4)) / (float)widthPx;
        }
        else {

            float min = getScreenSizeMin() / 5.0f;
            if ((widthPx * scale) < (min) - (2 * 4)) {
                scale = (min - (2 * 4)) / (float)widthPx;
            }
        }

        mPreviewScale = scale;
        mPreviewMatrix.setScale(mPreviewScale, mPreviewScale);

        // The column width is truncated to whole pixels after the clamp.
        mGridView.setColumnWidth((int)(widthPx * mPreviewScale));
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        // When the screen becomes visible, it reloads the saved working directory into the adapter
        // and the context tip. The sort spinner's listener relies on this to redraw after sorting.
        if (isVisibleToUser) {

            String workingDir = WorkingDirectoryButton.getWorkingDirectory(mParent);
            setContextTip(workingDir);
            mGridAdapter.changeDirectory(workingDir);
            mGridAdapter.notifyDataSetChanged();
        }
    }
}
