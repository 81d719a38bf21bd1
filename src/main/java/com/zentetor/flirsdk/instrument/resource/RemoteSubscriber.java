/*
 * Callback for one resource update: the path, a type code and one slot for each value kind.
 */
package com.zentetor.flirsdk.instrument.resource;

public interface RemoteSubscriber {
    void notify(String path, int rType, boolean rBoolValue, int rIntValue, double rDoubleValue, String rStringValue);
}
