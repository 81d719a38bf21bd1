package com.zentetor.flirsdk.instrument.interfaces;

import com.zentetor.flirsdk.logging.LogMeasurement;

import java.util.ArrayList;

/**
 * Interface for log able data holding instances. <br>
 * Two log measurements extraction methods are defined: <br>
 * <ul>
 * <li>{@link #getLogMeasurements(boolean)}
 * <li>{@link #getLogMeasurements(ArrayList, boolean)}
 * </ul>
 * 
 * 
 */
public interface Loggable {
    /**
     * Method extracts log able measurements and adds them to given array list.
     * 
     * @param logMeasurement
     *            array list to add the measurements to
     * @param ignoreFilter
     *            flag to collect all measurements without filtration
     * @return array list of collected {@link LogMeasurement}
     */
    public ArrayList<LogMeasurement> getLogMeasurements(ArrayList<LogMeasurement> logMeasurement,
            boolean ignoreFilter);

    /**
     * Method extracts log able measurements.
     * 
     * @param ignoreFilter
     *            flag to collect all measurements without filtration
     * @return array list of collected {@link LogMeasurement}
     */
    public ArrayList<LogMeasurement> getLogMeasurements(boolean ignoreFilter);
}
