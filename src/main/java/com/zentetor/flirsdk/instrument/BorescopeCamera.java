package com.zentetor.flirsdk.instrument;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.AndroidHttpClient;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.gui.TouchImageView;
import com.zentetor.flirsdk.instrument.interfaces.InstrumentEventInterface;
import com.zentetor.flirsdk.instrument.interfaces.VideoSize;
import com.zentetor.flirsdk.instrument.task.MjpegStreamReaderTask;
import com.zentetor.flirsdk.logging.LogMeasurement;
import com.zentetor.flirsdk.logging.NativeDatabaseLogger;
import com.zentetor.flirsdk.plotting.Plotable;
import com.zentetor.flirsdk.tools.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * Instrument representing a borescope camera.
 * Instance of this class is responsible for
 * <ul>
 *	 <li>managing video stream - via instance of <code>MjpegStreamReaderTask</code> class and <code>onFrameReceived(Bitmap)</code> method,</li>
 *	 <li>managing connection to the camera - via <code>setConnected()</code>, and <code>setDisconnected()</code> methods,</li>
 *   <li>recording video stream into file - via instance of <code>VideoRecorder</code> class,</li>
 *   <li>taking a photo - via <code>getImage()</code> method.</li>
 * </ul>
 */
public class BorescopeCamera extends Instrument {

	private static final String TAG = BorescopeCamera.class.getSimpleName();
	
	/**
	 * %04d pads the counter to four digits, e.g. count 7 gives DC_0007.jpg, appended to the
	 * working directory.
	 */
	private static final String PATH_PART_PHOTO = File.separator + "DC_%04d.jpg";
	/**
	 * %s is replaced by the camera address; the resulting stream URL is also the identity used by
	 * hashCode and equals.
	 */
	private static final String ADDRESS_DEFAULT_STREAM = "http://%s/media.live?videocodec=mjpeg&resolution=qvga";
	private static final String ADDRESS_ROOT_PARAMS = "http://%s/param.cgi?action=list&group=Root";
	/**
	 * The value follows this key and one separator character, hence the length() + 1 in readName.
	 */
	private static final String PARAM_PRODFULLNAME = "Root.Brand.ProdFullName";
	
	private final String mAddress;
	private final String mStreamAddress;
	private final String mName;
	/**
	 * Maps product names reported by the camera to display names.
	 */
	private final HashMap<String, String> mNames = new HashMap<String, String>();
	private MjpegStreamReaderTask mConnnectTask;
	private int mPhotosCount = 0;
	private View mView;
	private TouchImageView mSurfaceView;
	private VideoRecorder mVideoRecorder;
	private VideoSize mPreferredVideoSize = VideoSize.LARGE;
	private InstrumentEventInterface mInstrumentEventHandler;
	private Bitmap mBitmap;

	/**
	 * Creates a camera for the given address and reads its name from the device.
	 */
	public BorescopeCamera(Context context, String address) {
		super(context);
		mContext = context;
		mAddress = address;
		mStreamAddress = String.format(ADDRESS_DEFAULT_STREAM, address);
		// Must run before readName, which looks the reported product name up in this map.
		initNamesMap();
		// Makes a synchronous HTTP request inside the constructor; any failure only falls back to
		// the default name.
		mName = readName(address);
	}
	
	private void initNamesMap() {
		mNames.put("2.4G WiFi Video Sender", mContext.getString(AppResources.string.Instruments_Borescope_Name));
	}
	
	/**
	 * @param address address of the camera to read the product name from
	 * @return display name mapped to the camera's product name, or the default borescope name
	 */
	private String readName(String address) {
		String ret = mContext.getString(AppResources.string.Instruments_Borescope_Name);
		String camName = "";
		AndroidHttpClient client = AndroidHttpClient.newInstance(TAG);
    	try {
    		HttpGet getParams = new HttpGet(URI.create(String.format(ADDRESS_ROOT_PARAMS, address)));
    		HttpResponse response = client.execute(getParams);
		    InputStream is = response.getEntity().getContent();
		    
		    BufferedReader rdr = new BufferedReader(new InputStreamReader(is));
		    String strLine = null;
		    while((strLine = rdr.readLine()) != null) { 
		    	if (strLine.contains(PARAM_PRODFULLNAME)) {
		    		// Skips the key and one separator character, leaving the rest of the line as
		    		// the product name.
		    		camName = strLine.substring(PARAM_PRODFULLNAME.length() +1);
		    		break;
		    	}
		    }
		    is.close();
		    response.getEntity().consumeContent();
    	} 
		catch (Exception e) {
			if (Log.WARN) {
				Log.w(TAG, "Cannot read Instrument's name, use default one", e);
			}
	    } finally {
    		// Closed on every path, so the client is released even after an exception.
    		client.close();
	    }
    	// Names not in the map, including when nothing was read, fall back to the default name.
    	return (mNames.containsKey(camName)) ? mNames.get(camName) : ret;
	}
	
	/**
	 * Stores the given camera as the connected camera in the running
	 * {@link InstrumentManager} instance, if there is one.
	 * 
	 * @param camera instance to store
	 */
	private void setConnectedCamera(BorescopeCamera camera) {
		InstrumentManager manager = getInstrumentManager();
		if (manager != null) {
			manager.setConnectedCamera(camera);
		}
	}
	
	@Override
	public void cancel() {
		// Recording is stopped before the stream task, so no further frames reach the recorder.
		if (mVideoRecorder != null && mVideoRecorder.isRecording()) {
			mVideoRecorder.stop();
			mVideoRecorder = null;
		}
		
		if (mConnnectTask != null) {
			mConnnectTask.cancelUpdateTask();
			mConnnectTask = null;
		}
		// Requires connect() to have been called first, since the handler is only set there.
		mInstrumentEventHandler.onInstrumentLost(this);
	}

	@Deprecated
	@Override
	public void clearChannels() {
		;
	}
	
	@Override
	public void connect(InstrumentEventInterface instrumentEventHandler) {
		mInstrumentEventHandler = instrumentEventHandler;
		setConnecting();
		// The task calls back into this instance, e.g. onFrameReceived, as frames arrive.
		mConnnectTask = new MjpegStreamReaderTask(this);
		mConnnectTask.execute(mStreamAddress);
	}
	
	/**
	 * @param outputFile path of the video file to record into
	 * @return instance of {@link VideoRecorder} if a camera is connected, otherwise the previously created one (possibly <b>null</b>)
	 */
	public VideoRecorder createVideoRecorder(String outputFile) {
		// When not connected, the previous recorder (possibly null) is returned unchanged.
		if (isConnected()) {
			mVideoRecorder = new VideoRecorder(outputFile, 
					mPreferredVideoSize.getWidth(), 
					mPreferredVideoSize.getHeight());
		}
		return mVideoRecorder;
	}
	
	@Override
	public boolean equals(Object v) {
		// Equality follows the stream address, so two instances for one address are
		// equal.
		return (v instanceof BorescopeCamera && ((BorescopeCamera)v).mStreamAddress.equals(mStreamAddress));
	}
	
	/**
	 * @return address that was used to create this class instance
	 */
	public String getAddress() {
		return mAddress;
	}
	
	@Deprecated
	@Override
	public int getChannelCount() {
		return 0;
	}
	
	@Deprecated
	@Override
	public String getChannelName(int channel) {
		return null;
	}

	@Override
	public String getDefaultName() {
		return mName;
	}

	/**
	 * @return path to a saved captured image
	 */
	public synchronized String getImage() {
		String ret = null;
		if (mBitmap != null) {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
			String workDir = preferences.getString(mContext.getString(AppResources.string.key_working_directory), NativeDatabaseLogger.DATABASE_PATH);
			
			String picFile;
			// Pre-increment skips numbers already used on disk, so an existing photo is never
			// overwritten; e.g. if DC_0001 exists, DC_0002 is tried next.
			do {
				picFile = String.format(workDir + PATH_PART_PHOTO, ++mPhotosCount);
			}
			while (new File(picFile).exists());
			
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(picFile);
				// JPEG quality 90 on a 0 to 100 scale.
				mBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
				ret = picFile;
			} catch (Exception e) {
				if (Log.WARN) {
					Log.w(TAG, "Cannot save the bitmap!", e);
				}
			} finally {
			   try {
				if (out != null) {
					out.close();
				}
			   } catch (IOException e) {
					if (Log.WARN) {
						Log.w(TAG, "Cannot close the stream!", e);
					}
			   }
			}
		} else {
			Log.w(TAG, "Cannot save null bitmap!");
		}
		
		return ret;
	}
	
	@Override
	public int getImageResourceID() {
		return AppResources.drawable.cameraicon_borescope;
	}
	
	@Override
	public int getInstrumentIdentifier() {
		// Same value as hashCode, so the identifier is derived from the stream address.
		return this.hashCode();
	}
	
	@Deprecated
	@Override
	public ArrayList<LogMeasurement> getLogMeasurements(boolean inOrder) {
		return null;
	}

	@Deprecated
	@Override
	public ArrayList<LogMeasurement> getLogMeasurements(ArrayList<LogMeasurement> retarray, boolean inOrder) {
		return null;
	}
	
	@Deprecated
	@Override
	public Plotable getPlotable(int channel) {
		return null;
	}
	
	/**
	 * Gets view instance used to display received video stream.
	 * 
	 * @param useAutoFit if <b>true</b> a new instance of {@link TouchImageView} is created and returned, otherwise
	 * an already initialized instance is returned (created if there is none)
	 * 
	 * @return instance of view used to display received video stream
	 */
	public TouchImageView getSurfaceView(boolean useAutoFit) {
		// With useAutoFit a new view always replaces the old one, which then stops receiving
		// frames.
		if (useAutoFit || mSurfaceView == null) {
			mSurfaceView = new TouchImageView(mContext,  null);
		}
		return mSurfaceView;
	}
		
	/**
	 * @return the last created instance of {@link VideoRecorder} or <b>null</b> if there is none
	 */
	public VideoRecorder getVideoRecorder() {
		return mVideoRecorder;
	}
	
	@Override
	public View getView(int layout) {
		// The view is inflated once; later calls reuse it and only refresh the name label.
		if (mView == null) {
	    	mView = View.inflate(mContext, layout, null);
	    	int iconID = getImageResourceID();
	    	if (iconID == 0) {
	    		iconID = AppResources.drawable.icon;
	    	}
	    	((ImageView)mView.findViewById(android.R.id.icon)).setImageResource(iconID);
	    	mView.setTag(AppResources.id.TAG_INSTRUMENT, this);
		}

    	((TextView)mView.findViewById(android.R.id.text1)).setText(getName());
		
		return mView;
	}
	
	@Override
	public int hashCode() {
		return mStreamAddress.hashCode();
	}

	/**
	 * Sets image bitmap received from a camera, displays it on an attached
	 * {@link TouchImageView TouchImageView} instance and passes to video recorder
	 * ({@link VideoRecorder#addFrame(Bitmap) addFrame} is called) if it is recording.
	 * 
	 * @param bitmap - bitmap image of received frame
	 */
	public synchronized void onFrameReceived(Bitmap bitmap) {
		Bitmap oldBitmap = mBitmap;
		mBitmap = bitmap;
		if (mBitmap != null) {
			if (mSurfaceView != null) {
				mSurfaceView.setRemoteImage(mBitmap);
				if (mSurfaceView.getVisibility() == View.VISIBLE) {
					mSurfaceView.drawSurface();
				}
			}

			if (mVideoRecorder != null && mVideoRecorder.isRecording()) {
				mVideoRecorder.addFrame(mBitmap);
			}	
		}
		
		// The previous frame is recycled only after the new one has been handed to the view and
		// the recorder; it must not be used after this point.
		if (oldBitmap != null) {
			oldBitmap.recycle();
		}
		
	}
	
	@Override
	public void setConnected() {
		setConnectedCamera(this);
		mInstrumentEventHandler.onInstrumentConnected(this);
		super.setConnected();
	}

	@Override
	public void setDisconnected() {
		setConnectedCamera(null);
		// cancel() also stops recording and the stream task, and reports the instrument as lost.
		cancel();
		super.setDisconnected();
	}
	
	/**
	 * Sets preferred size of video recording
	 * @param size size used for recorders created afterwards
	 */
	public void setPreferredVideoSize(VideoSize size) {
		mPreferredVideoSize = size;
	}
}
