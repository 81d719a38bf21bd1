/*
 * Drives a USB thermal camera through the FlirOne library and adapts it to the base camera class.
 * connect() initialises the library, registers a device callback and waits on this object's
 * monitor for at most five seconds until that callback calls notify(); the Device it stores is
 * then used by nearly every other method, so they all require a successful connect().
 * performConnection() reports the connection and calls startStreaming(), which installs the
 * battery and tuning listeners, sets the default palette and starts a preview whose frames are
 * kept in mBitmap for getFrame(). The spot measurement lives on a 240x320 grid while frames are
 * 480x640, so positions are halved on input and divided by the grid size for offsets.
 */
package com.zentetor.flirsdk.instrument;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.view.Display;
import android.view.WindowManager;

import com.zentetor.flirone.sdk.DeviceCallback;
import com.zentetor.flirone.sdk.FlirOne;
import com.zentetor.flirone.sdk.device.BatteryChangeListener;
import com.zentetor.flirone.sdk.device.BatteryState;
import com.zentetor.flirone.sdk.device.Device;
import com.zentetor.flirone.sdk.device.Frame;
import com.zentetor.flirone.sdk.device.FrameFormat;
import com.zentetor.flirone.sdk.device.PhotoListener;
import com.zentetor.flirone.sdk.device.PreviewCallback;
import com.zentetor.flirone.sdk.device.TuningState;
import com.zentetor.flirone.sdk.device.TuningStateListener;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;
import com.zentetor.flirone.sdk.measurements.TempUnit;
import com.zentetor.flirone.sdk.palettes.PaletteManager;
import com.zentetor.flirone.sdk.util.FlashlightHandler;
import com.zentetor.flirsdk.gui.ZoomView;
import com.zentetor.flirsdk.instrument.interfaces.CameraConnectionStatus;
import com.zentetor.flirsdk.instrument.interfaces.SnapshotManagerInterface;
import com.zentetor.flirsdk.instrument.task.PaletteTask;
import com.zentetor.flirsdk.measurement.MeasurementTypes;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.flirsdk.tools.RotationCorrector;

import java.io.File;
import java.io.IOException;

/**
 * A class that represents the Flir One device connected over USB.
 */
public class FlirOneCamera extends UsbCamera {
	private static final String TAG = FlirOneCamera.class.getSimpleName();

	/**
	 * Reported to the base class as the remote image size; each side is exactly FACTOR times the
	 * matching LEPTON size.
	 */
	public static final int FRAME_WIDTH = 480;
	public static final int FRAME_HEIGHT = 640;

	public static final int FLIR_ONE_USB_PRODUCT_ID = 6550;

	/**
	 * Grid used by the spot measurement: the spot is centred on it, and updateSpotPosition()
	 * clamps to it.
	 */
	private static final int LEPTON_WIDTH = 240;
	private static final int LEPTON_HEIGHT = 320;

	/**
	 * Milliseconds that connect() waits for the device callback before reporting failure.
	 */
	private static final long MAX_FLIR_ONE_CONNECTION_TIME = 5 * 1000;
	/**
	 * Divider from frame coordinates (480x640) to LEPTON coordinates (240x320) in
	 * updateSpotPosition().
	 */
	private static final int FACTOR = 2;

	/**
	 * Assigned only in onDeviceConnected(); stays null until the device callback has fired.
	 */
	private Device mFlirOneDevice;
	/**
	 * Non-null only between adding and removing a spot in toggleMeasurementSpot(); the offset
	 * getters return -1 while it is null.
	 */
	private SpotMeasurement mFlirOneSpot;
	private boolean mFlirOneConnected = false;
	/**
	 * Never reset, so only the first two battery callbacks after construction are skipped.
	 */
	private int mBatteryNotificationsCount = 0;
	private boolean mBatteryDischargingState = false;
	/**
	 * Index into PaletteManager.PALETTES; it changes only through the palette dialog.
	 */
	private int mCurrentlySelectedPaletteIndex = 0;

	/**
	 * Starts true so the first frame drawn requests a layout; disconnect, device loss and
	 * requestLayout() set it again.
	 */
	private boolean mRefreshSurfaceForFlirOne = true;

	public FlirOneCamera(Context context, UsbDevice device) throws IOException {
		super(context, device);
		Log.entry(TAG, "FlirOneCamera(...)");
	}

	/**
	 * Runs on every startStreaming() call. The battery listener removes itself once the counter
	 * passes two, so each registration triggers at most one checkBatteryLevel().
	 */
	private void setupListeners() {
		mFlirOneDevice.registerBatteryChangeListener(new BatteryChangeListener() {
			@Override
			public void onBatteryStatusChanged(BatteryState batteryState, int percentage) {
				Log.d(TAG, "onBatteryStatusChanged(): state=" + batteryState + ", percentage=" + percentage);
				mBatteryNotificationsCount++;
				// the first two notifications are ignored
				if (mBatteryNotificationsCount > 2) {
					Log.d(TAG, "onBatteryStatusChanged(): notify status");
					mBatteryLastValue = percentage;
					mBatteryDischargingState = batteryState == BatteryState.DISCHARGING ? true : false;
					mFlirOneDevice.unregisterBatteryChangeListener(this);
					checkBatteryLevel();
				}
			}
		});

		mFlirOneDevice.setTuningStateListener(new TuningStateListener() {
			@Override
			public void onTuningStateChanged(TuningState state) {
				// Any tuning state other than TUNING_REQUIRED is ignored.
				if (state == TuningState.TUNING_REQUIRED) {
					mEventHandler.onCalibrationRequired(FlirOneCamera.this);
				}
			}
		});
	}

	@Override
	public void cancel() {
		super.cancel();
	}

	@Override
	public void changePalette(Activity activity) {
		// The dialog preselects the current palette. Choosing the same entry does nothing; a new
		// one changes the device preview palette and reinitialises the colour span view when it
		// exists.
		new AlertDialog.Builder(activity)
				.setSingleChoiceItems(PaletteManager.getPalettesNames(), mCurrentlySelectedPaletteIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mCurrentlySelectedPaletteIndex != which) {
							mCurrentlySelectedPaletteIndex = which;
							mFlirOneDevice.setPreviewPalette(PaletteManager.PALETTES[mCurrentlySelectedPaletteIndex]);
							if (mColorSpanView != null) {
								mColorSpanView.init();
							}
						}
					}
				}).show();
	}

	@Override
	protected void checkBatteryLevel() {
		// Both flags are cleared first so that they describe only this reading.
		mBatteryWarningShown = false;
		mBatteryMsgShown = false;
		// Replaces the percentage stored by the battery listener with a fresh read from the
		// device.
		mBatteryLastValue = mFlirOneDevice.getBatteryLevel();
		// notify only when the level is known, at most 25% and the battery is discharging
		if (mBatteryLastValue > BATTERY_LEVEL_UNKNOWN && mBatteryLastValue <= BATTERY_LEVEL_MESSAGE && mBatteryDischargingState) {
			mEventHandler.onBatteryLow(this, mBatteryLastValue);
			mBatteryWarningShown = mBatteryLastValue < BATTERY_LEVEL_WARNING;
			mBatteryMsgShown = mBatteryLastValue < BATTERY_LEVEL_MESSAGE;
		}
	}

	@Override
	protected CameraConnectionStatus connect() {
		Log.entry(TAG, "connect()");
		FlirOne.init(getContext(), false);

		// Both callbacks call notify() on this object, so the wait below also ends on a
		// disconnect, in which case mFlirOneConnected is false and OPERATION_FAILED is returned.
		FlirOne.registerDeviceCallback(new DeviceCallback() {
			@Override
			public void onDeviceConnected(Device device) {
				Log.d(TAG, "FlirOne onDeviceConnected()");
				mFlirOneConnected = true;
				mFlirOneDevice = device;
				synchronized (FlirOneCamera.this) {
					Log.d(TAG, "notify()");
					FlirOneCamera.this.notify();
				}
			}

			@Override
			public void onDeviceDisconnected() {
				Log.d(TAG, "FlirOne onDeviceDisconnected()");
				mFlirOneConnected = false;
				mRefreshSurfaceForFlirOne = true;
				// The measurement manager may not exist yet, so it is closed only when present.
				if (mMeasurementMgr != null) {
					mMeasurementMgr.close();
				}
				mEventHandler.onInstrumentLost(FlirOneCamera.this);

				cancel();
				setDisconnected();
				synchronized (FlirOneCamera.this) {
					Log.d(TAG, "notify()");
					FlirOneCamera.this.notify();
				}
			}
		});

		try {
			synchronized (this) {
				Log.d(TAG, "wait()");
				// The wait ends on notify() or after 5000 ms; the result comes from
				// mFlirOneConnected, not from which of the two happened.
				wait(MAX_FLIR_ONE_CONNECTION_TIME);
			}
		} catch (InterruptedException ie) {
		}
		Log.d(TAG, "connection successful? " + mFlirOneConnected);
		return mFlirOneConnected ? CameraConnectionStatus.SUCCESS : CameraConnectionStatus.OPERATION_FAILED;
	}

	@Override
	protected UsbSubscriptionManager createCameraSubscriptionManager() {
		return null;
	}

	@Override
	protected PaletteTask createPaletteRetrievalTask(Activity activity) {
		return null;
	}

	@Override
	protected SnapshotManagerInterface createRemoteSnapshotManager() {
		return new UsbSnapshotManager(this);
	}

	@Override
	public void disconnect() {
		// FlirOne.release() runs on a new thread, so this method returns without waiting for it.
		mRefreshSurfaceForFlirOne = true;
		FlashlightHandler.release();
		new Thread(new Runnable() {
			@Override
			public void run() {
				FlirOne.release();
			}
		}).start();
	}

	@Override
	public void forceManualCalibrate() {
		Log.d(TAG, "forceManualCalibrate()");
		// The calibration request runs on its own thread, so this method returns at once.
		new Thread(new Runnable() {
			@Override
			public void run() {
				mFlirOneDevice.forceCalibrate(null);
			}
		}).start();
	}

	@Override
	protected Bitmap.Config getBitmapConfig() {
		// RGB_565 stores each pixel in two bytes and has no alpha channel.
		return Bitmap.Config.RGB_565;
	}

	public double getEmissivity() {
		return mFlirOneDevice.getDeviceConfig().getEmissivity();
	}

	public String getFirmwareVersion() {
		return mFlirOneDevice.getDeviceInfo().VERSION_OPERATION_ESW;
	}

	public float getFlirOneSpotLeftOffset() {
		if (mFlirOneSpot != null) {
			// Fraction of the grid width, for example X 120 gives 0.5.
			return (float) mFlirOneSpot.getX() / LEPTON_WIDTH;
		} else {
			return -1;
		}
	}

	public float getFlirOneSpotTopOffset() {
		if (mFlirOneSpot != null) {
			return (float) mFlirOneSpot.getY() / LEPTON_HEIGHT;
		} else {
			return -1;
		}
	}

	@Override
	protected void getFrame(Bitmap output) {
		// The frame is copied only when the stored bitmap has the same size as output; otherwise
		// output is left unchanged.
		if (mBitmap != null && mBitmap.getWidth() == output.getWidth() && mBitmap.getHeight() == output.getHeight()) {
			Canvas c = new Canvas(output);
			c.drawBitmap(mBitmap, null, new RectF(0, 0, output.getWidth(), output.getHeight()), null);
		}
	}

	@Override
	protected String getPaletteFileName() {
		return PaletteManager.PALETTES[mCurrentlySelectedPaletteIndex].getAssetFileName();
	}

	@Override
	protected int getRemoteImageHeight() {
		return FRAME_HEIGHT;
	}

	@Override
	protected int getRemoteImageWidth() {
		return FRAME_WIDTH;
	}

	public String getSerial() {
		return mFlirOneDevice.getDeviceInfo().SERIAL;
	}

	/**
	 * Requires a spot from toggleMeasurementSpot(); the value is read in kelvin.
	 */
	public synchronized double getSpotValue() {
		return mFlirOneSpot.getTemperature(TempUnit.KELVIN);
	}

	public String getVersion() {
		return mFlirOneDevice.getDeviceInfo().VERSION;
	}

	@Override
	public boolean hasFusion() {
		return false;
	}

	@Override
	public boolean hasHcf() {
		return false;
	}

	@Override
	public boolean hasPictureInPicture() {
		return false;
	}

	@Override
	public boolean isAutoCalibrate() {
		boolean autoCalibrating = mFlirOneDevice.getDeviceConfig().isAutoShutter();
		Log.d(TAG, "isAutoCalibrating() : " + autoCalibrating);
		return autoCalibrating;
	}

	@Override
	protected boolean isCameraBusy(CameraConnectionStatus status) {
		return true;
	}

	public boolean isFlirOneSpotAdded() {
		return mFlirOneSpot != null;
	}

	@Override
	public boolean isImageRotationSupported() {
		return true; // we have our own implementation
	}

	@Override
	public boolean isManualCalibrationSupported() {
		return false;
	}

	@Override
	protected boolean isPaletteReversed() {
		return false;
	}

	@Override
	protected void performConnection() {
		Log.d(TAG, "connection thread, Flir One connected");
		setPreferredVideoSize(getRemoteVideoWidth());
		mEventHandler.onInstrumentConnected(this);
		signalConnected();

		// the returned status is ignored
		startStreaming(0);
	}

	@Override
	protected Bitmap processFrame(Bitmap input) {
		WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		// Every frame is rotated according to the default display's current state.
		return RotationCorrector.getInstance(display).correct(input);
	}

	public void requestLayout() {
		mRefreshSurfaceForFlirOne = true;
	}

	public void savePhoto(PhotoListener photoListener, File file) {
		Log.entry(TAG, "savePhoto(): " + file.getAbsolutePath());
		mFlirOneDevice.capturePhoto(photoListener, Uri.fromFile(file), null);
	}

	@Override
	public void setAutoCalibrate(boolean autoCalibrate) {
		Log.d(TAG, "setAutoCalibrate() : " + autoCalibrate);
		mFlirOneDevice.getDeviceConfig().setAutoShutter(autoCalibrate);
		// The config returned by getDeviceConfig() is changed and then passed back through
		// setDeviceConfig() to apply it.
		mFlirOneDevice.setDeviceConfig(mFlirOneDevice.getDeviceConfig());
	}

	public void setEmissivity(double emissivity) {
		// Same pattern as setAutoCalibrate(): change the config object, then hand it back to the
		// device.
		mFlirOneDevice.getDeviceConfig().setEmissivity(emissivity);
		mFlirOneDevice.setDeviceConfig(mFlirOneDevice.getDeviceConfig());
	}

	@Override
	protected boolean shouldHideGUI() {
		return false;
	}

	@Override
	protected CameraConnectionStatus startStreaming(int frameSize) {
		// Listener setup happens here, so battery and tuning events are only received after
		// streaming starts.
		setupListeners();
		mFlirOneDevice.setPreviewPalette(PaletteManager.Palette.getDefault());
		mFlirOneDevice.startPreview(new PreviewCallback() {
			@Override
			public void onReceivedFrame(Frame frame) {
				// Each preview frame replaces mBitmap with the colorized MSX bitmap;
				// frameReceived() is called only for non-null frames.
				mBitmap = (Bitmap) frame.getFrameData(FrameFormat.COLORIZED_MSX);
				if (mBitmap != null) {
					frameReceived(mBitmap.getWidth(), mBitmap.getHeight());
				}
			}
		});
		return CameraConnectionStatus.SUCCESS;
	}

	public void toggleMeasurementSpot() {
		Log.entry(TAG, "toggleMeasurementSpot()");
		if (mFlirOneSpot == null) {
			Log.d(TAG, "adding spot");
			// One spot is created in the measurement manager, and the device's first measurement
			// is taken as that spot, enabled and placed at the grid centre (120, 160).
			mMeasurementMgr.createMeasurement(1, MeasurementTypes.SPOT);
			mFlirOneSpot = (SpotMeasurement) mFlirOneDevice.getMeasurements().get(0);
			mFlirOneSpot.setEnabled(true);
			mFlirOneSpot.setPosition(LEPTON_WIDTH / 2, LEPTON_HEIGHT / 2);
			// The device is refreshed so that the new position and enabled state take effect.
			mFlirOneDevice.refreshMeasurements();

			// In landscape the on-screen position is recalculated right away for the new spot.
			if (ZoomView.isLandscape(getContext())) {
				ZoomView.calculateFlirOneMeasurementPosition(this, getContext());
			}
		} else {
			Log.d(TAG, "removing spot");
			// The plot is removed before the measurements are cleared, and the field is nulled
			// last so isFlirOneSpotAdded() reports false.
			mMeasurementMgr.removeFlirOnePlot();
			mMeasurementMgr.clearMeasurements();
			mFlirOneSpot = null;
		}
	}

	@Override
	protected void updateSurfaceWithFrame(Bitmap input) {
		super.updateSurfaceWithFrame(input);

		if (mRefreshSurfaceForFlirOne) {
			// The layout is requested only once for each time the flag is set, not on every frame.
			mSurfaceView.requestLayout();
			mRefreshSurfaceForFlirOne = false;
		}
	}

	/**
	 * Precondition: a spot exists, added by toggleMeasurementSpot(). Example: (500, 700) halves to
	 * (250, 350) and is clamped to (239, 319). Odd values truncate, so 301 becomes 150.
	 */
	public synchronized void updateSpotPosition(int currentX, int currentY) {
		// convert to LEPTON coordinate system
		currentX /= FACTOR;
		// Integer division truncates toward zero, so -3 becomes -1, which the checks below then
		// clamp to 0.
		currentY /= FACTOR;

		// check border
		if (currentX >= LEPTON_WIDTH) {
			// The largest valid X index is 239, one less than the grid width.
			currentX = LEPTON_WIDTH - 1;
		} else if (currentX < 0) {
			currentX = 0;
		}

		if (currentY >= LEPTON_HEIGHT) {
			// The largest valid Y index is 319, one less than the grid height.
			currentY = LEPTON_HEIGHT - 1;
		} else if (currentY < 0) {
			currentY = 0;
		}

		// update X & Y
		mFlirOneSpot.setPosition(currentX, currentY);

		// refresh measurements so the new position will be taken into account
		mFlirOneDevice.refreshMeasurements();
	}
}
