package com.zentetor.flirsdk.instrument.task;

import android.app.Activity;

import com.zentetor.flirsdk.instrument.NetworkCamera;
import com.zentetor.flirsdk.instrument.SimpleSftpManager;
import com.zentetor.flirsdk.instrument.interfaces.SubscriptionManager;
import com.zentetor.flirsdk.instrument.resource.ResourceTree;
import com.zentetor.flirsdk.tools.Log;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Lists palettes over SFTP on a network camera. The default directory is the reported binary path
 * plus "etc/".
 */
public class SftpPaletteTask extends PaletteTask
{
    private static final String TAG = SftpPaletteTask.class.getSimpleName();
    private String mCameraUrl;
    
    /** The dir, below the parent dir, where the palette files can be found on camera */
    private static final String PALETTE_DEFAULT_DIR = "etc/";

    /** The parent dir used when the camera reports no binary path */
    private static final String PALETTE_PARENT_DIR = "/FLIR/usr";
    
    /**
     * Constructor
     *
     * @param context the activity used for dialogs and strings
     * @param camera the network camera to fetch the palettes from
     */
    public SftpPaletteTask(Activity context, NetworkCamera camera)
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
     * Opens a new session for each call. If listFiles throws, the session is still disconnected and
     * the exception reaches findPalettes.
     */
    private Vector<ChannelSftp.LsEntry> getFiles(int pathIndex) throws SftpException
    {
    	SimpleSftpManager sftpConnection = new SimpleSftpManager(this.mCameraUrl);
    	sftpConnection.login();
		
    	try
    	{
    		Vector<ChannelSftp.LsEntry> files = sftpConnection.listFiles(PALETTE_PATH[pathIndex]);
    		return files;
    	}
    	finally
    	{
    		sftpConnection.disconnect();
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
    	ArrayList<String> paletteNames = new ArrayList<String>();
    	try
        {
    		Vector<ChannelSftp.LsEntry> files = this.getFiles(pathIndex);
    		if (files != null && files.size() > 0)
    		{
    			for (ChannelSftp.LsEntry f : files)
    			{
    				// Case-sensitive match on the ".pal" extension.
    				if (f.getFilename().endsWith(PALETTE_EXT))
    				{
    					paletteNames.add(f.getFilename());
    				}
    			}
    		}
        } 
        catch (Exception e)
        {
        	// Any failure returns the names gathered so far, usually none, so the base class moves
        	// on to the next location.
        	if (Log.WARN)
            {
                Log.w(TAG,"Cannot obtain palettes:", e);
            }
        }

    	Log.exit(TAG, "findPalettes() : " + paletteNames);
        // Never null.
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
    	String path;
       	
       	// Example: "/FLIR/usr" gives "/FLIR/usr/etc/", and so does a null or empty reported path.
       	path = ResourceTree.RES_PATHS_BINARY.getValue(subscriptionManager);
       	
       	if ( path == null || path.length() == 0 )
       	{
       		path = PALETTE_PARENT_DIR;
       	}
       	// File.separator is "/" on Android, which matches the camera paths.
       	if ( !path.endsWith(File.separator) )
       	{
       		path += File.separator;
       	}       	
       	path += PALETTE_DEFAULT_DIR;
	    	
	    	return  path;
    }
    
}
