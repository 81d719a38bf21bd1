package com.zentetor.flirsdk.instrument.task;

import android.app.Activity;

import com.zentetor.flirsdk.instrument.NetworkCamera;
import com.zentetor.flirsdk.instrument.SimpleFtpManager;
import com.zentetor.flirsdk.instrument.interfaces.SubscriptionManager;
import com.zentetor.flirsdk.instrument.resource.ResourceTree;
import com.zentetor.flirsdk.tools.Log;

import java.util.ArrayList;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Lists palettes over FTP on a network camera. The default directory is the binary path the camera
 * reports.
 */
public class RemotePaletteTask extends PaletteTask
{
    private static final String TAG = RemotePaletteTask.class.getSimpleName();
    private String mCameraUrl;
    
    /**
     * Constructor
     *
     * @param context the activity used for dialogs and strings
     * @param camera the network camera to fetch the palettes from
     */
    public RemotePaletteTask(Activity context, NetworkCamera camera)
    {
        super(context, camera);
        
        // This runs after super() has already started the background fetch, and findPalettes reads
        // this field.
        if (!camera.getAddress().equals(this.mCameraUrl))
        {
        	this.mCameraUrl = camera.getAddress();
        }
    }

    /**
     * Find all the palettes of specified path.
     * @param pathIndex path index to find palettes
     * @return string array containing the palette names, this array can be null or empty if no palettes were found
     */
    @Override
    protected String[] findPalettes(int pathIndex)
    {
		// A new connection is opened for each location and closed before the listing is filtered.
		SimpleFtpManager ftpConnection = new SimpleFtpManager(this.mCameraUrl);
		ftpConnection.ftpLogin();
		
		FTPFile[] files = ftpConnection.listFiles(PALETTE_PATH[pathIndex]);
		ftpConnection.disconnect();
		
		// A null or empty result both make the base class try the next location.
		if (files == null)
        {
            return null;
        }

        ArrayList<String> names = new ArrayList<String>();
        for (FTPFile f : files)
        {
            // Case-sensitive, so names ending in ".PAL" are skipped.
            if (f.getName().endsWith(PALETTE_EXT))
            {
                names.add(f.getName());
            }
        }

        Log.exit(TAG, "findPalettes() : " + names);
        return names.toArray(new String[names.size()]);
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
    	// May be null or empty; it is returned as given.
    	return ResourceTree.RES_PATHS_BINARY.getValue(subscriptionManager);
    }
}
