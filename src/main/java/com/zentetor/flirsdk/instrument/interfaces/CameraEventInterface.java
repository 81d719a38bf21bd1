/*
 * Callbacks for camera events, added to the general connect, update and lost instrument callbacks;
 * every method except ignoreNextImage receives the CameraInstrument that raised the event.
 */
package com.zentetor.flirsdk.instrument.interfaces;

import com.zentetor.flirsdk.instrument.CameraInstrument;

public interface CameraEventInterface extends InstrumentEventInterface {
    void onCameraBusy(CameraInstrument camera);
    void onCalibrationRequired(CameraInstrument camera);
    void onImageTransfered(CameraInstrument camera, String cameraPath);
    void onNotifyUser(CameraInstrument camera, int messageId);
    void ignoreNextImage(boolean ignore);
    void onChannelModeChanged(CameraInstrument camera);
    void onSyncRequired(CameraInstrument camera,String remotePath, String localPath, long uid);
    void onSetupComplete(CameraInstrument camera);
    void onBatteryLow(CameraInstrument camera, int level);
}
