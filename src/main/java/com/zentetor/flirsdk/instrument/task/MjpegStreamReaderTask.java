package com.zentetor.flirsdk.instrument.task;

import android.os.AsyncTask;

import com.zentetor.flirsdk.instrument.BorescopeCamera;
import com.zentetor.flirsdk.instrument.MjpegInputStream;
import com.zentetor.flirsdk.tools.Log;

import java.io.IOException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This task opens the mjpeg stream and keeps passing its frames to the borescope camera.
 */
public class MjpegStreamReaderTask extends AsyncTask<String, Void, MjpegInputStream>
{
	/**
	 * Tag used for every log line of this task.
	 */
	private static final String TAG = MjpegStreamReaderTask.class.getSimpleName();
	
    private final BorescopeCamera mBorescope;
    /**
     * Kept so the refresh thread can consume the rest of the response content after reading stops.
     * Cleared to null when that thread ends.
     */
    private HttpEntity mEntity;
    private MjpegInputStream mDataStream;
    /**
     * Created in onPostExecute only when a stream was opened. Until then cancelUpdateTask() has no
     * reader to interrupt.
     */
    private Thread mRefreshThread;

    /**
     * Constructor
	 * @param borescope the Camera object owning this task.
     */
    public MjpegStreamReaderTask(BorescopeCamera borescope)
    {
        this.mBorescope = borescope;
    }

    /**
     * Cancel the update task if it's running
     */
    public void cancelUpdateTask()
    {
    	Log.entry(TAG, "cancelUpdateTask()");
        if (mRefreshThread != null)
        {
            mRefreshThread.interrupt();
        }
    }
    

    /**
     * Runs off the UI thread; params[0] is the stream URL. A malformed URL makes URI.create throw,
     * and the catch turns that into null. A null result makes onPostExecute report a disconnect.
     */
    @Override
    protected MjpegInputStream doInBackground(String... params)
    {
    	if (Log.ENTRY)
        {
            Log.entry(TAG, "doInBackground( url[0] = " + params[0] + " )");
        }
    	
        DefaultHttpClient client = new DefaultHttpClient();
                
    	try
    	{
    		// open a connection
    		HttpGet httpGet = new HttpGet( URI.create(params[0] ) );
            HttpResponse res = client.execute(httpGet);

            // find out why a connection couldn't be established
            if (res.getStatusLine().getStatusCode() == 401)
            { 
            	// The request carries no credentials, so a 401 ends the attempt with a null
            	// result.
            	Log.w(TAG, "You must turn off camera User Access Control before this will work");
            	client.getConnectionManager().shutdown();
            	return null;
            }

            // The entity is kept so its content can be consumed once the reader thread stops.
            mEntity = res.getEntity();            
            return new MjpegInputStream( mEntity.getContent() );  
        }
        catch (Exception e)
        {
			if (Log.WARN)
            {
            	Log.w(TAG, "Request failed-IOException", e);
            }
            client.getConnectionManager().shutdown();
        }    	
		return null;
    }

    /**
     * Stops the frame reading thread when the task gets cancelled.
     */
    @Override
    protected void onCancelled()
    {
        cancelUpdateTask();
        super.onCancelled();
    }

    /**
     * Closes a stream that was opened before the task got cancelled.
     */
    @Override
    protected void onCancelled(MjpegInputStream inputStream)
    {
        if (inputStream != null)
        {
            try
            {
                inputStream.close();
            }
            catch (IOException e)
            {
                Log.w(TAG, "Cannot close the stream!", e);
            }
        }
        super.onCancelled(inputStream);
    }

    /**
     * The system calls this to perform work in the UI thread and delivers the result from doInBackground()
     * @param inputStream the MjpegInputStream object referencing the Mjpeg stream
     */
    @Override
    protected void onPostExecute(final MjpegInputStream inputStream)
    {   
        if(inputStream != null)
        {  
        	inputStream.setSkip(1);            
    		mDataStream = inputStream;
            
            // The camera is marked connected before the reader thread starts, so no frame arrives
            // while it still counts as disconnected.
            mBorescope.setConnected();            
            
            // starts video stream image updater thread
            mRefreshThread = new Thread(mRefreshRunnable);
            mRefreshThread.start();
        } 
        else 
        {
            mBorescope.setDisconnected();
        }
    }
    
    /**
     * Runnable object that reads the frames of the stream until its thread gets interrupted.
     */
    private final Runnable mRefreshRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			Log.entry(TAG, "mRefreshRunnable.run()");
			
	    	// Loops until cancelUpdateTask() interrupts this thread. A read error reports a
	    	// disconnect and ends the loop.
	    	while (!mRefreshThread.isInterrupted())
	        {
	            try
	            {
	            	mBorescope.onFrameReceived(mDataStream.readMjpegFrame() );
	            }
	            catch (IOException e)
	            {
	            	Log.w(TAG,"Cannot read frame!");
	            	mBorescope.setDisconnected();
	            	break;
	            }
	        }
	                   
	    	// make sure that the stream is closed
	        try
	        {
	        	// Closing happens on this thread after the loop, so the stream is never closed in
	        	// the middle of a read.
	        	if ( mDataStream != null )
	        	{
	        		mDataStream.close();
	        	}
	        	if (mEntity != null)
	        	{
		            // ensure that content has been fully consumed
		            mEntity.consumeContent();
	        	}
	        }
	        catch (IOException e)
	        {
	        	if ( Log.WARN )
	        	{
	        		Log.w(TAG, "Cannot close the stream!", e);
	        	}
	        }	        

	        mDataStream = null;
	        mEntity = null;
	        Log.exit(TAG, "mRefreshRunnable.run()");
		}
    };
}
