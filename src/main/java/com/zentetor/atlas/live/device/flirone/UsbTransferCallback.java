/*
 * Single callback type joining the connection-status and frame-data listeners, as
 * FlirOneCamera.connect expects.
 */
package com.zentetor.atlas.live.device.flirone;

import com.zentetor.atlas.live.device.OnConnectionStatusChangedListener;
import com.zentetor.atlas.live.device.OnFrameDataReceivedListener;

public interface UsbTransferCallback extends OnConnectionStatusChangedListener, OnFrameDataReceivedListener {
}
