/*
 * Immutable record of one log entry: a number, its unit and the time it was logged. The @Expose
 * marks let a Gson built with excludeFieldsWithoutExposeAnnotation write and read all three
 * fields, including the date, which has no getter.
 */
package com.zentetor.atlas.meterlink.model;

import com.google.gson.annotations.Expose;

import java.util.Date;

/**
 * One logged value of a {@link DataReading}.
 */
public class LogItem {

    /* --- Members ----------------------------------------------------------- */
    @Expose
    private final double value;
    @Expose
    private final String unit;
    @Expose
    private final Date date;

    /* --- Methods: Constructors --------------------------------------------- */
    LogItem(final double value, final String unit, final Date date) {
        // The constructor is package-private, so items are built only inside the model package.
        this.value = value;
        this.unit = unit;
        this.date = date;
    }

    /* --- Methods: Public Getters ------------------------------------------- */
    public double getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }
}
