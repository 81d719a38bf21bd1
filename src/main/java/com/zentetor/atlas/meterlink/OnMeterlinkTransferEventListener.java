package com.zentetor.atlas.meterlink;

import com.zentetor.atlas.meterlink.model.DataReading;
import com.zentetor.atlas.meterlink.model.MeterFileType;
import com.zentetor.atlas.meterlink.model.SensorPoll;

/**
 * Callback interface for data transfer purposes.
 */
public interface OnMeterlinkTransferEventListener {
    /**
     * Carries the device info and the current channel values together.
     */
    void onDataReceived(final SensorPoll channels);

    void onMeterlinkDisconnected(final AbstractMeterlinkDevice meterlinkDevice);

    void onMeterlinkConnected(final AbstractMeterlinkDevice meterlinkDevice);

    /**
     * Reports a connection failure as a MeterlinkException.
     */
    void onConnectionError(final MeterlinkException meterlinkException);

    void onLogReadingReceived(final DataReading logReading);

    void onJpegImageReceived(final byte[] jpegImage);

    /**
     * Informs about the transfer progress. The file type value informs which file type is being
     * processed.
     */
    void onProgress(MeterFileType fileType, int num, int total);

    /**
     * Reports which kind of BLE transfer is running.
     */
    void onBleTransferInProgress(MeterlinkBleTransferType transferType);
}
