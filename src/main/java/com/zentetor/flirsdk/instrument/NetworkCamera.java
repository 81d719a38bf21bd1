/*
 * Represents a camera reached by network address, with connect, frame capture, image size and
 * camera info done by native methods. The camera type chooses, through isLinuxCamera, both the
 * streaming controller (the MediaPlayer-based Linux controller or the Windows one) and the palette
 * task (SFTP or remote). Streaming start, pause, resume and disconnect are delegated to the
 * controller, and createSurfaceView registers the controller as a surface callback when it
 * implements SurfaceHolder.Callback. getCameraInfo(true) can change the type and replace the
 * controller.
 */
package com.zentetor.flirsdk.instrument;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.zentetor.flirsdk.gui.TouchImageView;
import com.zentetor.flirsdk.instrument.interfaces.CameraConnectionStatus;
import com.zentetor.flirsdk.instrument.interfaces.CameraInfo;
import com.zentetor.flirsdk.instrument.interfaces.CameraStreamingInterface;
import com.zentetor.flirsdk.instrument.interfaces.CameraType;
import com.zentetor.flirsdk.instrument.task.PaletteTask;
import com.zentetor.flirsdk.instrument.task.RemotePaletteTask;
import com.zentetor.flirsdk.instrument.task.SftpPaletteTask;
import com.zentetor.flirsdk.tools.Log;

import javax.jmdns.ServiceInfo;

/**
 * The NetworkCamera class handles connections to IP based cameras discovered.<br>
 * jmDNS is used to discover cameras, and native routines are used to connect and retrieve streaming images.
 */
public class NetworkCamera extends CameraInstrument {
    private static final String TAG = NetworkCamera.class.getSimpleName();

    /**
     * Null when the discovered service lists no host addresses; it is then passed as is to the
     * native calls.
     */
    private String mAddress;

    /**
     * Created only by the ServiceInfo constructor and by getCameraInfo(true); while it is null the
     * delegating methods do nothing and startStreaming returns OPERATION_FAILED.
     */
    private CameraStreamingInterface mStreamController;

    private native int connect(String address);

    /**
     * Constructs a NetworkCamera from an identifier and an address.
     */
    public NetworkCamera(Context context, String identifier, String address) {
        // The address is passed as the name and the identifier's hashCode as the instrument
        // identifier.
        super(context, address, identifier.hashCode());
        mAddress = address;
    }

    public NetworkCamera(Context context, ServiceInfo info) {
        // The instrument identifier starts as 0 and is replaced by the address hash below when an
        // address is known.
        super(context, info.getName(), 0);
        String[] addresses = info.getHostAddresses();
        mAddress = addresses != null && addresses.length > 0 ? addresses[0] : null;

        if (Log.DEBUG) {
            Log.d(TAG, "info.CIV=" + info.getPropertyString("CIV"));
            Log.d(TAG, "info.bsp=" + info.getPropertyString("bsp"));
            Log.d(TAG, "info.SIV=" + info.getPropertyString("SIV"));
            Log.d(TAG, "info.GID=" + info.getPropertyString("GID"));
            Log.d(TAG, "info.SN=" + info.getPropertyString("SN"));
            Log.d(TAG, "info.ID=" + info.getPropertyString("ID"));
            Log.d(TAG, "info.SI=" + info.getPropertyString("SI"));
            Log.d(TAG, "info.CI=" + info.getPropertyString("CI"));
        }
        // "ID" is the camera identifier
        CameraType type = CameraType.getByNetworkId(info.getPropertyString("ID"));
        // The type is set before the controller is chosen from isLinuxCamera().
        setType(type);

        createStreamController();

        if (mAddress != null) setInstrumentIdentifier(mAddress.hashCode());
    }

    private void createStreamController() {
        CameraStreamingInterface csi;

        if (isLinuxCamera()) {
            Log.d(TAG, "create LinuxCameraStreamingController");
            csi = new LinuxCameraStreamingController(this);
        }
        else {
            Log.d(TAG, "create WindowsCameraStreamController");
            csi = new WindowsCameraStreamController(this);
        }

        mStreamController = csi;
    }

    @Override protected CameraConnectionStatus connect() {
        if (Log.VERBOSE) {
            Log.v(TAG, "connecting to camera " + getDefaultName() + " under IP: " + mAddress);
        }

        // The native connect returns an integer status that is mapped to a CameraConnectionStatus.
        int status = connect(mAddress);
        return CameraConnectionStatus.getCodeByStatus(status);
    }

    @Override protected CameraSubscriptionManager createCameraSubscriptionManager() {
        return new CameraSubscriptionManager(this);
    }

    @Override protected PaletteTask createPaletteRetrievalTask(Activity activity) {
        PaletteTask task;

        if (isLinuxCamera()) task = new SftpPaletteTask(activity, this);
        else task = new RemotePaletteTask(activity, this);

        return task;
    }

    @Override protected RemoteSnapshotManager createRemoteSnapshotManager() {
        return new RemoteSnapshotManager(this);
    }

    /**
     * Only the controller present at this moment is registered; a controller created later by
     * getCameraInfo is not added to this holder.
     */
    @Override public TouchImageView createSurfaceView(boolean isFixedToScreen, Handler uiHandler) {
        TouchImageView view = super.createSurfaceView(isFixedToScreen, uiHandler);

        if (view != null && mStreamController instanceof SurfaceHolder.Callback) {
            SurfaceHolder holder = view.getHolder();
            holder.addCallback((SurfaceHolder.Callback) mStreamController);
        }

        return view;
    }

    /**
     * Delegates only to the controller; with none, disconnect does nothing.
     */
    @Override public void disconnect() {
        if (mStreamController != null) mStreamController.disconnect();
    }

    /**
     * Returns the IP address of this wifi camera.
     */
    public String getAddress() {
        return mAddress;
    }

    @Override
    protected Bitmap.Config getBitmapConfig() {
        // Frames use 16 bits per pixel.
        return Bitmap.Config.RGB_565;
    }

    private native boolean getCameraInfo(String address, CameraInfo cameraInfo);

    /**
     * Gets CameraInfo for this wifi camera. The property <i>detectType</i> controls if the camera type should be determined, based on OS image name.
     */
    public CameraInfo getCameraInfo(boolean detectType) {
        CameraInfo cameraInfo = getCameraInfo();
        Log.d(TAG, "getCameraInfo()" + cameraInfo.osImageName);

        if (cameraInfo.storagePath == null) {
            getCameraInfo(mAddress, cameraInfo);

            if (cameraInfo.osImageName != null && detectType) {
                setType(CameraType.getByOsImageName(cameraInfo.osImageName));
                // The controller is rebuilt for the newly detected type, and the old one is
                // replaced without being disconnected.
                createStreamController();
            }
        }

        return cameraInfo;
    }

    @Override public String getDefaultName() {
        String name = super.getDefaultName();

        if (name == null) name = "Cam: " + mAddress;

        return name;
    }

    /**
     * Synchronized on this camera, so concurrent getFrame calls run one after another.
     */
    @Override
    synchronized native protected void getFrame(Bitmap bitmap);

    @Override
    protected native int getRemoteImageHeight();

    @Override
    protected native int getRemoteImageWidth();

    /**
     * && binds tighter than ||, so this is true for CX or EX, or for CASTOR when the upper-cased
     * name contains "C3"; a CASTOR named "c3 test" gives true, one named "E8" false.
     */
    public boolean isConnectionDisabled() {
        return CameraType.CX.equals(getType()) || CameraType.EX.equals(getType()) ||
                CameraType.CASTOR.equals(getType()) && getName() != null && getName().toUpperCase().contains("C3");
    }

    void pauseStreaming() {
        if (mStreamController != null) mStreamController.pauseStreaming();
    }

    void resumeStreaming() {
        if (mStreamController != null) mStreamController.resumeStreaming();
    }

    /**
     * With the Linux controller this call blocks until disconnect is called; the returned integer
     * is mapped back to a status.
     */
    @Override protected CameraConnectionStatus startStreaming(int frameSize) {
        CameraConnectionStatus result = CameraConnectionStatus.OPERATION_FAILED;

        if (mStreamController != null) {
            result = CameraConnectionStatus.getCodeByStatus(mStreamController.startStreaming(mAddress, frameSize));
        }

        return result;
    }
}
