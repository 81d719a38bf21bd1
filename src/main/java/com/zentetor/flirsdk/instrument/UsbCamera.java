package com.zentetor.flirsdk.instrument;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import com.zentetor.flirsdk.instrument.interfaces.CameraConnectionStatus;
import com.zentetor.flirsdk.instrument.interfaces.CameraInfo;
import com.zentetor.flirsdk.instrument.interfaces.CameraType;
import com.zentetor.flirsdk.instrument.interfaces.SnapshotManagerInterface;
import com.zentetor.flirsdk.instrument.resource.ResourceTree;
import com.zentetor.flirsdk.instrument.task.PaletteTask;
import com.zentetor.flirsdk.instrument.task.UsbPaletteTask;
import com.zentetor.flirsdk.instrument.uvcdata.FrameFormat;
import com.zentetor.flirsdk.instrument.uvcdata.UvcCommunicationException;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.Utils;
import com.github.mjdev.libaums.UsbMassStorageDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * Represents Android/USB camera.
 */
public class UsbCamera extends CameraInstrument {

	/**
	 * Internal enumeration of stream types.
	 */
	private enum StreamingType {
		VISUAL,
		RADIOMETRIC
	}

	/**
	 * Class containing information about frames: times received, which stream needs to be restarted, etc.
	 */
	private class ReceivedFrameInfo {

		/**
		 * After this interval, if no frame was received, it is assumed that the stream needs to be restarted.
		 */
		private static final int MAX_DELAY_BETWEEN_FRAMES = 3500;

		/**
		 * Type of stream tracked by this object.
		 */
		private StreamingType mType;

		/**
		 * Timestamp of the last switch to this stream, or zero if never switched. Set by
		 * switchAndReset(). This timestamp is used to check if streaming stops silently.
		 */
		private long mTimeWhenSwitchedStream;

		/**
		 * Timestamp of the last received frame, or zero, if switched stream. Each new switch resets this value.
		 * It is needed to track streaming state.
		 */
		private long mTimestampWhenFrameReceived;

		private ReceivedFrameInfo(StreamingType type) {
			mType = type;
			mTimeWhenSwitchedStream = 0;
			mTimestampWhenFrameReceived = 0;
		}

		/**
		 * Notifies the object that a frame was received.
		 */
		private void notifyFrameReceived() {
			mTimestampWhenFrameReceived = System.currentTimeMillis();
		}

		/**
		 * Returns true if no frames were received while working with the radiometric stream,
		 * and the native streaming process needs to be restarted.
		 */
		private boolean shouldRestart() {
			boolean result;
			// A stream that was switched to but has produced no frame since then always needs a
			// restart. Before any switch, both timestamps are zero, so the else branch gives 0 - 0
			// and returns false.
			if ((mTimestampWhenFrameReceived == 0) && (mTimeWhenSwitchedStream > 0)) {
				result = true;
			} else {
				// This compares the last frame time with the switch time, not with the current
				// time. For example, a switch at 10000 ms and a frame at 14000 ms gives 4000 >
				// 3500, so the result is true.
				result = mTimestampWhenFrameReceived - mTimeWhenSwitchedStream > MAX_DELAY_BETWEEN_FRAMES;
			}
			return result;
		}

		/**
		 * Resets statistics used for detecting whether a radiometric camera was able to switch to
		 * the radiometric stream. Called when switching to/from a radiometric stream.
		 */
		private void switchAndReset() {
			// This writes the outer streaming type, so the watchdog acts only while the
			// radiometric tracker was the last one switched.
			mCurrentStreamingType = mType;
			mTimeWhenSwitchedStream = System.currentTimeMillis();
			mTimestampWhenFrameReceived = 0;
		}
	}

	/**
	 * Periodic WatchDog supervisor routine that retries switching to the Radiometric
	 * stream if needed.
	 */
	private class StreamingWatchdog extends Thread {

		/**
		 * Interval of WatchDog checks.
		 */
		private static final int WATCHDOG_CHECK_INTERVAL = 4000;

		/**
		 * Keeps watching until set to false.
		 */
		private volatile boolean mRunning;

		private void startWatching() {
			mRunning = true;
			// A Thread can be started only once, so switchToRadiometric() creates a new watchdog
			// for every switch.
			start();
		}

		private void stopWatching() {
			mRunning = false;
		}

		@Override
		public void run() {
			while (mRunning) {
				try {
					// An interrupt only cuts the sleep short. Only mRunning ends the loop.
					Thread.sleep(WATCHDOG_CHECK_INTERVAL);
				} catch (InterruptedException e) {
					// Ignore.
				}
				// Checked again after the sleep, so stopWatching() called during the sleep skips
				// the retry.
				if (mRunning) {
					if (mCurrentStreamingType == StreamingType.RADIOMETRIC) {
						if (mRadiometricFrameInfo.shouldRestart()) {
							Log.d(TAG, "RETRY switchToRadiometricNative()");
							try {
								switchToRadiometricNative();
							} catch (Exception e) {
								// the native call may raise an IOException through JNI
								if (!(e instanceof IOException)) {
									// Anything other than an IOException is rethrown and ends the
									// watchdog thread.
									throw e;
								}
								// After an IOException the loop keeps running and retries on the
								// next cycle.
								if (mSnapshotManager != null) {
									mSnapshotManager.finishListening();
								}
							}
						}
					}
				}
			}
		}
	}

	public static final int FLIR_USB_VENDOR_ID = 2507;

	/**
	 * Default file descriptor for an invalid state.
	 */
	private static final int DEFAULT_FILE_DESCRIPTOR = -1;

	private static final String DEFAULT_USBFS = "/dev/bus/usb";
	private static final String NAME_SEPARATOR = " - ";
	
	private static final int DC_SIGNAL_COUNT = 1;
	
	private static final String TAG = "UsbCamera";

	protected static final String PALETTE_ASSETS_DIRECTORY = "palettes";

	/**
	 * Latch used for synchronizing with the streaming local thread.
	 */
	private CountDownLatch mDcSignal;
	/**
	 * Connection instance.
	 */
	private UsbDeviceConnection mConnection;
	/**
	 * Native file descriptor of opened connection or DEFAULT_FILE_DESCRIPTOR if not
	 * initialized.
	 */
	private int mFileDescriptor = DEFAULT_FILE_DESCRIPTOR;
	/**
	 * Physical device instance.
	 */
	private final UsbDevice mDevice;
	/**
	 * The subscription manager for the camera.
	 */
	private UsbSubscriptionManager mSubscriptionMgr;

	/**
	 * Currently claimed interface.
	 */
	private UsbInterface mClaimedIface;

	/**
	 * Processed Stream frame.
	 */
	protected Bitmap mBitmap = null;
	/**
	 * Mass storage device reference, or null if the camera provides none.
	 */
	private UsbMassStorageDevice mMassStorageDevice;
	/**
	 * Snapshot manager.
	 */
	private RadiometricSnapshotManager mSnapshotManager;
	/**
	 * Stream result status.
	 */
	private CameraConnectionStatus mStreamResult;

	/**
	 * Info object that records characteristics of the most recent frame received.
	 */
	private ReceivedFrameInfo mRadiometricFrameInfo;
	/**
	 * Info object that records characteristics of the most recent frame received.
	 */
	private ReceivedFrameInfo mVisualFrameInfo;

	/**
	 * Polling WatchDog to restart the native stream somehow in case it gives up silently. 
	 */
	private StreamingWatchdog mStreamingWatchdog;
	/**
	 * Currently running streaming type.
	 */
	private StreamingType mCurrentStreamingType;

	/**
	 * Creates new instance of Android USB connection.
	 * @param context
	 * @param device Platform device.
	 * @throws IOException Thrown if permission to the device is not granted, or the device
	 * cannot be opened or communicated with.
	 * @throws IllegalArgumentException Thrown if the vendor id is not FLIR's.
	 */
	public UsbCamera(Context context, UsbDevice device) throws IOException {
		super(context, device.getDeviceName(), 0);
		Log.entry(TAG, "UsbCamera(...) name = " + device.getDeviceName());
		mDevice = device;

		mCurrentStreamingType = StreamingType.VISUAL;
		mVisualFrameInfo = new ReceivedFrameInfo(StreamingType.VISUAL);
		mRadiometricFrameInfo = new ReceivedFrameInfo(StreamingType.RADIOMETRIC);

		// The vendor is checked before any USB manager call, so foreign devices are never opened.
		if (device.getVendorId() != FLIR_USB_VENDOR_ID) {
			throw new IllegalArgumentException("Cannot create USB camera for non-Flir vendor");
		}
		UsbManager usbMgr = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);
		if (!usbMgr.hasPermission(device)) {
			throw new IOException("Cannot access device");
		}
		if (!openDevice()) {
			throw new IOException("Cannot open device");
		}

		// first connect to the device, then init it
		Log.d(TAG, "device opened, call claimInterface() and releaseInterface()");
		// The interface is claimed and released once before native initialization.
		claimInterface();
		releaseInterface();

		// initialize the native part. may fail the first time, so retry
		int unitId = initDevice(device);

		Log.d(TAG, "initDevice() result = " + unitId);
		// The second attempt runs with the interface held claimed.
		if (unitId == -1) {
			// if the unitId has not been found, retry initDevice
			claimInterface();
			unitId = initDevice(device);
			Log.d(TAG, "retry initDevice() result = " + unitId);
			releaseInterface();
		}

		// if it is not a flir one camera, it must have an unit model
		if (device.getProductId() != FlirOneCamera.FLIR_ONE_USB_PRODUCT_ID) {
			// if the unit id is still not there, something was wrong
			if (unitId == -1) {
				// The opened connection is closed before throwing, because the caller gets no
				// instance to close it later.
				removeDevice();
				throw new IOException("Cannot communicate with device");
			}
			setupMassStorageDevice(usbMgr);
		}
		Log.exit(TAG, "UsbCamera(...)");
	}

	@Override
	public void cancel() {
		// Cancelling also stops the watchdog and releases the latch that startStreaming() waits
		// on.
		if (mStreamingWatchdog != null) {
			mStreamingWatchdog.stopWatching();
		}
		if (mDcSignal != null) {
			mDcSignal.countDown();
		}
		super.cancel();
	}

	public void claimInterface() throws IOException {
		if(mConnection != null) {
			// Interface 0 is claimed with force set to true, which lets Android detach a kernel
			// driver holding it.
			mClaimedIface = mDevice.getInterface(0);
			if(!mConnection.claimInterface(mClaimedIface, true)) {
				// in case claiming interface was unsuccessful
				mConnection.close();
				mClaimedIface = null;
				throw new IOException("Cannot claim device's interface");
			}
		}
	}

	@Override
	protected CameraConnectionStatus connect() {
		Log.entry(TAG, "connect()");
		final CameraConnectionStatus ERROR = CameraConnectionStatus.CAMERA_IN_USE;
		// check whether a stream is already running
		if (mDcSignal == null) {
			// claim the interface to reserve it from being use by other process
			// releasing the interface to give the process access to request access
			try {
				Log.d(TAG, "claimInterface() and releaseInterface()");
				claimInterface();
				releaseInterface();
				final int connectCode = connect(mDevice.getVendorId(), mDevice.getProductId(),
						mFileDescriptor, getDevicePath(), getFrameFormat());

				CameraConnectionStatus status = CameraConnectionStatus.getCodeByStatus(connectCode);
				Log.d(TAG, "native connect() result = " + status);

				if (status == CameraConnectionStatus.SUCCESS) {
					// The latch is created only on success, and startStreaming() blocks on it
					// until cancel() counts it down.
					mDcSignal = new CountDownLatch(DC_SIGNAL_COUNT);
				}
				return status;
			} catch (IOException e) {
				// A failed claim is also reported as CAMERA_IN_USE.
				return ERROR;
			}
		}
		return ERROR;
	}
	
	/**
	 * Connects the native part to the device.
	 * @return native connection status code.
	 */
	native private int connect(int vid, int pid, int fd, String devname, int format);
	
	native private boolean getCameraInfo(CameraInfo info, int vid, int pid, int fd, String devname);

	/**
	 * Decodes a received MJPEG frame into the current bitmap.
	 * @param buffer frame data.
	 */
	private void frameReceived(ByteBuffer buffer) {
		try {
			// When decoding fails, mBitmap keeps the previous frame.
			mBitmap = new MjpegInputStream(new ByteInputStream(buffer)).readMjpegFrame();
			mVisualFrameInfo.notifyFrameReceived();
		} catch (IOException e) {
			// drop this frame
		}
	}

	@Override
	protected SnapshotManagerInterface createRemoteSnapshotManager() {
		mSnapshotManager = new RadiometricSnapshotManager(this);
		return mSnapshotManager;
	}

	@Override
	protected UsbSubscriptionManager createCameraSubscriptionManager() {
		// This is null for product 6550, because only getExtensionUnitId() creates the manager.
		return mSubscriptionMgr;
	}

	/**
	 * Creates a background task that performs downloading of palette data for this camera device.
	 * @param activity reference to the holding activity.
	 * @return non null instance of the task.
	 */
	@Override
	protected PaletteTask createPaletteRetrievalTask(Activity activity) {
		return new UsbPaletteTask(activity,this);
	}

	@Override
	public native void disconnect();

	@Override
	protected Bitmap.Config getBitmapConfig() {
		return Bitmap.Config.ARGB_8888;
	}

	public UsbDeviceConnection getConnection() {
		return mConnection;
	}

	/**
	 * @return default or device specific name.
	 */
	@Override
	public String getDefaultName() {
		String n = super.getDefaultName();
		if (n == null) {
			n = "Cam: " + mDevice.getDeviceName();
		}
		return n;
	}

	public UsbDevice getDevice() {
		return mDevice;
	}

	@Override
	protected void getFrame(Bitmap bitmap) {
		if (isLinuxCamera()) {
			// skip if no bitmap from previous frame
			// comment this out and bitmap will be displayed regardless of missing frames
			// but you may see occasional flashes of previous frame
			// this can be visible on some high frame rate cameras
			if (mBitmap == null || mBitmap.getWidth() != bitmap.getWidth() || mBitmap.getHeight() != bitmap.getHeight()) {
				// drop this frame
				return;

			} else {
				// else copy to surface bitmap for rendering
				Canvas canvas = new Canvas(bitmap);
				canvas.drawBitmap(mBitmap, null, 
						new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
			}
		} else {
			// use native code to get frame
			getFrameNative(bitmap);
		}
	}

	private native void getFrameNative(Bitmap bitmap);

	/**
	 * Associates the device with Linux driver, or (for old S/B) initializes required structures.
	 * @param device Associated device.
	 * @return Extension unit id, or -1 if it could not be resolved.
	 */
	private int initDevice(UsbDevice device) {
		Log.d(TAG, "initDevice()");
		CameraInfo info = getCameraInfo();
		boolean result = getCameraInfo(info, mDevice.getVendorId(), mDevice.getProductId(),
				mFileDescriptor, getDevicePath());
		Log.d(TAG, "native getCameraInfo() result = " + result + ", info.name:" + info.name);
		int unitId = -1;
		if (device.getProductId() == FlirOneCamera.FLIR_ONE_USB_PRODUCT_ID) {
			setType(CameraType.FLIR_ONE);
			unitId = 1;
			Log.d(TAG, "FLIR One device opened");
		} else {
			// This must run before fillCameraInfo(), which reads the subscription manager created
			// here.
			unitId = getExtensionUnitId(info);
			if (Log.DEBUG) Log.d(TAG, "using Unit ID : " + unitId);
			fillCameraInfo(info);
			if (Log.DEBUG) Log.d(TAG, "CameraInfo info.name : " + info.name);

			// now setup the camera info when using RAC
			Log.d(TAG, "CameraInfo : " + info);
			setType(CameraType.getByOsImageName(info.osImageName));
		}
		Log.d(TAG, "CameraInfo : name = " + info.name);
		setDefaultName(info.name);
		
		if (info.name != null) {
			Log.d(TAG, "setInstrumentIdentifier() name = " + info.name + ", hash = " + info.name.hashCode());
			// The identifier is the hash of the name, so devices with equal names get the same
			// identifier.
			setInstrumentIdentifier(info.name.hashCode());
		}
		return unitId;
	}
	
	native private void switchToRadiometricNative();

	native private void switchToVisualNative();

	private int getExtensionUnitId(CameraInfo info) {
		int unitId = -1;

		try {
			if (info.osImageName != null) {
				unitId = Integer.parseInt(info.osImageName.trim());
			}
		} catch (NumberFormatException e) {
			// ignore, keep the default unit id
		}

		// cleared here, filled later from the resource tree
		info.osImageName = null;

		if (Log.VERBOSE) Log.v(TAG, "Using Extension Unit id: " + unitId);

		mSubscriptionMgr = new UsbSubscriptionManager(this);
		// The value returned comes from setup(), not the parsed number, and can still be -1.
		return mSubscriptionMgr.setup(unitId);
	}

	/**
	 * Fills the specified info object with data that can be resolved only through the
	 * Resource tree directly.
	 * @param info Info object to fill data into.
	 */
	private void fillCameraInfo(CameraInfo info) {
		String productName = ResourceTree.RES_PRODUCT_NAME.getValue(mSubscriptionMgr);
		String serial = ResourceTree.RES_PRODUCT_SERIAL.getValue(mSubscriptionMgr);
		if (!TextUtils.isEmpty(productName)) {
			info.name = productName;
			if (!TextUtils.isEmpty(serial)) {
				// The result looks like "Product - Serial". The serial is appended only when a
				// product name exists; otherwise the native name is kept.
				info.name += NAME_SEPARATOR + serial;
			}
		}

		info.osImageName = ResourceTree.RES_OSIMGKIT_NAME.getValue(mSubscriptionMgr);
	}

	private String getDevicePath() {
		String[] dirPath = null;
		String deviceName = mDevice.getDeviceName();
		if (deviceName != null && deviceName.length() > 0) {
			// Example: "/dev/bus/usb/001/002" splits into "", "dev", "bus", "usb", "001", "002".
			// The loop joins parts 0 to 3 into "/dev/bus/usb".
			dirPath = deviceName.split("/");
		}
		StringBuilder usbfs = null;
		if (dirPath != null && dirPath.length > 2) {
			usbfs = new StringBuilder(dirPath[0]);
			// The last two components, the bus number and the device number, are dropped. A name
			// with two parts or fewer falls back to DEFAULT_USBFS.
			for (int i = 1; i < dirPath.length - 2; i++) {
				usbfs.append("/").append(dirPath[i]);
			}
		}
		String usbfsStr = (usbfs == null || usbfs.length() == 0 ? null : usbfs.toString());
		if (usbfsStr == null || usbfsStr.length() == 0) {
			Log.w(TAG, "failed to get USBFS path, try to use default path");
			usbfsStr = DEFAULT_USBFS;
		}
		return usbfsStr;
	}

	private int getFrameFormat() {
		FrameFormat format = FrameFormat.YUYV;
		if (isLinuxCamera()) {
			format = FrameFormat.MJPEG;
		}
		// The enum ordinal is passed to native code, so reordering FrameFormat changes the value
		// it receives.
		return format.ordinal();
	}

	/**
	 * @return native width of the image captured.
	 */
	@Override
	protected native int getRemoteImageWidth();
	/**
	 * @return native height of the image captured.
	 */
	@Override
	protected native int getRemoteImageHeight();

	@Override
	protected byte[] getRemotePaletteData() {
		Log.entry(TAG, "getRemotePaletteData()");
		// read the palette data
		byte[] data = null;
		String paletteName = getPaletteFileName();
		if (paletteName != null) {
			// Backslashes become slashes so that File.getName() also strips Windows-style
			// directories.
			paletteName = paletteName.replace('\\', '/');
			String simpleFileName = new File(paletteName).getName();
			String paletteFile = PALETTE_ASSETS_DIRECTORY + File.separator + simpleFileName;
			try {
				// The asset is copied to a temporary file because getPaletteData() takes a file
				// path.
				File destination = File.createTempFile("palette", null);
				destination.deleteOnExit();
				try {
					try (InputStream in = mContext.getAssets().open(paletteFile);
							FileOutputStream out = new FileOutputStream(destination)) {
						Utils.copy(in, out);
					}
					data = getPaletteData(destination.getAbsolutePath());
				} finally {
					destination.delete();
				}
				if (isPaletteReversed()) {
					byte[] reversePalette = new byte[data.length];
					// The data is RGB triplets, and only the order of the triplets is reversed.
					// For example, r0 g0 b0 r1 g1 b1 becomes r1 g1 b1 r0 g0 b0. Bytes beyond a
					// multiple of 3 stay zero at the end.
					int numColors = data.length / 3;
					for (int i = 0; i < numColors; i++) {
						reversePalette[0 + i * 3] = data[data.length - 3 - i * 3];
						reversePalette[1 + i * 3] = data[data.length - 3 + 1 - i * 3];
						reversePalette[2 + i * 3] = data[data.length - 3 + 2 - i * 3];
					}
					data = reversePalette;
				}
			} catch (IOException e) {
				Log.w(TAG, "Something went wrong : " + e.getMessage());
			}
		}
		Log.exit(TAG, "getRemotePaletteData()");
		return data;
	}

	protected String getPaletteFileName() {
		String paletteName = ResourceTree.RES_PALETTE_READFILE.getValue(mSubscriptionMgr);
		if (paletteName != null) {
			paletteName = paletteName.replace('\\', '/');
			String simpleFileName = new File(paletteName).getName();
			return simpleFileName;
		}
		return null;
	}

	protected boolean isPaletteReversed() {
		int reversed = ResourceTree.RES_PALETTEDATA_REVERSED.getValue(mSubscriptionMgr);
		// Any nonzero value means reversed.
		return reversed != 0;
	}

	protected native byte[] getPaletteData(String filePath);

	boolean isMatchingDevice(UsbDevice device) {
		return mDevice.equals(device);
	}

	/**
	 * Pauses the currently running camera streaming process. releaseInterface() must be called afterwards.
	 */
	synchronized void pauseStreaming() {
		pauseStreamingNative();
	}

	private native void pauseStreamingNative();

	/**
	 * Signaled when a new radiometric frame arrives. Resets statistics for radiometric frames,
	 * used in checking whether a radiometric camera was able to switch to Radiometric streaming.
	 */
	void radiometricFrameReceived() {
		mRadiometricFrameInfo.notifyFrameReceived();
		// Watching stops at the first radiometric frame, so retries happen only until frames flow.
		if (mStreamingWatchdog != null) {
			mStreamingWatchdog.stopWatching();
		}
	}

	public void releaseInterface() {
		if (mConnection != null && mClaimedIface != null) {
			mConnection.releaseInterface(mClaimedIface);
			mClaimedIface = null;
		}
	}

	void removeDevice() {
		Log.entry(TAG, "removeDevice()");
		if (mDcSignal != null) {
			// This is set before cancel() releases the latch, so startStreaming() returns
			// STREAM_FAILED.
			mStreamResult = CameraConnectionStatus.STREAM_FAILED;
		}
		cancel();   // abort current task if it is running
		releaseInterface();
		// With a mass storage device present, only that device is closed. Otherwise the connection
		// is closed directly.
		if (mMassStorageDevice != null) {
			mMassStorageDevice.close();
		} else {
			mConnection.close();
		}
		mConnection = null;
	}

	/**
	 * @return the camera's storage, once opened as a mass storage device, else null.
	 */
	public UsbMassStorageDevice getMassStorageDevice() {
		return mMassStorageDevice;
	}

	/**
	 * Resumes the paused camera streaming process.
	 */
	synchronized void resumeStreaming() {
		resumeStreamingNative();
	}

	private native void resumeStreamingNative();

	public String runCommand(String command, boolean isExit) throws UvcCommunicationException {
		if(mSubscriptionMgr != null) {
			// The result is null whenever no subscription manager exists, as for product 6550.
			return mSubscriptionMgr.runCommand(command, isExit, isLinuxCamera());
		} 
		return null;
	}

	@Override
	protected boolean shouldHideGUI() {
		return super.shouldHideGUI() || isLinuxCamera();
	}

	@Override
	protected CameraConnectionStatus startStreaming(int frameSize) {
		mStreamResult = CameraConnectionStatus.getCodeByStatus(streamNative(isLinuxCamera()));

		// signal connected regardless of the streaming result
		signalConnected();

		// this is a local thread of logic so it can do the waiting
		try {
			mDcSignal.await();
		} catch (InterruptedException e) {
			// Ignore.
		}

		// Clearing the latch lets connect() start a new stream.
		mDcSignal = null;
		return mStreamResult;
	}

	/**
	 * Switching to radiometric stream mode and starting the watchdog that retries the switch.
	 */
	synchronized void switchToRadiometric() {
		// The reset comes before the native switch, so the switch time always precedes any
		// radiometric frame.
		mRadiometricFrameInfo.switchAndReset();
		switchToRadiometricNative();
		mStreamingWatchdog = new StreamingWatchdog();
		mStreamingWatchdog.startWatching();
	}

	/**
	 * Switching from radiometric stream back to visual stream.
	 */
	synchronized void switchToVisual() {
		// Termination of the running radiometric stream watchdog.
		if (mStreamingWatchdog != null) {
			mStreamingWatchdog.stopWatching();
		}
		mVisualFrameInfo.switchAndReset();
		switchToVisualNative();
	}

	native private int streamNative(boolean isLinuxCamera);

	private void setupMassStorageDevice(UsbManager usbMgr) {
		try {
			mMassStorageDevice = new UsbMassStorageDevice(usbMgr, mDevice);
			mMassStorageDevice.setupDevice(mConnection);

			// A device with no partitions is treated as having no mass storage.
			if (mMassStorageDevice.getPartitions().size() == 0) {
				mMassStorageDevice = null;
			}

		} catch (IOException e) {
			// maybe not a mass storage device
			mMassStorageDevice = null;
		}
	}

	/**
	 * Helper to open native file descriptor of the connection.
	 * @return connection status (open/close).
	 */
	private boolean openDevice() {
		UsbManager mgr = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		mConnection = mgr.openDevice(mDevice);
		if (mConnection != null) {
			mFileDescriptor = mConnection.getFileDescriptor();
		}
		// True only for a descriptor of 0 or more. A null connection leaves it at -1.
		return mFileDescriptor > DEFAULT_FILE_DESCRIPTOR;
	}

	@Override
	public String toString() {
		return TAG + " = [ name = " + getDefaultName() + ", physical device path = " +
				mDevice.getDeviceName() + ", file descriptor " + mFileDescriptor + " ]";
	}

	/**
	 * USB transfer error callback; reports the instrument as timed out so the connection gets closed.
	 */
	private void usbTransferError() {
		Log.entry(TAG, "usbTransferError() - cancel connection");
		InstrumentManagingApplication.getInstrumentApplication().getInstrumentLocator().getNetworkEventInterface().
				onUsbInstrumentTimedOut(this);
	}
}
