/*
 * Callback for dialog availability changes that also exposes an image id.
 */
package com.zentetor.flirsdk.sample.meterlink.fragmet.data;

public interface OnAvailabilityChangedListener
{
    void onAvailabilityChanged(DialogAvailability availability);

    int getImageId();
}
