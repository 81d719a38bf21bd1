/*
 * Contract for a measurement log that is opened for writing or reading, given lists of
 * measurements, then closed.
 */
package com.zentetor.flirsdk.instrument.interfaces;

import com.zentetor.flirsdk.logging.LogMeasurement;

import java.util.ArrayList;

public interface InstrumentLogger {
    /**
     * Mode values for open.
     */
    public static final int MODE_WRITE = 0;
    public static final int MODE_READ = 1;

    boolean open(int mode);

    void show();

    void logState(
            ArrayList<LogMeasurement> logMeasurements);

    void close();

    boolean isOpen();

    long getLoggingTime();

    String getFullPath();
}
