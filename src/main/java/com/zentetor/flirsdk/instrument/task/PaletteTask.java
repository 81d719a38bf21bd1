package com.zentetor.flirsdk.instrument.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.instrument.CameraInstrument;
import com.zentetor.flirsdk.instrument.interfaces.SubscriptionManager;
import com.zentetor.flirsdk.instrument.resource.ResourceTree;
import com.zentetor.flirsdk.tools.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Fetches the palette file list from a camera in the background and maps known file names to
 * localized names. It then shows a single-choice dialog that sends the picked file to the camera.
 * Subclasses supply the transport through findPalettes and getDefaultPaletteDir.
 */
public abstract class PaletteTask extends AsyncTask<Void, Long, Long>
{
    private static final String TAG = PaletteTask.class.getSimpleName();
    
    /**
     * Negative values mark states other than completion. PROGRESS_NONE means no result has been
     * delivered yet.
     */
    private static final long PROGRESS_NONE = -2;
    private static final long PROGRESS_CANCELLED = -1;
    private static final long PROGRESS_COMPLETED = 0;
    protected static final String PALETTE_EXT  = ".pal";
    /**
     * Predefined palette locations. Not all cameras have all these locations available.
     * In case a palette is not found, the next location will be tried. The first entry is replaced by the
     * default palette directory of the camera.
     */
    protected static final String[] PALETTE_PATH = {
            "",
            "/FlashFS/system/",
            "/FlashBFS/system/",
            };

    /**
     * Known palette file names, in lowercase. The constructor maps them to display names by index,
     * so this order must match those puts.
     */
    protected static final String[] PALETTE_NAMES =  {"arctic.pal", "lava.pal", "yellow.pal", "saturation.pal", "rainhc.pal", "bluered.pal", "bw.pal", "bwr.pal", "iron.pal", "rainbow.pal" };
    /**
     * Weak so that a running task does not keep its activity alive. Every UI step checks it for
     * null.
     */
    private final WeakReference<Activity> mContextHolder;
    private final HashMap<String, String> mPaletteNamesMap = new HashMap<String,String>();

    private CameraInstrument mCamera;
    private  String[] mPaletteFiles;
    private  String[] mPaletteNames; // friendly names of palettes

    private ProgressDialog mProgressDialog;
    private boolean mHasPalettes = false;

    /**
     * Index into PALETTE_PATH of the first location that had palettes. The click listener builds
     * the path it sends from this index.
     */
    private int mChoosenPath;
    /**
     * Camera path of the active palette, with forward slashes; null when the camera reports none.
     */
    private String mSelectedPath;
    private long mProgressStatus = PROGRESS_NONE;

    /**
     * Constructor, starts fetching the palettes.
     *
     * @param context the activity used for dialogs and strings
     * @param camera the camera to fetch the palettes from
     */
    public PaletteTask(Activity context, CameraInstrument camera)
    {
        Log.entry(TAG, "RemotePaletteTask()");
        mContextHolder = new WeakReference<Activity>(context);
        this.mCamera = camera;

        mPaletteNamesMap.put(PALETTE_NAMES[0], context.getString(AppResources.string.PalNameArctic));
        mPaletteNamesMap.put(PALETTE_NAMES[1], context.getString(AppResources.string.PalNameLava));
        mPaletteNamesMap.put(PALETTE_NAMES[2], context.getString(AppResources.string.PalNameYellow));
        mPaletteNamesMap.put(PALETTE_NAMES[3], context.getString(AppResources.string.PalNameSaturation));
        mPaletteNamesMap.put(PALETTE_NAMES[4], context.getString(AppResources.string.PalNameRainbowHC));
        mPaletteNamesMap.put(PALETTE_NAMES[5], context.getString(AppResources.string.PalNameBlueRedBlended));
        mPaletteNamesMap.put(PALETTE_NAMES[6], context.getString(AppResources.string.PalNameGray));
        mPaletteNamesMap.put(PALETTE_NAMES[7], context.getString(AppResources.string.PalNameGrayReversed));
        mPaletteNamesMap.put(PALETTE_NAMES[8], context.getString(AppResources.string.PalNameIron));
        mPaletteNamesMap.put(PALETTE_NAMES[9], context.getString(AppResources.string.PalNameRainbow));

        // The constructor starts the task, so callers must not call execute() themselves.
        execute();
    }

    /**
     * Retrieve the index of the currently selected palette based on mSelectedPath
     *
     * @return the index or -1 if it wasn't found
     */
    private int getSelectedIndex()
    {
        // The list holds display names, so the current file name is mapped the same way first.
        // Example: "/FlashFS/system/iron.pal" gives "iron.pal", then its localized name.
        if (mSelectedPath != null)
        {
            File file = new File(mSelectedPath);
            String str = file.getName();

            if (mPaletteNamesMap.containsKey(str))
            {
                str = mPaletteNamesMap.get(str);
            }

            for (int i = 0; i < mPaletteNames.length; i++)
            {
                if (mPaletteNames[i].equals(str))
                {
                    return i;
                }
            }
        }
        return -1;
    }

    @Override
    protected Long doInBackground(Void... params)
    {
        // Runs off the UI thread. Slot 0 of the static PALETTE_PATH is set to this camera's
        // default directory before the search, and all instances share that array.
        Log.entry(TAG, "doInBackground()");

        // try to find a palette path by searching all the possible paths on the camera        
        PALETTE_PATH[0] = this.getDefaultPaletteDir(mCamera.getSubscriptionManager());
        
        if (!mHasPalettes)
        {
            // The first location with at least one palette wins, and later locations are not
            // queried.
            for (int i = 0; i < PALETTE_PATH.length; i++)
            {
                mPaletteFiles = findPalettes(i);
                if (mPaletteFiles != null && mPaletteFiles.length > 0)
                {
                    mChoosenPath = i;
                    break;
                }
            }

            // No location had palettes. The toast is shown via onProgressUpdate and mHasPalettes
            // stays false.
            if (mPaletteFiles == null || mPaletteFiles.length == 0)
            {
                publishProgress(PROGRESS_CANCELLED);
                return PROGRESS_CANCELLED;
            }

            // set names for all files
            mPaletteNames = new String[mPaletteFiles.length];

            int count = 0;
            for (String file : mPaletteFiles)
            {
                // Unknown files are shown by their lowercased file name.
                String name = file.toLowerCase();
                if (mPaletteNamesMap.containsKey(name))
                {
                    name = mPaletteNamesMap.get(name);
                }
                mPaletteNames[count] = name;
                count++;
            }

            // Read current palette
            mSelectedPath = ResourceTree.RES_PALETTE_READFILE.getValue(mCamera.getSubscriptionManager());
            // Backslashes become forward slashes so this path matches the ones built by the click
            // listener.
            if (null != mSelectedPath) mSelectedPath = mSelectedPath.replace('\\', '/');

            // Set last, so the picker is enabled only after both name arrays are filled.
            mHasPalettes = true;
        }
        return PROGRESS_COMPLETED;
    }
    
    /**
     * Find all the palettes of specified path.
     * @param pathIndex path index to find palettes
     * @return string array containing the palette names, this array can be null or empty if no palettes were found
     */
    protected abstract String[] findPalettes(int pathIndex);
    
    /**
     * Returns the default directory of the palettes, which is the first location searched for palettes. The path is
     * device dependent.
     *
     * @return the default palette directory
     */
    protected abstract String getDefaultPaletteDir(SubscriptionManager subscriptionManager);

    /**
     * Checks if the camera palettes have been fetched.
     *
     * @return true if the palettes have been fetched and context is available.
     */
    public boolean hasPalettes()
    {
        return mHasPalettes && mContextHolder.get() != null;
    }

    @Override
    protected void onPostExecute(Long result)
    {
        // Kept so pickPalette can tell whether a fetch has already delivered a result.
        mProgressStatus = result;
        
        if (mProgressDialog != null && mProgressDialog.isShowing())
        {
            mProgressDialog.dismiss();
        }

        // The picker opens only after a successful fetch; on failure the toast has already been
        // shown.
        if (mHasPalettes)
        {
            pickPalette();
        }
    }

    @Override
    protected void onPreExecute()
    {
        Log.entry(TAG, "onPreExecute()");
        Activity context = mContextHolder.get();

        // The dialog is indeterminate and not cancelable, so it stays up until onPostExecute
        // dismisses it.
        if (!mHasPalettes && context != null)
        {
            mProgressDialog = ProgressDialog.show(context,
                    context.getString(AppResources.string.dialog_header_loading_palettes),
                    context.getString(AppResources.string.dialog_text_please_wait_while_fetching_available_palettes_from_camera),
                    true,
                    false);
        }
    }

    @Override
    protected void onProgressUpdate(Long... progress)
    {
    	Activity context = mContextHolder.get();
    	
        // Only PROGRESS_CANCELLED gives the user feedback; other values are ignored.
        if (progress[0] == PROGRESS_CANCELLED && context != null)
        {
            Toast.makeText(context, AppResources.string.toast_failed_to_fetch_available_palettes, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Present to the user an alert dialog, with list of available palettes, once from clicked palette will be applied to camera.
     */
    public void pickPalette()
    {
    	// Without palettes, the task is started if it has not delivered a result yet; a fetch
    	// that is running opens the picker when it is done. Otherwise the failure is reported
    	// again.
    	if (!mHasPalettes)
    	{
    		if ( mProgressStatus == PROGRESS_NONE )
    		{
    			// start palette fetching task
    			if (getStatus() == Status.PENDING)
    			{
    				execute();
    			}
    		}
    		else
    		{
    			publishProgress(PROGRESS_CANCELLED);
    		}
    	}
    	else
    	{
	    	Activity context = mContextHolder.get();
	    	
	    	if (context != null)
	    	{
	    		// The current palette is preselected; an index of -1 leaves no item checked.
	    		new AlertDialog.Builder(context)
	                    .setSingleChoiceItems(mPaletteNames, getSelectedIndex(), mPaletteClickListener)
	                    .show();
	    	}
    	}
    }

    private final DialogInterface.OnClickListener mPaletteClickListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)  // dlg, position of clicked item
        {
            // Example: "/FlashFS/system" and "iron.pal" give "/FlashFS/system/iron.pal".
            String path = PALETTE_PATH[mChoosenPath].replace( '\\', '/' );
            if (!path.endsWith("/"))
            {
            	path += "/";
            }
            // which indexes mPaletteNames, which was built in the same order as mPaletteFiles, so
            // it selects the matching file.
            path += mPaletteFiles[which];
            
            if (Log.INFO) Log.i(TAG, "FLIR: Set remote palette: " + which + ": " + path);

            //
            // Send clicked file to camera
            //
            final SubscriptionManager sm = mCamera.getSubscriptionManager();
            
            // - Pick palette from file ('RES_PALETTE_READFILE')
            ResourceTree.RES_PALETTE_READFILE.queueResource(sm, path);
            
            // - Disable any active isotherms ('RES_ISOTHERM_ACTIVE')
            ResourceTree.RES_ISOTHERM_ACTIVE.queueResource(sm, Boolean.FALSE);

            // Remembered so the next dialog preselects this palette.
            mSelectedPath = path;
        }
    };
}
