/*
 * Adds log and image receive progress callbacks for a MeterlinkDevice on top of the general
 * instrument events. Image completion also reports whether multiple downloads are involved.
 */
package com.zentetor.flirsdk.instrument.interfaces;

import com.zentetor.flirsdk.meterlink.MeterlinkDevice;

public interface MeterlinkEventInterface extends InstrumentEventInterface {
    void onLogReceiveStarted(MeterlinkDevice device);
    void onImageReceiveStarted(MeterlinkDevice device);
    void onLogReceiveCancelled(MeterlinkDevice device);
    void onLogReceiveCompleted(MeterlinkDevice device);
    void onImageReceiveCompleted(final MeterlinkDevice device, final boolean multipleDownloads);
}
