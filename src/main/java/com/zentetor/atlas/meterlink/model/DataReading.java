/*
 * Holds a logged reading: sensor names, logged items and recording rate, filled through private
 * j-prefixed setters. CSV text is stored ready-made, and JSON is built on demand with Gson.
 */
package com.zentetor.atlas.meterlink.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DataReading {

    /* --- Members ----------------------------------------------------------- */
    @Expose
    private final List<String> sensors = new ArrayList<>();
    @Expose
    private final List<LogItem> log = new ArrayList<>();
    @Expose
    private int recordingRate;
    /**
     * Cache for toJson; null until its first call.
     */
    private String readingInJsonFormat;
    private String readingInCsvFormat;

    /* --- Methods: Constructors --------------------------------------------- */
    private DataReading() {
    }

    /* --- Methods: JNI writes ----------------------------------------------- */
    private void jAddLogItem(final double value, final String unit, final Date date) {
        log.add(new LogItem(value, unit, date));
    }

    private void jAddSensorStringItem(final String value) {
        sensors.add(value);
    }

    private void jSetCsvFormat(final String csv) {
        readingInCsvFormat = csv;
    }

    private void jSetPrimitiveData(final int recordingRate) {
        this.recordingRate = recordingRate;
    }

    /* --- Methods: Public Getters ------------------------------------------- */
    public List<LogItem> getLog() {
        // Returns the live list, not a copy.
        return log;
    }

    public int getRecordingRate() {
        return recordingRate;
    }

    public List<String> getSensors() {
        return sensors;
    }

    public String toCsv() {
        // Null until jSetCsvFormat has been called.
        return readingInCsvFormat;
    }

    public String toJson() {
        // Gson writes only the @Expose fields, so the CSV text and this cache stay out of the
        // JSON. The result is built once and reused, so it shows the lists as they stood at the
        // first call.
        if (readingInJsonFormat == null) {
            final Gson gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .setPrettyPrinting()
                    .create();

            readingInJsonFormat = gson.toJson(this);
        }

        return readingInJsonFormat;
    }
}
