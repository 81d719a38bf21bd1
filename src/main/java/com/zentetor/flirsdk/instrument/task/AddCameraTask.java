package com.zentetor.flirsdk.instrument.task;

import com.zentetor.flirsdk.instrument.InstrumentManager;
import com.zentetor.flirsdk.instrument.NetworkCamera;
import com.zentetor.flirsdk.instrument.interfaces.CameraInfo;
import com.zentetor.flirsdk.instrument.interfaces.NetworkEventInterface;

// Description : Runnable to add a camera to the list of known cameras, then alert the UI
class AddCameraTask implements Runnable {

    private final InstrumentManager mInstrumentsManager;

    private final NetworkEventInterface mNetworkEventManager;

    /**
     * Static, so every AddCameraTask instance shares one lock and adds are serialized even when
     * the tasks come from different queues.
     */
    private static final Object SYNC_OBJECT = new Object(); // Java Sync Object to synchronized group

    private final NetworkCamera mCamera;

    // Constructor
    public AddCameraTask(NetworkCamera camera, InstrumentManager manager, NetworkEventInterface networkEventManager) {
        if (camera == null) {
            throw new IllegalArgumentException("CameraInstrument cannot be null");
        }
        mCamera = camera;

        if (manager == null) {
            throw new IllegalArgumentException("InstrumentManager cannot be null");
        }
        mInstrumentsManager = manager;

        if (networkEventManager == null) {
            throw new IllegalArgumentException("NetworkEventInterface cannot be null");
        }
        mNetworkEventManager = networkEventManager;
    }

    @Override
    public void run() {

        synchronized (SYNC_OBJECT) {   // Synchronizing on our static Object, ensures only one of these can get added at a time

            CameraInfo cameraInfo = mCamera.getCameraInfo(true);  // First, get the info from the camera (including its default name)

            // A null name leaves the current default name in place. The name is set before add, so
            // the camera is already named when listeners are told.
            if (cameraInfo.name != null) {
                mCamera.setDefaultName(cameraInfo.name);
            }

            // The UI is notified only when add reports a new entry, so a camera already listed is
            // not announced twice.
            if (mInstrumentsManager.add(mCamera)) {
                mNetworkEventManager.onInstrumentFound(mCamera);
            }

        }

    }

}
