package com.zentetor.flirsdk.instrument.task;

import android.app.Activity;

import com.zentetor.flirsdk.instrument.UsbCamera;
import com.zentetor.flirsdk.instrument.interfaces.SubscriptionManager;
import com.zentetor.flirsdk.instrument.resource.ResourceTree;
import com.zentetor.flirsdk.instrument.uvcdata.UvcCommunicationException;
import com.zentetor.flirsdk.tools.Log;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists palettes by running shell commands on a USB camera. Linux cameras use ls and other cameras
 * use dir.
 */
public class UsbPaletteTask extends PaletteTask
{
    private static final String TAG = UsbPaletteTask.class.getSimpleName();
	/**
	 * Kept typed as UsbCamera because the shell commands need the USB-specific API.
	 */
	private final UsbCamera mCamera;
    /** The dir, below the parent dir, where the palette files are found on camera */
    private static final String PALETTE_DEFAULT_DIR = "etc/";

    /** The parent dir used when the camera reports no binary path */
    private static final String PALETTE_PARENT_DIR = "/FLIR/usr";

    /**
     * Constructor
     *
     * @param context the activity used for dialogs and strings
     * @param camera the USB camera to fetch the palettes from
     */
    public UsbPaletteTask(Activity context, UsbCamera camera)
    {
        super(context, camera);
        mCamera = camera;
    }


    /**
     * Find all the palette files of specified path.
     * @param pathIndex path index to find palettes
     * @return string array containing the palette filenames, this array can be null or empty if no palettes were found
     */
    @Override
	protected String[] findPalettes(int pathIndex)
	{
        ArrayList<String> paletteNames = new ArrayList<String>();
        try
        {
            // Holding this lock while the shell opens keeps other code that locks the same object
            // from sending between these commands.
            synchronized (mCamera.getSubscriptionManager())
            {
                mCamera.runCommand("start cmd", mCamera.isLinuxCamera());
                if (mCamera.isLinuxCamera())
                {
                    // log in to the command shell of the camera
                    mCamera.runCommand("<camera-shell-password>", false);
                }
            }

            // list the palette files
            String listCommand;

            if (mCamera.isLinuxCamera())
            {
                listCommand = "ls " + PALETTE_PATH[pathIndex] + "*.pal";
            }
            else
            {
                // Example: "/FlashFS/system/" gives "dir /FlashFS/system/\*.pal /B".
                listCommand = "dir " + PALETTE_PATH[pathIndex] + "\\*.pal /B";
            }
            String fileList = mCamera.runCommand(listCommand, false);

            // A line may hold several names. Words no longer than ".pal" are skipped.
            String[] lines = fileList.split("\n");
			for (String line : lines)
            {
                if (line.length() > PALETTE_EXT.length())
                {
                    for (String paletteName : line.split(" "))
                    {
                        if (paletteName.length() > PALETTE_EXT.length())
                        {
                            File file = new File(paletteName);
                            // A file is kept only if its name contains a known palette name, and
                            // the known name is added in place of the file name. Example:
                            // "Iron.pal" gives "iron.pal".
                            String name = file.getName().toLowerCase();

                            for (String s : PALETTE_NAMES)
                            {
                            	if (name.contains(s.toLowerCase()))
                            	{
                            		paletteNames.add(s);
                            		break;
                            	}
                            }
                        }
                    }
                }
            }

            // The shell is exited on both success and failure.
            mCamera.runCommand("exit", true);
        }
        catch (UvcCommunicationException e)
        {
        	if (Log.WARN)
            {
        		Log.w(TAG, "Executing command " + e.getCommand() + " has failed with error : " + e.getMessage());
            }
        	// A failure while exiting is ignored, and the names found so far are still returned.
        	try
            {
                mCamera.runCommand("exit", true);
            }
        	catch (UvcCommunicationException e1)
            {
            }
        }
		
		if (Log.EXIT) Log.exit(TAG, "findPalettes() : " + paletteNames);
        return paletteNames.toArray(new String[paletteNames.size()]);
	}

    /**
     * Returns the default directory of the palettes, which is the first location searched for palettes. The path is
     * device dependent.
     *
     * @return the default palette directory
     */
    @Override
	protected String getDefaultPaletteDir(SubscriptionManager subscriptionManager)
	{
		String parent = ResourceTree.RES_PATHS_BINARY.getValue(subscriptionManager);

        // Only Linux cameras get the fallback and the "etc/" suffix. Other cameras get the
        // reported path as is, which may be null.
        if (mCamera.isLinuxCamera())
        {
            if (parent == null || parent.length() == 0)
            {
                parent = PALETTE_PARENT_DIR;
            }

            // make sure the path ends with a separator
            if (!parent.endsWith(File.separator))
            {
                parent += File.separator;
            }

            parent += PALETTE_DEFAULT_DIR;
        }
        
        return parent;
	}

}
