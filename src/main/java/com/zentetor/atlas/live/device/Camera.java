package com.zentetor.atlas.live.device;

import android.content.Context;

import com.zentetor.atlas.live.device.services.CameraMeasurementService;
import com.zentetor.atlas.live.device.services.CameraService;
import com.zentetor.atlas.live.device.services.CameraServices;
import com.zentetor.atlas.live.device.services.importer.CameraImportService;
import com.zentetor.atlas.live.discovery.deviceinfo.CameraInfo;
import com.zentetor.atlas.live.discovery.deviceinfo.StreamFormat;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * Common functionality for all camera types.
 * 
 */
public abstract class Camera extends Device {
	
	/**
	 * Android project context.
	 */
	protected final Context mContext;

    /**
     * Set of available camera streams for this camera.
     * <p>Populated with values in {@link #createStreams()}</p>
     */
    protected final HashMap<StreamFormat, CameraImageFrameStream> mSupportedStreams = new HashMap<StreamFormat, CameraImageFrameStream>();

    /**
     * Current stream/data format selected for this camera.
     */
    protected ImageFrameStream mActiveImageFrameStream;
    
    /**
     * Callback for camera stream. 
     */
    protected OnFrameDataReceivedListener mOnFrameDataReceivedListener;

	/**
	 * Creates <code>Camera</code> object using <code>device</code> information
	 * and android project <code>context</code>.
	 * 
	 * @param deviceInfo
	 *            detail information of camera.
	 * @param context
	 *            android project's context.
	 */
	public Camera(final CameraInfo deviceInfo, final Context context) {
		super(deviceInfo);
		mContext = context;
	}

	/**
	 * @see com.zentetor.atlas.live.device.Device#checkDevice()
	 */
	@Override
    protected boolean checkDevice() {
        return false;
    }
	
    /**
     * Request connect to underlying camera using supplied <code>listener</code> for notifying client about the connection status.
     * 
     * @param listener
     *            object to use for connection status notification.
     */
    @Override
	void connect(OnConnectionStatusChangedListener listener) {
		// The listener must be stored before disconnect() runs below, because disconnect()
		// notifies it without a null check; on a first connect it would otherwise be null.
		super.connect(listener);

		// This closes any stream still grabbing, so a reconnect always reports DISCONNECTED first
		// and then CONNECTED.
		disconnect();

		// A previously chosen stream is kept. If the device info's selected format has no entry in
		// mSupportedStreams, the field stays null and startStreaming will throw.
		if (null == mActiveImageFrameStream) {
			// if active is not set then use the associated stream from the
			// devices selected data format
			mActiveImageFrameStream = mSupportedStreams.get(getDeviceInfo().getSelectedStreamFormat());
		}

		// The status is set directly rather than through setConnectionStatus, so the listener must
		// not be null here.
		mStatus = ConnectionStatus.CONNECTED;
		mOnConnectionStatusChangedListener.onConnectionStatusChanged(mStatus);
	}
	
	/**
	 * The default does nothing and leaves mSupportedStreams empty, so connect finds no stream for
	 * the selected format.
	 */
	protected void createStreams() {
		// implemented in child
	}

	/**
	 * Disconnect from camera.
	 * 
	 * @see com.zentetor.atlas.live.device.Device#disconnect()
	 */
	@Override
	void disconnect() {
		// The stream is closed and cleared only while it is grabbing. A stream that is not
		// grabbing stays active and is reused by the next connect.
		if (null != mActiveImageFrameStream) {
			if (mActiveImageFrameStream.isGrabbing()) {
				mActiveImageFrameStream.close();
				mActiveImageFrameStream = null;
			}
		}

		// DISCONNECTED is always reported, even when nothing was closed. This requires a listener
		// from an earlier connect.
		mStatus = ConnectionStatus.DISCONNECTED;
		// A normal disconnect has no reason; one left on the shared constant is cleared.
		mStatus.setReason(null, null);
		mOnConnectionStatusChangedListener.onConnectionStatusChanged(mStatus);
	}
	
	/**
     * Return current active stream.
     * 
     * @return active stream.
     */
    @Override
	Stream getActiveStream() {
        return mActiveImageFrameStream;
    }
    
	/**
	 * Returns map of all possible data/stream formats given camera supports.<BR>
	 * <b>Note:</b> dependent on type of camera available formats might be
	 * different.
	 * 
	 * @return {@link HashMap} of all possible data/stream formats given camera supports.
	 */
	protected abstract HashMap<StreamFormat, CameraImageFrameStream> getAvailableStreamFormats();
	
	/**
	 * Return {@link Context} object associated with this instance of
	 * <code>Camera</code>.
	 * 
	 * @return {@link Context} object associated with this instance of {@link Camera}.
	 */
	public Context getContext() {
		return mContext;
	}
	
	/**
	 * @see com.zentetor.atlas.live.device.Device#getDeviceInfo()
	 * @return the current <code>camera</code> information.
	 */
	@Override
	public CameraInfo getDeviceInfo() {
		return (CameraInfo) super.getDeviceInfo();
	}
	
	/**
     * Returns the requested service for this particular camera.
	 * 
     * @return the service, or <code>null</code> if the type is not supported or creation failed.
     */
	public CameraService getService(final CameraServices serviceType) {
		CameraService service = null;
		// A null serviceType throws NullPointerException in this enum switch. A type with no case
		// returns null.
		switch (serviceType) {
	        case IMPORT_SERVICE:
				service = (CameraImportService)createServiceInternal(CameraImportService.class);
	            break;
	        case MEASUREMENTS_SERVICE:
				service = (CameraMeasurementService) createServiceInternal(CameraMeasurementService.class);
				break;
		}

		return service;
	}
	
	/**
	 * Create an instance of a CameraService based on named <code>service</code>.
	 * 
	 * @param service the service to create.
	 * @return object reference for service or <code>null</code> if an error occurred.
	 */
	private Object createServiceInternal(final Class service) {

		Object obj = null;
		try {
			// hack to get non public constructor to get instantiated. 
			final Constructor constructor = service.getDeclaredConstructor(new Class[]{Camera.class});
			constructor.setAccessible(true);
			obj = constructor.newInstance(new Object[] { Camera.this });
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return obj;
	}

	/**
	 * Check that the active stream is grabbing images.
	 * 
	 * @return true if the stream is started to grab.
	 */
	boolean isGrabbing() {
		// All three conditions are required. A STREAMING status with no active stream, or with a
		// stream that is not grabbing, yields false.
		return ConnectionStatus.STREAMING == getConnectionStatus() && null != mActiveImageFrameStream && mActiveImageFrameStream.isGrabbing();
	}
	
	/**
	 * Set current data/stream format.
	 * 
	 * @param streamFormat the format to set.
	 */
	@Override
    void setActiveStream(final StreamFormat streamFormat) throws StreamingException {
		// This only acts when a stream is already active; otherwise the requested format is
		// ignored. On an unsupported format, the old stream is already closed and the field is
		// left null when the exception is thrown.
		if (null != mActiveImageFrameStream) {		
			mActiveImageFrameStream.close();
			mActiveImageFrameStream = mSupportedStreams.get(streamFormat);
			if(null == mActiveImageFrameStream) {
	            throw new StreamingException("Unsupported streaming type: " + streamFormat);
	        }
		}
	}

	/**
	 * Start receiving data from the camera.
	 * 
	 * @param listener
	 *            the datastream data received handler.
	 */
	void startStreaming(final OnFrameDataReceivedListener listener) {

		// Streaming can start only from CONNECTED with an active stream. STREAMING, DISCONNECTED
		// and a null stream are all rejected.
		if (ConnectionStatus.CONNECTED != getConnectionStatus() || null == mActiveImageFrameStream) {
			throw new IllegalStateException("Can't start streaming in current state: " + getConnectionStatus());
		}

		// The device's status listener is handed to the stream so stream-level status reaches the
		// same client. STREAMING itself is set without notifying anyone.
		mActiveImageFrameStream.open(listener, mOnConnectionStatusChangedListener);
		mStatus = ConnectionStatus.STREAMING;
	}

	/**
	 * Request the camera to stop grabbing images.
	 */
	void stopGrabbing() {
		// This is a no-op unless streaming. It returns to CONNECTED without notifying the
		// listener.
		if (ConnectionStatus.STREAMING == getConnectionStatus() && null != mActiveImageFrameStream) {

			mActiveImageFrameStream.close();

			mStatus = ConnectionStatus.CONNECTED;

		}
	}
	
	/**
	 * Returns a textual representation of the state of this object.
	 * 
	 * @return Information about this object in textual form - useful when debugging.
	 */
	@Override
	public String toString() {
		return "Camera [super=" + super.toString() + "]";
	}
}
