/*
 * Callbacks, one for each kind of record in a log: session setup, device configuration, channel,
 * measurement, range and annotation. Each receives the record's fields as plain values.
 */
package com.zentetor.flirsdk.instrument.interfaces;

public interface LogReader {
    void jSessionSetup(String deviceName, int deviceId, int loggedChannels);

    void jDeviceConfiguration(String deviceName, String application, String version,
                              long deviceTime);

    void jChannel(int channelId, String channelName, String colorString, String theme,
                  String quantityString, int unit, String resolution, int primaryMeasurement,
                  String unitString);

    /**
     * Each measurement carries its value as a string, along with a relative time and a device
     * time.
     */
    void jMeasurement(int channelId, int measurementType, int measurementId,
                      String measurementValue, int mode, double time, long deviceTime);

    void jRange(long rangeStart, long rangeEnd);

    void jAnnotation(int measurementId, String mimeType, String content, long deviceTime);
}
