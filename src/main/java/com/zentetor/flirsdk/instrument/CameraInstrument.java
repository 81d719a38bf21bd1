package com.zentetor.flirsdk.instrument;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.gui.ColorSpanView;
import com.zentetor.flirsdk.gui.TouchImageView;
import com.zentetor.flirsdk.instrument.interfaces.CameraConnectionStatus;
import com.zentetor.flirsdk.instrument.interfaces.CameraEventInterface;
import com.zentetor.flirsdk.instrument.interfaces.CameraInfo;
import com.zentetor.flirsdk.instrument.interfaces.CameraType;
import com.zentetor.flirsdk.instrument.interfaces.ChannelMode;
import com.zentetor.flirsdk.instrument.interfaces.FusionMode;
import com.zentetor.flirsdk.instrument.interfaces.FusionSpanLevel;
import com.zentetor.flirsdk.instrument.interfaces.InstrumentEventInterface;
import com.zentetor.flirsdk.instrument.interfaces.MeterlinkEventInterface;
import com.zentetor.flirsdk.instrument.interfaces.SnapshotManagerInterface;
import com.zentetor.flirsdk.instrument.interfaces.SubscriptionManager;
import com.zentetor.flirsdk.instrument.interfaces.VideoSize;
import com.zentetor.flirsdk.instrument.resource.RemoteSubscriber;
import com.zentetor.flirsdk.instrument.resource.ResourceTree;
import com.zentetor.flirsdk.instrument.task.PaletteTask;
import com.zentetor.flirsdk.logging.LogChannelData;
import com.zentetor.flirsdk.logging.LogMeasurement;
import com.zentetor.flirsdk.logging.NativeDatabaseLogger;
import com.zentetor.flirsdk.measurement.MeasurementTypes;
import com.zentetor.flirsdk.plotting.Plotable;
import com.zentetor.flirsdk.tools.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Base class for remote FLIR camera instruments.
 */
public abstract class CameraInstrument extends Instrument {

    private static final String TAG = CameraInstrument.class.getSimpleName();

    // shared preferences file storing the last synchronization per camera
    public static final String PREF_FILE_IMPORT = "com.zentetor.flirsdk.instrument.import";

    /**
     * Default directory used as camera snapshot save location.
     */
    public static final String DEFAULT_DIR_SNAPSHOTS = NativeDatabaseLogger.DATABASE_PATH + File.separator + "Snapshots_Data";

    // preference key parts, followed by the instrument identifier
    private static final String PREF_KEY_PART_DATE = "DATE_";
    private static final String PREF_KEY_PART_NAME = "NAME_";

    private static final String PREF_VALUE_NO_FILE = "";

    public static final long PREF_VALUE_NO_SYNC = -1L;

    private static final boolean PREF_VALUE_SYNC_OFF = false;

    /**
     * Milliseconds per hour, used to convert the time zone offset to hours.
     */
    private static final double TIMEZONE_OFFSET = 60.0 * 60.0 * 1000.0;

    /** time control values written around a date/time update */
    private static final String TIMEZONE_TAG_LOCKED = "LOCKED";
    private static final String TIMEZONE_TAG_SET = "SET";

    /** time subtracted from the last synchronization time when asking for a sync (2 min.) */
    private static final long TIME_ALLOWED_DIFF = 120000L;

    /** focus speeds */
    private static final int FOCUS_CURRENT = 0;
    private static final int FOCUS_FAR = 1;
    private static final int FOCUS_NEAR = -1;

    /**
     * Supported adjust modes - automatic temperature (auto).
     */
    public static final String ADJUST_MODE_AUTOMATIC = "auto";

    /**
     * Supported adjust modes - manual temperature.
     */
    public static final String ADJUST_MODE_MANUAL = "manual";

    /**
     * Supported focus modes - Fixed focus.
     */
    public static final String FOCUS_MODE_MANUAL = "normal";

    /**
     * Supported focus modes - continuous focus.
     */
    public static final String FOCUS_MODE_CONTINUOUS = "vicContinuous";

    /** battery level at or below which a low battery message is shown */
    protected static final int BATTERY_LEVEL_MESSAGE = 25;

    /** battery level value before any level is known */
    protected static final int BATTERY_LEVEL_UNKNOWN = -1;

    /** battery level at or below which a low battery warning is shown */
    protected static final int BATTERY_LEVEL_WARNING = 10;

    /** used to check last known battery level */
    protected int mBatteryLastValue = BATTERY_LEVEL_UNKNOWN;

    /** tells whether a message has been shown for low battery */
    protected boolean mBatteryMsgShown = false;

    /** tells whether a warning has been shown for low battery */
    protected boolean mBatteryWarningShown = false;

    /** current camera basic information */
    private final CameraInfo mCameraInfo = new CameraInfo();

    /** current camera type */
    private CameraType mType = CameraType.UNKNOWN;

    /** current picture size to use */
    private VideoSize mPreferredVideoSize = VideoSize.LARGE;

    /** task retrieving the palettes */
    private PaletteTask mPaletteTask;

    /** reference to current video recorder */
    private VideoRecorder mVideoRecorder;

    /** reference to current meterlink connection manager */
    private MeterlinkSubscriptionManager mMeterlinkMgr;

    /**
     * Reference to current measurement manager. May be null once this camera has been closed.
     */
    protected CameraMeasurementManager mMeasurementMgr;

    /** reference to image view (may be null) */
    protected TouchImageView mSurfaceView;

    /** reference to snapshot manager (may be null) */
    private SnapshotManagerInterface mSnapshotMgr;

    /** reference to pip measurement (may be null) */
    private CameraMeasurement mPipWindow;

    /** latest set of remote bitmap data (if surface view data has been requested) */
    private Bitmap mRemoteBitmap;

    /** bitmap used for video frames */
    private Bitmap mVideoBitmap = null;

    /** reference to video logo */
    private Bitmap mVideoLogo = null;

    /** output parameters for scaling */
    private Rect mVideoDestBounds;
    private final Rect mVideoLogoDestBounds = new Rect();

    /** overlaid color view containing, for instance, heat span */
    protected ColorSpanView mColorSpanView;

    /** latest retrieved width of remote camera view */
    private int mRemoteWidth;

    /** latest retrieved height of remote camera view */
    private int mRemoteHeight;

    /** preferred or default width of remote video recording */
    private int mRemoteVideoWidth;

    /** preferred or default height of remote video recording */
    private int mRemoteVideoHeight;

    /** name of this instrument */
    private String mName;

    /** unique identifier for this instrument */
    private int mDeviceID;

    /** current subscription manager (used to update and monitor camera resources) */
    private SubscriptionManager mSubscriptionMgr;

    /**
     * Mode of the camera (visual, IR or fusion).
     */
    private ChannelMode mChannelMode = ChannelMode.UNKNOWN;

    /**
     * Adjust mode of the camera.
     */
    private String mAdjustMode = "Unknown";

    /**
     * Tells whether the current camera supports auto focus.
     */
    private boolean mHasAutoFocus = false;

    /**
     * Focus mode of the camera.
     */
    private String mFocusMode = "Unknown";

    /** thread connecting to the remote device */
    private Thread mConnectThread;

    /** cancellation flag to allow this camera to be closed down */
    private boolean mIsCancelled;

    /** view associated with this instrument */
    private View mView;

    /** reference to logger channel for measurement data */
    private LogChannelData mLogChannel;

    /** callback interface for events generated from this camera instrument */
    protected CameraEventInterface mEventHandler;

    /** receiver of subscription updates to channel mode changes */
    private RemoteSubscriber mChannelModeListener = new RemoteSubscriber() {
        @Override
        public void notify(String resource, int subscriptionId, boolean b, int i, double d, String s) {
            checkCameraChannelMode(true);
        }
    };

    /** receiver of subscription updates to adjust mode changes */
    private RemoteSubscriber mAdjustModeListener = new RemoteSubscriber() {
        @Override
        public void notify(String resource, int subscriptionId, boolean b, int i, double d, String s) {
            checkCameraAdjustMode();
        }
    };

    /** receiver of subscription updates to battery levels */
    private RemoteSubscriber mBatteryListener = new RemoteSubscriber() {

        @Override
        public void notify(String resource, int subscriptionId, boolean status, int level, double d, String s) {

            // warning at 10%, message at 25%; nothing is shown while on AC power
            if ((level < mBatteryLastValue) && (mEventHandler != null) && !ResourceTree.RES_STATES_AC.getValue(mSubscriptionMgr)) {

                Log.d(TAG, "mBatteryListener : (level < lastValue) level=" + level + ", lastValue=" + mBatteryLastValue);

                if (level <= BATTERY_LEVEL_WARNING && !mBatteryWarningShown) {

                    Log.d(TAG, "mBatteryListener : WARNING: level=" + level);

                    // A warning also marks the message as shown, so a level dropping from 10 to 9
                    // does not additionally raise the 25% message.
                    mEventHandler.onBatteryLow(CameraInstrument.this, level);
                    mBatteryMsgShown = true;
                    mBatteryWarningShown = true;

                } else if (level <= BATTERY_LEVEL_MESSAGE && !mBatteryMsgShown) {

                    Log.d(TAG, "mBatteryListener : MESSAGE: level=" + level);

                    mEventHandler.onBatteryLow(CameraInstrument.this, level);
                    mBatteryMsgShown = true;
                }
            } else if (level > mBatteryLastValue) {

                Log.d(TAG, "mBatteryListener : (level > lastValue) level=" + level + ", lastValue=" + mBatteryLastValue);

                // Re-arming needs the level to rise past the threshold. For example, a rise to 11
                // allows a new warning but the message stays suppressed until the level exceeds
                // 25.
                if (level > BATTERY_LEVEL_WARNING) {

                    mBatteryWarningShown = false;
                }

                if (level > BATTERY_LEVEL_MESSAGE) {

                    mBatteryMsgShown = false;
                }
            }

            // Always records the latest level, including equal readings and readings while on AC
            // power.
            mBatteryLastValue = level;
        }
    };

    /** receiver of subscription updates to measurement functions */
    private RemoteSubscriber mMeasurementListener = new RemoteSubscriber() {

        @Override
        public void notify(String path, int id, boolean b, int j, double v, String s) {

            // path components index
            // - counted from the right: path[n - index]
            // - parts: ...[function].[id].[active]
            final int dotIndex1 = 3;
            final int dotIndex2 = 2;
            final int dotIndex3 = 1;

            if (path != null) {

                String[] parts = path.split("\\.");
                if (parts.length > 0 && ResourceTree.RES_FUNCTION_ACTIVE.getName().equals(parts[parts.length - dotIndex3])) {

                    String functionName = parts[parts.length - dotIndex1];
                    // Integer.parseInt throws NumberFormatException if the id part is not a
                    // decimal number.
                    int functionId = Integer.parseInt(parts[parts.length - dotIndex2]);

                    CameraMeasurementManager mgr = getMeasurementManager();
                    // Only activation (b == true) creates a measurement here. Deactivation is
                    // ignored, as are function names that match none of the four types.
                    if (b && mgr != null) {

                        MeasurementTypes type = null;

                        if (MeasurementTypes.SPOT.getFunctionName().equals(functionName)) {

                            type = MeasurementTypes.SPOT;

                        } else if (MeasurementTypes.RECT.getFunctionName().equals(functionName)) {

                            type = MeasurementTypes.RECT;

                        } else if (MeasurementTypes.CIRCLE.getFunctionName().equals(functionName)) {

                            type = MeasurementTypes.CIRCLE;

                        } else if (MeasurementTypes.LINE.getFunctionName().equals(functionName)) {

                            type = MeasurementTypes.LINE;
                        }

                        if (type == null) {
                            return;
                        }

                        mgr.createMeasurement(functionId, type);
                    }
                }
            }
        }
    };

    /**
     * Logs shutter (NUC) status changes.
     */
    private RemoteSubscriber mShutterListener = new RemoteSubscriber() {
        @Override
        public void notify(String path, int id, boolean b, int state, double d, String s) {
            Log.d(TAG, "SHUTTER: path=" + path + ", id=" + id + ", b=" + b + ", i=" + state
                    + ", d=" + d + ", s=" + s);
        }
    };

    /**
     * Runnable run on the connection thread: connects to the camera, reads the remote image size,
     * creates the snapshot manager and then performs the rest of the connection and streaming.
     */
    private final Runnable mConnectionTask = new Runnable() {
        @Override
        public void run() {
            // Holds the instance lock for the connect, size and snapshot stages;
            // performConnection() takes the same lock again for its setup stage.
            synchronized (CameraInstrument.this) {

                // Claims the connected-camera slot before connecting, so connect(handler) on
                // another instrument sees it as taken. Every failure path must clear it again.
                setConnectedCamera(CameraInstrument.this);

                if (!Thread.currentThread().isInterrupted()) {

                    CameraConnectionStatus connected = connect();
                    if (connected != CameraConnectionStatus.SUCCESS) {

                        Log.w(TAG, "Connection to camera failed");

                        setConnectedCamera(null);

                        setDisconnected();

                        // No null check is needed here: connect(handler) only starts this thread
                        // after assigning mEventHandler.
                        mEventHandler.onInstrumentLost(CameraInstrument.this);

                        if (isCameraBusy(connected)) {
                            mEventHandler.onCameraBusy(CameraInstrument.this);
                        }

                        return;
                    }
                }

                if (!Thread.currentThread().isInterrupted()) {

                    mRemoteWidth = getRemoteImageWidth();
                    mRemoteHeight = getRemoteImageHeight();
                    // mMeasurementMgr is created in connect(handler) before this thread starts;
                    // cancel() may null it afterwards.
                    CameraMeasurementManager measurementMgr = mMeasurementMgr;
                    if (measurementMgr != null) {
                        measurementMgr.setImageSize(mRemoteWidth, mRemoteHeight);
                    }
                    // Video dimensions start as the live image size but are raised to MEDIUM when
                    // the image is narrower. For example, a camera narrower than MEDIUM records at
                    // MEDIUM width and height.
                    mRemoteVideoWidth = mRemoteWidth;
                    mRemoteVideoHeight = mRemoteHeight;
                    if (mRemoteVideoWidth < VideoSize.MEDIUM.getWidth()) {
                        mRemoteVideoWidth = VideoSize.MEDIUM.getWidth();
                        mRemoteVideoHeight = VideoSize.MEDIUM.getHeight();
                    }
                }

                if (!Thread.currentThread().isInterrupted()) {

                    mSnapshotMgr = createRemoteSnapshotManager();
                    if (mSnapshotMgr != null) {

                        mSnapshotMgr.setSaveLocation(new File(DEFAULT_DIR_SNAPSHOTS));
                    }
                }
            }

            performConnection();
        }
    };

    /**
     * Constructor expected to be used only from subclasses.
     */
    protected CameraInstrument(Context ctx, String name, int deviceId) {
        super(ctx);

        mContext = ctx;
        mName = name;
        mDeviceID = deviceId;
    }

    /**
     * Copies the thermal levels to the fusion levels for thermal fusion.
     */
    private void adjustFusionLevels(FusionSpanLevel span) {

        // Only thermal fusion copies the range; other span levels leave the fusion limits
        // unchanged.
        if (FusionSpanLevel.THERMAL_FUSION.equals(span)) {

            // end range for fusion is the same as the thermal range
            ResourceTree.RES_EXTRAINFO_FUSIONHIGHT.queueResource(mSubscriptionMgr, ResourceTree.RES_EXTRAINFO_HIGHT.getValue(mSubscriptionMgr));
            ResourceTree.RES_EXTRAINFO_FUSIONLOWT.queueResource(mSubscriptionMgr, ResourceTree.RES_EXTRAINFO_LOWT.getValue(mSubscriptionMgr));
        }
    }

    /**
     * Check the current adjust mode of this camera instrument.
     */
    private void checkCameraAdjustMode() {

        if (mSubscriptionMgr != null) {

            mAdjustMode = ResourceTree.RES_ADJUST_MODE.getValue(mSubscriptionMgr);
        }
    }

    /**
     * Check the current channel (vision) mode for this camera instrument.
     */
    private void checkCameraChannelMode(boolean notify) {

        String selectedMode = null;

        if (mSubscriptionMgr != null) {

            selectedMode = ResourceTree.RES_STATE_CHANNEL.getValue(mSubscriptionMgr);
        }

        ChannelMode channelMode;

        // A null or unrecognised channel value leaves mChannelMode unchanged, but the PIP window
        // is still disabled below.
        if (ChannelMode.IR.name().equals(selectedMode)) {

            channelMode = ChannelMode.IR;
            mChannelMode = channelMode;

        } else if (ChannelMode.VISUAL.name().equals(selectedMode)) {

            channelMode = ChannelMode.VISUAL;
            mChannelMode = channelMode;

        } else if (ChannelMode.FUSION.name().equals(selectedMode)) {

            mChannelMode = ChannelMode.FUSION;

            // the pip window is only enabled in pip fusion mode
            int currentMode = ResourceTree.RES_FUSIONDATA_FUSIONMODE.getValue(mSubscriptionMgr);
            if (mPipWindow != null) {
                mPipWindow.setEnabled(currentMode == FusionMode.PIP.ordinal());
            }
        }

        if (!ChannelMode.FUSION.name().equals(selectedMode) && mPipWindow != null) {

            mPipWindow.setEnabled(false);
        }

        if (notify) {

            // mEventHandler must be set before notify is true; this call has no null check.
            mEventHandler.onChannelModeChanged(this);
        }
    }

    /**
     * Check current focus mode of this camera instrument.
     */
    private void checkFocusMode() {

        if (mSubscriptionMgr != null) {

            mHasAutoFocus = ResourceTree.RES_FOCUS_MODE.exists(mSubscriptionMgr);
            if (mHasAutoFocus) {

                mFocusMode = ResourceTree.RES_FOCUS_MODE.getValue(mSubscriptionMgr);
            }
        }
    }

    /**
     * Send a focus speed command (focusNear/focusFar).
     */
    private void doFocus(int speed) {

        Log.d(TAG, "doFocus(): mFocusMode=" + mFocusMode + ", speed=" + speed);

        // Speed is -1 for near, 1 for far and 0 (FOCUS_CURRENT) to stop.
        ResourceTree.RES_FOCUS_SPEED.queueResource(mSubscriptionMgr, speed);
    }

    /**
     * Gets connected camera.
     *
     * @return the connected camera
     */
    private CameraInstrument getConnectedCamera() {

        InstrumentManager manager = getInstrumentManager();
        if (manager != null) {

            return manager.getConnectedCamera();
        }

        return null;
    }

    /**
     * Finds the MP4V payload type in an SDP description whose frame size matches the given width.
     */
    private static int jSidForSize(String sdp, int resolution) {

        if (Log.ENTRY) {

            Log.entry(TAG, "jSidForSize( sdp = " + sdp + ", width = " + resolution + " )");
        }

        int jSid = 0;
        String sidPattern = "a=rtpmap:";
        String[] lines = sdp.split("\n");

        for (String line : lines) {
            if (line.startsWith("a=rtpmap:") && line.contains("MP4V")) {

                // Strips the "a=rtpmap:" prefix (9 characters) and everything from the first
                // space. For example, "a=rtpmap:96 MP4V-ES/90000" gives payload type 96, and the
                // framesize line to look for becomes "a=framesize:96".
                jSid = Integer.parseInt(line.substring(9).replaceAll("\\ .*", ""));
                sidPattern = "a=framesize:" + jSid;
            }
            if (line.startsWith(sidPattern)) {

                // Takes the width before the dash. For example, "a=framesize:96 640-480" gives
                // 640; trim() also drops a trailing carriage return left by splitting on "\n"
                // only.
                int size = Integer.parseInt(line.substring(sidPattern.length()).trim().replaceAll("-.*", ""));
                if (resolution == size) {

                    return jSid;
                }
            }
        }

        // If no framesize line matches the requested width, the last MP4V payload type seen is
        // returned, or 0 when the description has none.
        return jSid;
    }

    /**
     * Native event loop for the connected camera.
     */
    private native void listen();

    /**
     * Runs listen() on a daemon thread.
     */
    private void listenOnThread() {

        Thread listeningThread = new Thread() {
            public void run() {
                listen();
            }
        };

        // Daemon thread, so the native event loop does not keep the process alive.
        listeningThread.setDaemon(true);
        listeningThread.start();
    }

    /**
     * Prepare video frame bitmap from the supplied frame, with measurements, color span and logo.
     */
    private Bitmap prepareVideoFrame(Bitmap source) {

        int videoWidth = mPreferredVideoSize.getWidth();
        int videoHeight = mPreferredVideoSize.getHeight();

        // A new RGB_565 bitmap is created for every recorded frame, and drawing order puts
        // measurements, text boxes, color span and logo on top of each other in that order.
        mVideoBitmap = Bitmap.createBitmap(videoWidth, videoHeight, Bitmap.Config.RGB_565);

        // drawVideoLogo() reads mVideoDestBounds, so it must be assigned before the logo is drawn.
        mVideoDestBounds = new Rect(0, 0, videoWidth, videoHeight);
        Canvas videoCanvas = new Canvas(mVideoBitmap);
        videoCanvas.drawBitmap(source, null, mVideoDestBounds, null);

        // draw measurement items on top of most recent image
        drawMeasureItems(videoCanvas, mVideoBitmap.getWidth());

        // draw measurement text boxes
        videoCanvas.save();
        // The text boxes are scaled by the product of two factors: the video width relative to
        // LARGE and the video width relative to the remote image width.
        float factorWidth = (float) videoWidth / (float) VideoSize.LARGE.getWidth();
        float factorRemoteWidth = (float) videoWidth / (float) mRemoteWidth;

        float scale = factorWidth * factorRemoteWidth;

        videoCanvas.scale(scale, scale);
        drawMeasurementsView(videoCanvas);
        videoCanvas.restore();

        // draw color span view after all other measurement items
        if (mColorSpanView != null) {

            factorWidth = (float) videoWidth / (float) VideoSize.LARGE.getWidth();

            videoCanvas.save();

            videoCanvas.scale(factorWidth, factorWidth);

            // Dividing by the factor undoes the canvas scale, so the span view renders in a space
            // whose width equals the LARGE width.
            int spanWidth =  (int) ((float) mVideoBitmap.getWidth() / factorWidth);
            int spanHeight =  (int) ((float) mVideoBitmap.getHeight() / factorWidth);
            mColorSpanView.render(videoCanvas, spanWidth, spanHeight);
            videoCanvas.restore();
        }

        // draw video logo but not for Linux cameras
        if (!isLinuxCamera()) {

            drawVideoLogo(videoCanvas);
        }

        return mVideoBitmap;
    }

    /**
     * Sets connected camera.
     *
     * @param camera     the camera
     */
    private synchronized void setConnectedCamera(CameraInstrument camera) {

        InstrumentManager manager = getInstrumentManager();
        if (manager != null) {

            manager.setConnectedCamera(camera);
        }
    }

    /**
     * Subscribes to channel mode, adjust mode, battery and (if supported) shutter updates and
     * reads their current state.
     */
    private void setupCameraSubscriptions() {

        Log.entry(TAG, "setupCameraSubscriptions()");

        ResourceTree.RES_STAGE_END.subscribe(mSubscriptionMgr, mChannelModeListener);
        ResourceTree.RES_ADJUST_MODE.subscribe(mSubscriptionMgr, mAdjustModeListener);
        ResourceTree.RES_VALUES_REMAINING.subscribe(mSubscriptionMgr, mBatteryListener);

        if (isManualCalibrationSupported()) {

            ResourceTree.RES_IMAGE_NUC_STATUS.subscribe(mSubscriptionMgr, mShutterListener);
        }

        checkCameraAdjustMode();
        checkFocusMode();
        checkBatteryLevel();

        // set up meterlinks if supported by the event handler
        if (mEventHandler instanceof MeterlinkEventInterface) {

            mMeterlinkMgr = new MeterlinkSubscriptionManager(mSubscriptionMgr, mContext, (MeterlinkEventInterface) mEventHandler);
        }
    }

    /**
     * Subscribes to all existing measurement functions.
     */
    private void setupMeasureSubscriptions() {

        for (MeasurementTypes measurementType : new MeasurementTypes[] {

                MeasurementTypes.SPOT,
                MeasurementTypes.RECT,
                MeasurementTypes.CIRCLE,
                MeasurementTypes.LINE }) {

            int j = 1;
            String measurePath = measurementType.getPath(j);

            // Indices are probed upward from 1 and the loop stops at the first missing index, so
            // functions after a gap are not subscribed.
            while (ResourceTree.RES_FUNCTION_ACTIVE.exists(mSubscriptionMgr, measurePath)) {

                ResourceTree.RES_FUNCTION_ACTIVE.subscribe(mSubscriptionMgr, measurePath, mMeasurementListener);

                // Functions already active when the connection is made are reported straight away,
                // because subscribing does not deliver the current state.
                if (ResourceTree.RES_FUNCTION_ACTIVE.getValue(mSubscriptionMgr, measurePath)) {

                    mMeasurementListener.notify(measurePath + "." + ResourceTree.RES_FUNCTION_ACTIVE.getName(), 0, true, 0, 0, null);
                }

                j++;

                measurePath = measurementType.getPath(j);
            }
        }
    }

    /**
     * If auto sync is enabled, ask the application to synchronize pictures saved on the camera
     * since the last synchronization.
     */
    private void syncFiles() {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);

        boolean autosync = settings.getBoolean(mContext.getString(AppResources.StringResources.key_autosync_preference), PREF_VALUE_SYNC_OFF);

        if (autosync) {

            String remoteLastFile = ResourceTree.RES_STORE_LASTFILE.getValue(mSubscriptionMgr);

            Log.i(TAG, "got last file saved on camera: " + remoteLastFile);

            long dateTime = mContext.getSharedPreferences(PREF_FILE_IMPORT, Context.MODE_PRIVATE).getLong(PREF_KEY_PART_DATE + getInstrumentIdentifier(), PREF_VALUE_NO_SYNC);

            Log.i(TAG, "got last file synchronization time: " + new Date(dateTime));

            // With no stored sync, the camera's current last file becomes the baseline, so files
            // already on the camera are not requested on first connection.
            if (dateTime > PREF_VALUE_NO_SYNC) {

                String lastFile = mContext.getSharedPreferences(PREF_FILE_IMPORT, Context.MODE_PRIVATE).getString(PREF_KEY_PART_NAME + getInstrumentIdentifier(), PREF_VALUE_NO_FILE);

                Log.i(TAG, "got last synchronized file: " + lastFile);

                if (mEventHandler != null && !remoteLastFile.equals(lastFile)) {

                    // The start time is moved 2 minutes earlier, so files saved shortly before the
                    // recorded sync time are still included.
                    mEventHandler.onSyncRequired(this, remoteLastFile, lastFile, dateTime - TIME_ALLOWED_DIFF);
                }

            } else {

                storeLastSync(remoteLastFile);
            }
        }
    }

    /**
     * Update this camera's date, time and time zone. The time control is locked while the values
     * are written and set afterwards.
     */
    private void updateCameraTime() {

        Calendar now = Calendar.getInstance();

        // The date, time and zone writes are bracketed by LOCKED and SET, so the camera sees them
        // as one update. Keep SET last.
        ResourceTree.RES_TIME_CONTROL.queueResource(mSubscriptionMgr, TIMEZONE_TAG_LOCKED);

        ResourceTree.RES_TIME_YEAR.queueResource(mSubscriptionMgr, now.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, so January is sent as 1.
        ResourceTree.RES_TIME_MONTH.queueResource(mSubscriptionMgr, now.get(Calendar.MONTH) + 1);
        ResourceTree.RES_TIME_DAY.queueResource(mSubscriptionMgr, now.get(Calendar.DATE));
        ResourceTree.RES_TIME_HOUR.queueResource(mSubscriptionMgr, now.get(Calendar.HOUR_OF_DAY));
        ResourceTree.RES_TIME_MINUTE.queueResource(mSubscriptionMgr, now.get(Calendar.MINUTE));
        ResourceTree.RES_TIME_SECOND.queueResource(mSubscriptionMgr, now.get(Calendar.SECOND));

        // raw offset in hours; non-Linux cameras also get the daylight saving hour added
        double timeZoneOffset = (double) TimeZone.getDefault().getRawOffset() / TIMEZONE_OFFSET;
        if (!isLinuxCamera()) {

            if (TimeZone.getDefault().inDaylightTime(new Date())) {

                timeZoneOffset += 1;
            }
        }

        ResourceTree.RES_TIME_TIMEZONE.queueResource(mSubscriptionMgr, timeZoneOffset);

        ResourceTree.RES_TIME_CONTROL.queueResource(mSubscriptionMgr, TIMEZONE_TAG_SET);
    }

    /**
     * Activate the first inactive measurement function of the given type.
     *
     * @param item associated measurement
     */
    public void addMeasureItem(MeasurementTypes item) {

        int j = 1;
        String measurePath = item.getPath(j);
        // Activates only the first inactive function of the type. If every existing index is
        // already active, nothing changes.
        while (ResourceTree.RES_FUNCTION_ACTIVE.exists(mSubscriptionMgr, measurePath)) {

            if (!ResourceTree.RES_FUNCTION_ACTIVE.getValue(mSubscriptionMgr, measurePath)) {

                ResourceTree.RES_FUNCTION_ACTIVE.setValue(mSubscriptionMgr, measurePath, true);

                break;
            }

            j++;

            measurePath = item.getPath(j);
        }
    }

    /**
     * Adjust fusion levels for the span level currently set on the camera.
     */
    public void adjustFusionLevels() {

        adjustFusionLevels(FusionSpanLevel.getSpanFromResource(mSubscriptionMgr));
    }

    /**
     * Send auto-focus command.
     */
    public void autoFocus() {

        Log.d(TAG, "autoFocus(): mFocusMode=" + mFocusMode);

        // Focus commands first switch the camera to FOCUS_MODE_MANUAL if it is in any other mode,
        // including an unknown one.
        if (!FOCUS_MODE_MANUAL.equals(mFocusMode)) {

            setFocusMode(FOCUS_MODE_MANUAL);
        }

        ResourceTree.RES_FOCUS_AUTOFULL.queueResource(mSubscriptionMgr, true);
    }

    /**
     * Cancellation of connection with camera. Closes down the video recorder, meterlinks,
     * snapshot manager, measurements manager and subscription manager, then disconnects.
     * Calling it again has no effect.
     */
    @Override
    public void cancel() {

        Log.entry(TAG, "cancel()");

        // Only the flag test and set are done under the lock, so a second or concurrent call
        // returns early while the shutdown itself runs unlocked.
        synchronized (this) {

            if (mIsCancelled) {

                Log.d(TAG, "cancel() already called - ignoring");
                return;
            }

            mIsCancelled = true;
        }

        // cancel any pending or ongoing connections
        cancelConnecting();

        Log.d(TAG, "stop video recorder");

        if (mVideoRecorder != null) {

            mVideoRecorder.stop();
            mVideoRecorder = null;
        }

        Log.d(TAG, "disconnect all meterlinks");

        if (mMeterlinkMgr != null) {

            mMeterlinkMgr.disconnectAllMeterlinks();
            mMeterlinkMgr = null;
        }

        Log.d(TAG, "close snapshot manager");

        if (mSnapshotMgr != null) {

            try {

                mSnapshotMgr.close();

            } catch (IOException e) {
                // ignored, the camera is shutting down at this point
            }

            mSnapshotMgr = null;
        }

        Log.d(TAG, "close measurements manager");

        if (mMeasurementMgr != null) {

            mMeasurementMgr.close();
            mMeasurementMgr = null;
        }

        Log.d(TAG, "stop subscriptions manager");

        if (mSubscriptionMgr != null) {

            // Camera graphics are restored before stop(), because restoreCameraUi() writes through
            // the subscription manager.
            restoreCameraUi();

            mSubscriptionMgr.stop();
            mSubscriptionMgr = null;
        }

        mPipWindow = null;

        Log.d(TAG, "call disconnect()");

        disconnect();

        Log.d(TAG, "mColorSpanView.close();");

        if (mColorSpanView != null) {

            mColorSpanView.close();
            mColorSpanView = null;
        }

        // a new video bitmap must be created on next video recording
        mVideoBitmap = null;

        // The connected-camera slot is released last, so another camera cannot connect while this
        // one is still shutting down.
        if (getConnectedCamera() == this) {
            setConnectedCamera(null);
        }

        Log.exit(TAG, "cancel() finished");
    }

    /**
     * Interrupt the connection thread if it is still running.
     */
    public void cancelConnecting() {

        if (mConnectThread != null) {

            // cancel any current connection attempt
            if (mConnectThread.isAlive()) {

                mConnectThread.interrupt();
            }
        }
    }

    /**
     * Pick a palette if palettes are available, otherwise start retrieving them.
     */
    public void changePalette(Activity activity) {

        // The first call only starts retrieving palettes; a palette is picked on a later call,
        // once they are available.
        if (mPaletteTask != null && mPaletteTask.hasPalettes()) {

            mPaletteTask.pickPalette();

        } else {

            mPaletteTask = createPaletteRetrievalTask(activity);
        }
    }

    /**
     * Check battery level and notify the event handler if it is low.
     */
    protected void checkBatteryLevel() {

        Log.entry(TAG, "checkBatteryLevel()");

        // Flags are reset on every explicit check, so a reconnect can show the message again.
        mBatteryWarningShown = false;
        mBatteryMsgShown = false;

        int batteryLevel = ResourceTree.RES_VALUES_REMAINING.getValue(mSubscriptionMgr);
        mBatteryLastValue = batteryLevel;

        boolean onAc = ResourceTree.RES_STATES_AC.getValue(mSubscriptionMgr);

        Log.d(TAG, "checkBatteryLevel(): mBatteryLastValue=" + mBatteryLastValue + ", connectedToAc=" + onAc);

        // never show low battery message or warning if connected to AC or for the Nettan camera
        if (batteryLevel > BATTERY_LEVEL_UNKNOWN && batteryLevel <= BATTERY_LEVEL_MESSAGE && !onAc && !CameraType.NETTAN.equals(mType)) {

            mEventHandler.onBatteryLow(this, batteryLevel);

            mBatteryWarningShown = batteryLevel <= BATTERY_LEVEL_WARNING;
            mBatteryMsgShown = batteryLevel <= BATTERY_LEVEL_MESSAGE;
        }
    }

    /**
     * Clear and close the current set of measurements.
     */
    @Override
    public void clearChannels() {

        if (mMeasurementMgr != null) {

            // The manager is cleared, closed and released; callers that use it directly must check
            // getMeasurementManager() for null.
            mMeasurementMgr.clearMeasurements();
            mMeasurementMgr.close();

            mMeasurementMgr = null;
        }
    }

    /**
     * Connect to the remote camera.
     */
    protected abstract CameraConnectionStatus connect();

    /**
     * Connect to the remote camera on a separate thread. Nothing is done if the handler is not a
     * CameraEventInterface or if another camera is already connected.
     */
    @Override
    public void connect(InstrumentEventInterface handler) {

        // Cleared first, so an instrument that was cancelled can be connected again even if this
        // call then returns early.
        mIsCancelled = false;

        if (!(handler instanceof CameraEventInterface)) {

            return;
        }

        mEventHandler = (CameraEventInterface) handler;

        // Returns before any manager is created when another camera holds the slot, so cancel()
        // later finds nothing to close.
        if (getConnectedCamera() != null) {

            Log.w(TAG, "Another camera is already connected");
            return;
        }

        mSubscriptionMgr = createCameraSubscriptionManager();

        mMeasurementMgr = new CameraMeasurementManager(this);

        setConnecting();

        // connect on a separate thread
        mConnectThread = new Thread(mConnectionTask);
        // Daemon threads do not keep the process alive; the listening thread below is set up the
        // same way.
        mConnectThread.setDaemon(true);
        mConnectThread.start();
    }

    /**
     * Creates a new instance of the correct subscription helper.
     */
    protected abstract SubscriptionManager createCameraSubscriptionManager();

    /**
     * Create the task retrieving the palettes.
     */
    protected abstract PaletteTask createPaletteRetrievalTask(Activity activity);

    /**
     * Get the manager for snapshots. May return null.
     */
    protected abstract SnapshotManagerInterface createRemoteSnapshotManager();

    /**
     * Create the TouchImageView showing this camera's image. An existing view is reused unless
     * forceNew is set to true.
     */
    public TouchImageView createSurfaceView(boolean forceNew, Handler handler) {

        if (forceNew || mSurfaceView == null) {

            // Dropping the receive bitmap makes the next frame allocate a fresh one for the new
            // view.
            mRemoteBitmap = null;

            mSurfaceView = new TouchImageView(mContext, null);
            mSurfaceView.setParentCamera(this);
            mSurfaceView.setHandler(handler);
            mSurfaceView.setKeepScreenOn(true);
        }

        return mSurfaceView;
    }

    /**
     * Create video recorder with the preferred video size, or null if not connected.
     */
    public VideoRecorder createVideoRecorder(String filePath) {

        if (isConnected()) {

            // force recreation of video bitmap
            mVideoBitmap = null;

            return new VideoRecorder(filePath, mPreferredVideoSize.getWidth(), mPreferredVideoSize.getHeight());
        }

        return null;
    }

    /**
     * Disconnect from the camera. Resources are released in cancel().
     */
    public abstract void disconnect();

    /**
     * Draw measurement items scaled to the given target width.
     */
    public void drawMeasureItems(Canvas canvas, int targetWidth) {

        canvas.save();

        int currentWidth = mMeasurementMgr.getImageWidth();

        // Scale maps measurement-image coordinates to the target. For example, an image width of
        // 320 drawn at 640 gives 2.0. videoScale is the LARGE width divided by the target width.
        float scale = (float) targetWidth / (float) currentWidth;

        // scale relative to VideoSize.LARGE
        float videoScale = (float) VideoSize.LARGE.getWidth() / (float) targetWidth;

        mMeasurementMgr.setScale(scale, videoScale);

        canvas.scale(scale, scale);

        mMeasurementMgr.drawItems(canvas);

        canvas.restore();
    }

    /**
     * Draw measurement text view at a scaling level given by the current canvas.
     */
    public void drawMeasurementsView(Canvas canvas) {

        mMeasurementMgr.drawMeasurementsView(canvas);
    }

    /**
     * Draw video logo in the lower left corner.
     */
    protected void drawVideoLogo(Canvas videoCanvas) {

        if (mVideoLogo == null) {

            try (InputStream logoStream = mContext.getResources().openRawResource(AppResources.RawResources.flirlogooverlay)) {

                // The logo is decoded once and cached. If decoding fails, it is retried on the
                // next frame, and frames are recorded without it meanwhile.
                mVideoLogo = BitmapFactory.decodeStream(logoStream);

            } catch (Exception e) {

                if (Log.WARN) {

                    Log.w(TAG, "Cannot load logo : " + e.getMessage());
                }
            }
        }

        if (mVideoLogo != null) {

            // Margin is 1/50 of the video width and the logo is scaled to 1/5 of it. For example,
            // a video width of 640 gives a 12 px margin and a 128 px wide logo, placed in the
            // lower left.
            int logoMargin = mVideoDestBounds.width() / 50;

            // logo is a fifth of the video width
            float scale = (float) mVideoDestBounds.width() / 5f / (float) mVideoLogo.getWidth();

            mVideoLogoDestBounds.set(logoMargin,
                    mVideoDestBounds.height() - logoMargin - (int) (scale * mVideoLogo.getHeight()),
                    (int) (scale * mVideoLogo.getWidth()) + logoMargin,
                    mVideoDestBounds.height() - logoMargin);

            videoCanvas.drawBitmap(mVideoLogo, null, mVideoLogoDestBounds, null);
        }
    }

    /**
     * Two camera instruments are equal if their hash codes (device identifiers) are equal.
     */
    @Override
    public boolean equals(Object o) {

        boolean result = false;

        if (o != null) {

            if (!(o instanceof CameraInstrument)) {

                return false;
            }

            // Equality rests on hashCode(), which is the device identifier, so any two
            // CameraInstrument objects with the same identifier are equal whatever their subclass.
            result = (this.hashCode() == o.hashCode());
        }

        return result;
    }

    /**
     * Move focus towards far.
     */
    public void focusFar() {

        Log.d(TAG, "focusFar(): mFocusMode=" + mFocusMode);

        if (!FOCUS_MODE_MANUAL.equals(mFocusMode)) {

            setFocusMode(FOCUS_MODE_MANUAL);
        }

        doFocus(FOCUS_FAR);
    }

    /**
     * Move focus towards near.
     */
    public void focusNear() {

        Log.d(TAG, "focusNear(): mFocusMode=" + mFocusMode);

        if (!FOCUS_MODE_MANUAL.equals(mFocusMode)) {

            setFocusMode(FOCUS_MODE_MANUAL);
        }

        doFocus(FOCUS_NEAR);
    }

    /**
     * Stop focus movement.
     */
    public void focusStop() {

        Log.d(TAG, "focusStop(): mFocusMode=" + mFocusMode);

        ResourceTree.RES_FOCUS_SPEED.queueResource(mSubscriptionMgr, FOCUS_CURRENT);
    }

    /**
     * Force a NUC calibration. Does nothing if there is no subscription manager.
     */
    public void forceManualCalibrate() {

        Log.d(TAG, "forceManualCalibrate()");

        if (mSubscriptionMgr != null) {

            ResourceTree.RES_IMAGE_FORCE_NUC.queueResource(mSubscriptionMgr, true);
        }
    }

    /**
     * Read a received frame of the given size, update the surface and record it if recording.
     */
    protected void frameReceived(int width, int height) {

        if (mSurfaceView != null) {

            // The receive bitmap is reused across frames and only reallocated when the frame size
            // changes.
            if (mRemoteBitmap == null || mRemoteBitmap.getWidth() != width || mRemoteBitmap.getHeight() != height) {

                mRemoteBitmap = Bitmap.createBitmap(width, height, getBitmapConfig());
            }

            getFrame(mRemoteBitmap);

            Bitmap result = mRemoteBitmap;

            // check if visible before copying bitmap data
            if (mSurfaceView.getVisibility() == View.VISIBLE && mRemoteBitmap != null) {

                // copy to a mutable bitmap so that it can be drawn on
                Bitmap mutableSurfaceBitmap = mRemoteBitmap.copy(mRemoteBitmap.getConfig(), true);

                if (mutableSurfaceBitmap != null) {

                    Bitmap processed = processFrame(mutableSurfaceBitmap);
                    if (processed != null) {

                        updateSurfaceWithFrame(processed);
                        result = processed;
                    }

                } else {

                    Log.e(TAG, "mRemoteBitmap.copy() failed - unable to update surface");
                }
            }

            // if recording camera bitmap ...
            if (mVideoRecorder != null && mVideoRecorder.isRecording()) {

                Bitmap videoBitmap = prepareVideoFrame(result);
                if (videoBitmap != null) {

                    mVideoRecorder.addFrame(videoBitmap);
                }
            }
        }
    }

    /**
     * Current adjust mode.
     */
    public String getAdjustMode() {

        return mAdjustMode;
    }

    /**
     * Get bitmap config type for received frames.
     */
    protected abstract Bitmap.Config getBitmapConfig();

    /**
     * Get information about the current camera.
     */
    protected CameraInfo getCameraInfo() {

        return mCameraInfo;
    }

    /**
     * Get channel count, 0 without a measurement manager.
     */
    @Override
    public int getChannelCount() {

        // Returns 0 after clearChannels() or cancel() have released the measurement manager.
        int count = 0;

        if (mMeasurementMgr != null) {

            count = mMeasurementMgr.getChannelsCount();
        }

        return count;
    }

    /**
     * Get channel instrument data.
     */
    protected LogChannelData getChannelInstrumentData() {

        if (mLogChannel == null) {

            mLogChannel = new LogChannelData();
            mLogChannel.setInstrumentData(mType.getName(), getName(), String.valueOf(getInstrumentIdentifier()));
        }

        return mLogChannel;
    }

    /**
     * Get channel mode (visual, IR or fusion) for the current camera.
     */
    public ChannelMode getChannelMode() {

        return mChannelMode;
    }

    /**
     * Get name of the measurement channel at the given index.
     */
    @Override
    public String getChannelName(int i) {

        return mMeasurementMgr.getChannelName(i);
    }

    /**
     * Get application context.
     */
    protected Context getContext() {

        return mContext;
    }

    /**
     * Get default camera name.
     */
    @Override
    public String getDefaultName() {

        return mName;
    }

    /**
     * Current focus mode.
     */
    public String getFocusMode() {

        return mFocusMode;
    }

    /**
     * Copy the latest frame into the supplied bitmap.
     */
    protected abstract void getFrame(Bitmap bitmap);

    /**
     * Resource ID for graphical representation of this instrument.
     */
    @Override
    public int getImageResourceID() {

        return mType.getIconId();
    }

    /**
     * Get instrument identifier - unique.
     */
    @Override
    public int getInstrumentIdentifier() {

        return mDeviceID;
    }

    /**
     * {@inheritDoc}
     *
     * Delegates to the measurement manager.
     */
    @Override
    public ArrayList<LogMeasurement> getLogMeasurements(ArrayList<LogMeasurement> items, boolean significantOnly) {

        return mMeasurementMgr.getLogMeasurements(items, significantOnly);
    }

    /**
     * Utility method.
     */
    @Override
    public ArrayList<LogMeasurement> getLogMeasurements(boolean significantOnly) {

        ArrayList<LogMeasurement> items = new ArrayList<>();
        return getLogMeasurements(items, significantOnly);
    }

    /**
     * Get current measurement manager.
     */
    public CameraMeasurementManager getMeasurementManager() {

        return mMeasurementMgr;
    }

    /**
     * Get associated Plotable at supplied (zero-based) index.
     */
    @Override
    public Plotable getPlotable(int index) {

        return mMeasurementMgr.getItem(index);
    }

    /**
     * Get current remote height.
     */
    public int getRemoteHeight() {

        return mRemoteHeight;
    }

    /**
     * Current height of remote camera view.
     */
    protected abstract int getRemoteImageHeight();

    /**
     * Current width of remote camera view.
     */
    protected abstract int getRemoteImageWidth();

    /**
     * Get the remote palette converted from YUV to ARGB, or null if palette data is missing.
     */
    public int[] getRemotePalette() {

        int[] remotePaletteDataIntArgb;

        byte[] remotePaletteData = getRemotePaletteData();

        if (remotePaletteData != null) {

            // Each palette entry is three bytes (Y, U, V), so trailing bytes beyond a multiple of
            // three are ignored. An empty array yields an empty palette, not null.
            remotePaletteDataIntArgb = new int[remotePaletteData.length / 3];
            for (int i = 0; i < remotePaletteDataIntArgb.length; i++) {

                int y = (remotePaletteData[i * 3] & 0xFF);
                int u = (remotePaletteData[i * 3 + 1] & 0xFF);
                int v = (remotePaletteData[i * 3 + 2] & 0xFF);

                // Convert YUV to RGB
                int r = (298 * y + 409 * v - 57065 + 128) >> 8;
                int g = (298 * y - 100 * u - 208 * v + 34685 + 128) >> 8;
                int b = (298 * y + 517 * u - 70894 + 128) >> 8;

                // Out-of-range YUV combinations can push a channel below 0 or above 255, so each
                // channel is clamped before packing.
                r = Math.max(0, r);
                r = Math.min(255, r);
                g = Math.max(0, g);
                g = Math.min(255, g);
                b = Math.max(0, b);
                b = Math.min(255, b);

                // Packs as opaque ARGB with alpha 0xff; the channels are already within 0..255, so
                // adding gives the same result as OR.
                int argb = 0xff000000 + (r << 16) + (g << 8) + b;

                remotePaletteDataIntArgb[i] = argb;
            }

        } else {

            Log.w(TAG, "Palette data missing");
            remotePaletteDataIntArgb = null;
        }

        return remotePaletteDataIntArgb;
    }

    /**
     * Get remote palette data, or null without a subscription manager.
     */
    protected byte[] getRemotePaletteData() {

        byte[] paletteData = null;

        if (mSubscriptionMgr != null) {

            paletteData = ResourceTree.RES_PALETTEDATA_COLORS.getResourceValueTransparent(mSubscriptionMgr);
        }

        return paletteData;
    }

    /**
     * Get remote video height.
     */
    public int getRemoteVideoHeight() {

        return mRemoteVideoHeight;
    }

    /**
     * Get remote video width.
     */
    public int getRemoteVideoWidth() {

        return mRemoteVideoWidth;
    }

    /**
     * Get remote width for the current camera.
     */
    public int getRemoteWidth() {

        return mRemoteWidth;
    }

    /**
     * Get subscription resource manager.
     */
    public SubscriptionManager getSubscriptionManager() {

        return mSubscriptionMgr;
    }

    /**
     * Returns current camera surface if there is one, otherwise null.
     */
    public TouchImageView getSurfaceView() {

        return mSurfaceView;
    }

    /**
     * Get type of remote camera.
     */
    public CameraType getType() {

        return mType;
    }

    /**
     * Get video recorder associated with this camera instrument.
     */
    public VideoRecorder getVideoRecorder() {

        return mVideoRecorder;
    }

    /**
     * Gets the view.
     */
    @Override
    public View getView(int layout) {

        // The view is inflated once and reused; the icon is set only then, while the name text is
        // refreshed on every call.
        if (mView == null) {

            mView = View.inflate(mContext, layout, null);

            int iconId = getImageResourceID();
            // An icon id of 0 falls back to the default application icon.
            if (iconId == 0) {

                iconId = AppResources.DrawableIds.icon;
            }

            ((ImageView) mView.findViewById(android.R.id.icon)).setImageResource(iconId);
            mView.setTag(AppResources.IdResources.TAG_INSTRUMENT, this);
        }

        TextView textName = mView.findViewById(android.R.id.text1);
        textName.setText(getName());

        return mView;
    }

    /**
     * Check whether the current device has auto focus.
     */
    public boolean hasAutoFocus() {

        return mHasAutoFocus;
    }

    /**
     * Check whether the current camera supports Fusion by trying to select it and restoring the
     * previous channel.
     */
    public boolean hasFusion() {

        boolean hasFusion = false;

        if (mSubscriptionMgr != null) {

            // Probes fusion support by selecting FUSION and reading the value back; the previous
            // channel is written back afterwards. This changes camera state for the duration of
            // the call.
            String currentChannel = ResourceTree.RES_CHANNEL_ACTIVE.getValue(mSubscriptionMgr);
            ResourceTree.RES_CHANNEL_ACTIVE.setValue(mSubscriptionMgr, ChannelMode.FUSION.name());

            String hasFusionStr = ResourceTree.RES_CHANNEL_ACTIVE.getValue(mSubscriptionMgr);

            if (hasFusionStr != null) {
                hasFusion = hasFusionStr.equals(ChannelMode.FUSION.name());
            }

            ResourceTree.RES_CHANNEL_ACTIVE.setValue(mSubscriptionMgr, currentChannel);
        }

        return hasFusion;
    }

    /**
     * Check whether the current camera supports MSX or has HCF enabled.
     */
    public boolean hasHcf() {

        // FusionMode ordinals are bit positions in the valid-modes mask. The camera is treated as
        // supporting MSX when that bit is set, and otherwise when HCF is enabled.
        final int vmFusion = 1 << FusionMode.MSX.ordinal();
        boolean fusion = ((ResourceTree.RES_FUSIONDATA_VALIDMODES.getValue(mSubscriptionMgr) & vmFusion) != 0);
        if (!fusion) {

            fusion = ResourceTree.RES_HCF_ENABLED.getValue(mSubscriptionMgr);
        }

        return fusion;
    }

    /**
     * Check whether the current camera supports Picture-in-Picture.
     */
    public boolean hasPictureInPicture() {

        int validMode = 0;

        if (mSubscriptionMgr != null) {

            validMode = ResourceTree.RES_FUSIONDATA_VALIDMODES.getValue(mSubscriptionMgr);
        }

        // Without a subscription manager the mask is 0, so PIP is reported as unsupported.
        return (validMode & 1 << FusionMode.PIP.ordinal()) != 0;
    }

    /**
     * Returns the device identifier as a hash code.
     */
    @Override
    public int hashCode() {

        return mDeviceID;
    }

    /**
     * Tell event handler whether to ignore the next image.
     */
    void ignoreMessage(boolean ignore) {

        if (mEventHandler != null) {

            mEventHandler.ignoreNextImage(ignore);
        }
    }

    /**
     * Check if current camera uses automatic calibration.
     */
    public boolean isAutoCalibrate() {

        boolean autoCalibration = false;

        if (mSubscriptionMgr != null) {

            autoCalibration = ResourceTree.RES_TCOMP_AUTO_NUC.getValue(mSubscriptionMgr);
        }

        Log.d(TAG, "isAutoCalibrating() : " + autoCalibration);

        return autoCalibration;
    }

    /**
     * Check if the supplied status means that the camera is in use.
     */
    protected boolean isCameraBusy(CameraConnectionStatus connected) {

        return (connected == CameraConnectionStatus.CAMERA_IN_USE);
    }

    /**
     * Check if camera is a FLIR One camera.
     */
    public boolean isFlirOneCamera() {

        return mType == CameraType.FLIR_ONE;
    }

    /**
     * Whether rotation of the displayed image is supported. Always false in the base class.
     */
    public boolean isImageRotationSupported() {

        return false;
    }

    /**
     * Check if remote instrument is a Linux camera.
     */
    public boolean isLinuxCamera() {

        return mType.isLinuxCamera();
    }

    /**
     * Check whether camera supports manual calibration. This always returns false in the base class
     * but may be any other value in a subclass overriding this method.
     */
    public boolean isManualCalibrationSupported() {

        return false;
    }

    /**
     * Notify the event handler that a value has been updated.
     */
    protected void notifyToolValueUpdated() {

        mEventHandler.onValueUpdated(this);
    }

    /**
     * Image transfer finished: notify the event handler and remember the file as last synchronized.
     */
    void onImageTransfered(String remoteFile) {

        if (mEventHandler != null) {

            mEventHandler.onImageTransfered(this, remoteFile);
        }

        storeLastSync(remoteFile);
    }

    /**
     * Sets up subscriptions, camera UI, listening, camera time and file sync, then streams until
     * streaming ends, retrying with smaller video sizes when a size is not supported.
     */
    protected void performConnection() {

        CameraConnectionStatus connected;
        int videoSize;

        synchronized (this) {

            // Each stage re-checks the interrupt flag so that cancelConnecting() can abort between
            // steps. isInterrupted() does not clear the flag, so later checks still see it.
            if (!Thread.currentThread().isInterrupted()) {

                // The subscription manager must be started before any subscribe or getValue call
                // in the setup methods below.
                mSubscriptionMgr.start();
                setupMeasureSubscriptions();
                if (mMeasurementMgr != null) {

                    // The PIP window must exist before checkCameraChannelMode() so that its
                    // enabled state can be set from the current fusion mode.
                    mPipWindow = mMeasurementMgr.createPIP();
                }

                checkCameraChannelMode(true);
                setupCameraSubscriptions();
            }

            if (!Thread.currentThread().isInterrupted()) {

                // hide camera graphics on device
                showCameraUi(true);
            }

            if (!Thread.currentThread().isInterrupted()) {

                // listen for events on remote device
                listenOnThread();

                // The priority raise applies to this connection thread, which goes on to run the
                // streaming loop below.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            }

            // Starts from EXTRA_LARGE and caps the width at the remote video width, which is never
            // below MEDIUM width; getBySize maps that width back to a VideoSize.
            mPreferredVideoSize = VideoSize.EXTRA_LARGE;
            videoSize = mPreferredVideoSize.getWidth();
            if (videoSize > mRemoteVideoWidth) {

                videoSize = mRemoteVideoWidth;
                mPreferredVideoSize = VideoSize.getBySize(mRemoteVideoWidth);
            }

            if (!Thread.currentThread().isInterrupted()) {

                updateCameraTime();

                syncFiles();
            }

            if (!Thread.currentThread().isInterrupted()) {

                mEventHandler.onInstrumentConnected(this);
            }

            connected = CameraConnectionStatus.SUCCESS;
        }

        boolean retrySetup = true;
        // Loop runs once per attempted size. It retries only when the camera reports
        // UNSUPPORTED_SIZE, and stops at once if the connection thread is interrupted by
        // cancelConnecting().
        while (retrySetup && !Thread.currentThread().isInterrupted()) {

            retrySetup = false;

            // Streaming only starts while some camera is registered as connected. If the slot has
            // been cleared, the status stays SUCCESS and no lost event is raised.
            if (getConnectedCamera() != null) {

                try {

                    Log.i(TAG, "Start streaming");
                    // An exception thrown here counts as a failed stream, so the loss is reported
                    // below.
                    connected = startStreaming(videoSize);

                } catch (IllegalStateException e) {

                    Log.w(TAG, "Camera was disconnected : " + e.getMessage());
                    connected = CameraConnectionStatus.STREAM_FAILED;

                } catch (Exception e) {

                    Log.w(TAG, "Some other Exception occured : " + e.getMessage());
                    connected = CameraConnectionStatus.STREAM_FAILED;
                }
            }

            if (Log.INFO) {

                Log.i(TAG, "Streaming finished with result " + connected);
            }

            try {

                if (connected == CameraConnectionStatus.UNSUPPORTED_SIZE) {

                    if (Log.WARN) {

                        Log.w(TAG, "Video size " + videoSize + " is not supported");
                    }

                    // keep trying smaller video sizes until reaching EXTRA_SMALL
                    if (mPreferredVideoSize != VideoSize.EXTRA_SMALL) {

                        // the next VideoSize constant is the next smaller size
                        int nextOrdinal = mPreferredVideoSize.ordinal() + 1;
                        // Relies on VideoSize constants being declared from largest to smallest;
                        // reordering the enum changes which size is tried next.
                        mPreferredVideoSize = VideoSize.values()[nextOrdinal];

                        videoSize = mPreferredVideoSize.getWidth();

                        retrySetup = true;

                    } else {

                        mEventHandler.onNotifyUser(this, AppResources.StringResources.ToastRequestedVideoSizeNotSupported);
                    }

                } else if (connected != CameraConnectionStatus.SUCCESS) {

                    mEventHandler.onNotifyUser(this, AppResources.StringResources.ToastCameraConnectionFailed);
                }

            } catch (Exception e) {

                Log.w(TAG, "FLIR: Exception restarting RTSP session : " + e.getMessage());
            }
        }

        if (Log.DEBUG) {

            Log.d(TAG, "Streaming finished with code : " + connected);
        }

        // On failure, the handler is notified before cancel() releases the managers and the
        // connected-camera slot.
        if (connected != CameraConnectionStatus.SUCCESS) {

            mEventHandler.onInstrumentLost(this);

            cancel();

            setDisconnected();
        }
    }

    /**
     * Process frame and return the result. Implementation in class returns unmodified input.
     */
    protected Bitmap processFrame(Bitmap input) {

        // base class implementation leaves the frame unchanged
        return input;
    }

    /**
     * Show the camera's own graphics again; called when cancelling.
     */
    protected void restoreCameraUi() {

        // unlock camera GUI
        ResourceTree.RES_SYSTEM_HIDEGRAPHICS.setValue(mSubscriptionMgr, false);
        ResourceTree.RES_USERSETTINGS_HIDEGRAPHICS.setValue(mSubscriptionMgr, false);
    }

    /**
     * Set automatic or manual adjust mode.
     */
    public void setAdjustMode(String adjustMode) {

        ResourceTree.RES_ADJUST_MODE.queueResource(mSubscriptionMgr, adjustMode);

        // Re-copying the thermal range keeps the fusion range in step after the adjust mode
        // changes.
        adjustFusionLevels();
    }

    /**
     * Turn automatic calibration on or off.
     */
    public void setAutoCalibrate(boolean isAutoCalibrating) {

        Log.d(TAG, "setAutoCalibrate() : " + isAutoCalibrating);

        if (mSubscriptionMgr != null) {

            ResourceTree.RES_TCOMP_AUTO_NUC.queueResource(mSubscriptionMgr, isAutoCalibrating);
        }
    }

    /**
     * Supply channel mode (visual, IR or Fusion) and fusion mode.
     */
    public void setChannelMode(ChannelMode mode, FusionMode fusionMode) {

        FusionSpanLevel fusionSpanLevel = FusionSpanLevel.IR;

        // On Linux cameras, visual mode hides the camera graphics, commits the channel and returns
        // without touching any fusion setting.
        if (isLinuxCamera()) {

            if (ChannelMode.VISUAL == mode) {

                // graphics are hidden on linux cameras in visual mode
                ResourceTree.RES_SYSTEM_HIDEGRAPHICS.queueResource(mSubscriptionMgr, true);
                ResourceTree.RES_USERSETTINGS_HIDEGRAPHICS.queueResource(mSubscriptionMgr, true);

                ResourceTree.RES_CHANNEL_ACTIVE.queueResource(mSubscriptionMgr, mode.name());
                ResourceTree.RES_CHANNEL_COMMIT.queueResource(mSubscriptionMgr, true);

                return;

            } else {

                ResourceTree.RES_SYSTEM_HIDEGRAPHICS.queueResource(mSubscriptionMgr, false);
                ResourceTree.RES_USERSETTINGS_HIDEGRAPHICS.queueResource(mSubscriptionMgr, false);
            }
        }

        if (ChannelMode.FUSION == mode) {

            if (fusionMode == FusionMode.PIP) {

                int remoteWidth = mRemoteWidth;
                int remoteHeight = mRemoteHeight;

                // The PIP area spans from a quarter to three quarters of the image in each
                // direction. For example, 320x240 gives first (80,60) and last (240,180), a
                // centred half-size window.
                int x = remoteWidth / 4;
                int y = remoteHeight / 4;

                ResourceTree.RES_FUSIONDATA_FIRSTFUSIONX.queueResource(mSubscriptionMgr, x);
                ResourceTree.RES_FUSIONDATA_FIRSTFUSIONY.queueResource(mSubscriptionMgr, y);
                ResourceTree.RES_FUSIONDATA_LASTFUSIONX.queueResource(mSubscriptionMgr, x * 3);
                ResourceTree.RES_FUSIONDATA_LASTFUSIONY.queueResource(mSubscriptionMgr,  y * 3);

            } else if (fusionMode == FusionMode.FUSION) {

                fusionSpanLevel = FusionSpanLevel.THERMAL_FUSION;
            }

        } else if (ResourceTree.RES_FUSION_FUSIONALWAYS.exists(mSubscriptionMgr) && ResourceTree.RES_FUSION_FUSIONALWAYS.getValue(mSubscriptionMgr)) {

            // always fusion: visual uses the DC span level, and the mode becomes FUSION/FUSION
            if (mode == ChannelMode.VISUAL) {

                fusionSpanLevel = FusionSpanLevel.DC;
            }

            mode = ChannelMode.FUSION;
            fusionMode = FusionMode.FUSION;
        }

        if (mode == ChannelMode.FUSION) {

            // The fusion mode is sent as its enum ordinal, so FusionMode must keep the camera's
            // numbering.
            ResourceTree.RES_FUSIONDATA_FUSIONMODE.queueResource(mSubscriptionMgr, fusionMode.ordinal());
            ResourceTree.RES_FUSIONDATA_USELEVELSPAN.queueResource(mSubscriptionMgr, fusionSpanLevel.getSpanLevel());
            adjustFusionLevels(fusionSpanLevel);
        }

        // The channel change only takes effect with the commit written after it, so the order of
        // these two writes matters.
        ResourceTree.RES_CHANNEL_ACTIVE.queueResource(mSubscriptionMgr, mode.name());
        ResourceTree.RES_CHANNEL_COMMIT.queueResource(mSubscriptionMgr, true);
    }

    /**
     * Set the color span view drawn over recorded video.
     */
    public void setColorSpanView(ColorSpanView spanView) {

        mColorSpanView = spanView;
    }

    /**
     * Set default name for the current device.
     */
    public void setDefaultName(String name) {

        mName = name;
    }

    /**
     * Set focus mode.
     */
    public void setFocusMode(String focusMode) {

        ResourceTree.RES_FOCUS_MODE.queueResource(mSubscriptionMgr, focusMode);

        mFocusMode = focusMode;
    }

    /**
     * Set instrument identifier.
     */
    protected void setInstrumentIdentifier(int id) {

        // Changing the identifier changes hashCode() and the preference keys used for file sync;
        // do not change it while the instrument is held in a hash-based collection.
        mDeviceID = id;
    }

    /**
     * Set video size given a width.
     */
    protected void setPreferredVideoSize(int width) {

        mPreferredVideoSize = VideoSize.getBySize(width);
    }

    /**
     * Set video size preference.
     */
    public void setPreferredVideoSize(VideoSize videoSize) {

        mPreferredVideoSize = videoSize;
    }

    /**
     * Set camera type.
     *
     * @param type the new camera type
     */
    protected void setType(CameraType type) {

        mType = type;
    }

    /**
     * Set video recorder.
     */
    public void setVideoRecorder(VideoRecorder vidRec) {

        mVideoRecorder = vidRec;
    }

    /**
     * Check if current camera type wants a logo.
     */
    public boolean shouldDrawLogo() {

        return mType.shouldDrawLogo();
    }

    /**
     * Check if the camera's own graphics should be hidden while connected.
     */
    protected boolean shouldHideGUI() {

        return mType.shouldHideUi();
    }

    /**
     * Hide (true) or show (false) the camera's own graphics, if this camera type hides them.
     */
    public void showCameraUi(boolean hideGUI) {

        // Camera types that do not hide their graphics ignore both hide and show requests.
        if (shouldHideGUI()) {
            // hide the graphical camera control while controlling from this device
            ResourceTree.RES_SYSTEM_HIDEGRAPHICS.queueResource(mSubscriptionMgr, hideGUI);
            ResourceTree.RES_USERSETTINGS_HIDEGRAPHICS.queueResource(mSubscriptionMgr, hideGUI);
        }
    }

    /**
     * Notify the event handler that setup is complete.
     */
    protected void signalConnected() {

        mEventHandler.onSetupComplete(this);
    }

    /**
     * Take a snapshot through the snapshot manager, if there is one.
     */
    public void snapshot(Handler handler) {

        if (mSnapshotMgr != null) {

            // Locking on the manager keeps setHandler() and snap() paired when snapshots are
            // requested from several threads.
            synchronized (mSnapshotMgr) {

                mSnapshotMgr.setHandler(handler);
                mSnapshotMgr.snap();
            }
        }
    }

    /**
     * Cancel current snapshot, if one is pending.
     */
    public void snapshotCancel() {

        if (mSnapshotMgr != null) {

            mSnapshotMgr.cancel();
        }
    }

    /**
     * Stream video of the given frame width; returns when streaming has ended.
     */
    protected abstract CameraConnectionStatus startStreaming(int frameSize);

    /**
     * Store time and name of the last synchronized file in the shared preferences.
     */
    public void storeLastSync(String lastFile) {

        // A null file name leaves the previous record untouched.
        if (lastFile != null) {

            long now = System.currentTimeMillis();

            Log.d(TAG, "storeLastSync: " + new Date(now));
            // Keys are suffixed with the instrument identifier, so each camera keeps its own sync
            // record. Only the file name is stored, without the directory. commit() writes
            // synchronously.
            mContext.getSharedPreferences(PREF_FILE_IMPORT, Context.MODE_PRIVATE)
                    .edit()
                    .putLong(PREF_KEY_PART_DATE + getInstrumentIdentifier(), now)
                    .putString(PREF_KEY_PART_NAME + getInstrumentIdentifier(), new File(lastFile).getName())
                    .commit();
        }
    }

    /**
     * Show the given frame on the surface view.
     */
    protected void updateSurfaceWithFrame(Bitmap mutableBitmap) {

        mSurfaceView.setRemoteImage(mutableBitmap);
        mSurfaceView.drawSurface();
    }
}
