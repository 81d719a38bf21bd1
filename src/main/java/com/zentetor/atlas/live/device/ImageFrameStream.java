package com.zentetor.atlas.live.device;

import com.zentetor.atlas.image.ImageBase;
import com.zentetor.atlas.live.discovery.deviceinfo.DeviceInfo;
import com.zentetor.atlas.live.discovery.deviceinfo.StreamFormat;

/**
 * Holds per-stream settings and counters only. Subclasses implement open, close and isGrabbing for
 * the actual transport.
 */
abstract class ImageFrameStream extends Stream{
	
	/**
	 * Frames per second in stream.
	 */
	private double mFps;
	/**
	 * Number of frames counted for this stream.
	 */
	private int mFrameCount = 0;
	/**
	 * Index to frame rate on current stream that is active.
	 */
	private int mFrameRateIndex;
	/**
	 * Index to resolution on current stream that is active.
	 */
	private int mSelectedResolutionIndex;
	/**
	 * Auto start grabbing when opening stream.
	 */
	private boolean mIsAutoStartGrabbingEnabled;
	/**
	 * True if stream needs to apply changes to settings e.g. frame rate, resolution index has changed etc.
	 */
  	private boolean mIsDirty;  	
  	/**
  	 * All details for recording current video or thermal stream as it is being grabbed.
  	 */
  	private Recorder mRecorder;
  	
	/**
	 * Holds a reference to the source image.
	 */
	protected ImageBase mImage;
	
	/**
	 * Information about current device.
	 */
	protected final DeviceInfo mDeviceInfo;
	
  	/**
  	 * Event handler invoked when a frame has been received from the underlying camera.
  	 */
  	protected	OnFrameDataReceivedListener mOnFrameDataReceivedListener;
		
	/**
	 * Callback for connection status changes of this stream.
	 */
	protected OnConnectionStatusChangedListener mOnConnectionStatusChangedListener;
	
	/**
	 * Stream format for current stream.
	 */
	private final StreamFormat mStreamFormat;
	
    /**
     * Initializes ImageFrameStream with given streamFormat and deviceInfo.
     * 
     * @param streamFormat
     *            format of stream.
     * @param deviceInfo
     *            device information.
     */
	public ImageFrameStream(final StreamFormat streamFormat, final DeviceInfo deviceInfo){
		// Format and device info are fixed for the life of the stream.
		super();
		mStreamFormat = streamFormat;
		mDeviceInfo = deviceInfo;
	}   

	/**
	 * Close opened stream to camera.
	 */
	public abstract void close();
	
	/**
	 * Returns frame rate for current stream.
	 * 
	 * @return frame rate (may not be set by all camera types).
	 */
	public double getFps() {
		// 0.0 until setFps is called.
		return mFps;
	}

	/**
	 * Returns total number of frames counted for this stream.
	 * @return frame count.
	 */
	public int getFrameCount() {
		return mFrameCount;
	}
	
	/**
	 * Get the frame rate index that is grabbing images.
	 * @return frame rate index.
	 */
	public int getFrameRateIndex() {
		return mFrameRateIndex;
	}
	
	/***
	 * Returns image associated with stream.
	 * @return image associated with stream.
	 */
	public ImageBase getImage() {
		return mImage;
	}

	/**
	 *   All details for recording current video or thermal stream as it is being grabbed.
  	 *   
  	 * @return details about recording stream, or null if no recording is in progress for this stream.
	 */
	public Recorder getRecorder() {
		return mRecorder;
	}

	/**
	 * Get the current selected cameras resolution index.
	 * <p>
	 * <b>Note:</b> If {@link #isDirty} is true then settings has not been applied to camera.
	 * </p>
	 * @return selected resolution index.
	 */
	public int getSelectedResolutionIndex() {
		// Meaningful only together with getFrameRateIndex. The two are stored independently and
		// never cross-checked.
		return mSelectedResolutionIndex;
	}
	
	/**
	 * Return stream format.
	 * 
	 * @return stream format.
	 */ 
	public StreamFormat getStreamFormat(){
		return mStreamFormat;
	}
	
	public void increaseFrameCount(){
        // Plain int increment; after Integer.MAX_VALUE it wraps to a negative count.
        mFrameCount++;
     }
	
	/**
     * If enabled then automatically start grabbing images from camera once connection has been made.
	 * 
     * @return if <code>true</code> then grabbing stream is started once connection established.
     */
	public boolean isAutoStartGrabbingEnabled() {
		return mIsAutoStartGrabbingEnabled;
	}
	
	/**
     * Returns the dirty flag.
	 * 
     * @return if true then dirty flag is set e.g. resolution index or similar having changed.
     */
	public boolean isDirty() {
		// This class only stores the flag and applies nothing itself. Whoever applies the settings
		// must clear it with setDirty(false).
		return mIsDirty;
	}

	/**
	 * Return whether the stream is currently grabbing images.
	 * 
	 * @return true if the stream is grabbing.
	 */
    public abstract boolean isGrabbing();

    /**
    * Open/start the stream with given stream callback and connection status callback.
    *
    * @param frameListener
    *			stream callback
    * @param connectionStatusListener 
    * 			connection status callback 
    */
	public abstract void open(final OnFrameDataReceivedListener frameListener, final OnConnectionStatusChangedListener connectionStatusListener);
			
    /**
     * Enable/disables auto grabbing of camera images once connection is established. 
     * 
     * @param autoStartGrabbing 
     * 			if true grabbing starts after successful connect
     */
	public void setAutoStartGrabbingEnabled(final boolean autoStartGrabbing) {
		// Only stored here. Acting on it is up to the subclass or caller.
		mIsAutoStartGrabbingEnabled = autoStartGrabbing;
	}
	
	/**
     * Sets a dirty flag for stream so that resolution index or similar has changed.
	 * 
     * @param isDirty 
     * 			the dirty flag to set.
	 */
    public void setDirty(final boolean isDirty) {
		mIsDirty = isDirty;
	}  	

	/**
	 * Sets frame rate for current stream.
	 * 
	 * @param fps
	 *            frame rate to set (this value is updated before grabbing
	 *            starts).
	 */
	public void setFps(final double fps) {
		mFps = fps;
	}

	/**
     * Set frame counter by manually to desired value ie reseting the counter to 0.
	 * 
     * @param frameCount 
     * 			a number to set
     */
	public void setFrameCount(final int frameCount) {
		// For example, setFrameCount(0) restarts counting from zero. Negative values are not
		// rejected.
		mFrameCount = frameCount;
	}

	/**
     * Set given frame rate index. Must be in sync with Selected resolution index.
     * 
     * @param frameRateIndex
     *            index to list of supported frame rates.
     */
	public void setFrameRateIndex(final int frameRateIndex) {
		// No range or pairing check is done. Setting one index without the other can leave the
		// pair mismatched.
		mFrameRateIndex = frameRateIndex;
	}
	
	/***
	 * Sets image given image as source.
	 * 
	 * @param image as the image source to set.
	 */
	public void setImage(final ImageBase image) {
		// Subclasses may require a specific image type. The USB video stream casts it to
		// VisualImage in open.
		mImage = image;
	}
	
	/**
	 * Set details for recorded video or thermal stream (null if not recording).
	 * 
	 * @param recorder stream operation statistics.
    */
	public void setRecorder(final Recorder recorder) {
		// Null means no recording is in progress for this stream.
		mRecorder = recorder;
	}

	/**
     * Set given index to list of supported resolutions. Must be in sync with Selected frame rate index, see {@link #setFrameRateIndex(int)}.
     * 
     * @param resolutionIndex
     *            index to list of supported resolutions. 
	 */
    public void setSelectedResolutionIndex(final int resolutionIndex) {
		mSelectedResolutionIndex = resolutionIndex;
	}
    
    /**
     * Returns details for image data stream with frame rate, frame count, selected indexes, flags and recorder.
     * 
     * @return a textual representation of the state of this object.
     * 
     */
    @Override
    public String toString() {
        // Nests Recorder.toString and Stream's toString, so both must stay cheap and non-throwing.
        return "ImageFrameStream [mFps=" + mFps + ", mFrameCount=" + mFrameCount + ", mFrameRateIndex=" + mFrameRateIndex
                + ", mSelectedResolutionIndex=" + mSelectedResolutionIndex + ", mIsAutoStartGrabbingEnabled=" + mIsAutoStartGrabbingEnabled
                + ", mIsDirty=" + mIsDirty + ", mRecorder=" + mRecorder + ", super=" + super.toString() + "]";
    }    
}
