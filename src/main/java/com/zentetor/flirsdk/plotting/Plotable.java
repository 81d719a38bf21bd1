/*
 * Abstract channel source that a Plotter can draw. Subclasses supply identity, units, precision,
 * timestamps and values, and this base scales values with a magnitude prefix and tracks which
 * Plotter the channel is attached to. setPlotter first detaches from the previous plotter through
 * removePlotable, then stores the new one and calls the subclass plot() hook. stopPlot resets the
 * attached plotter and clears the link. A color of TRANSPARENT means no color has been assigned
 * yet, and Plotter.plot fills it in on first use.
 */
package com.zentetor.flirsdk.plotting;

import android.content.Context;
import android.graphics.Color;

import com.zentetor.flirsdk.instrument.Instrument;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.instrument.interfaces.ValueFactor;

/**
 * Class with object containing plotable value which can be used in plot
 */

public abstract class Plotable {

    private Plotter mPlotter = null;
    private int mColor = Color.TRANSPARENT;
    private boolean mAutoConfigured = false;

    public abstract int getChannelIdentifier();

    public abstract String getChannelName(Context c);

    public int getColor() {
        return mColor;
    }

    public abstract String getDisplayedUnit(Context c);

    public abstract String getFullChannelName(Context c);

    /**
     * Convert the value to string, scale it and adjust precision.
     */
    public String getHumanReadableValue(double value, int precision) {

        // Precision is clamped to the range 1..6, so a request for 9 decimals gives 6 and a
        // request for 0 gives 1.
        if (precision > 6)   precision = 6;
        else if (precision < 1)  precision = 1;

        boolean negative = false;

        // The magnitude lookup works on the absolute value, so the sign is removed here and
        // restored after scaling; -2500 and 2500 get the same divider.
        if (value < 0) {
            negative = true;
            value = -value;
        }

        String valueString = "";

        // The divider comes from the same magnitude that getValuePostfix picks, so the scaled
        // number and its prefix agree.
        value = value / ValueFactor.getValueMagnitude(value).getValueDivider();
        if (negative)
            value = -value;

        valueString = String.format("%." + precision + "f", value);
        return valueString;
    }

    /**
     * Value with magnitude postfix and displayed unit.
     */
    public String getHumanReadableValue(Context c) {
        double value = getTranslatedValue(c);
        // The number and its prefix are both derived from the same translated value, so they
        // cannot disagree.
        return getHumanReadableValue(value, getPrecision()) + getValuePostfix(value) + getDisplayedUnit(c);
    }

    public abstract Instrument getParentInstrument();

    public abstract int getPlotableLogChecksum();

    public Plotter getPlotter() {
        return mPlotter;
    }

    public PlotterView getPlotterView() {
        if (isPloting()) return mPlotter.getPlotterView();
        return null;
    }

    public abstract int getPrecision();

    public abstract EsQuantity getQuantity();

    public abstract double getRawValue();

    public abstract String getShortChannelName(Context c);

    public abstract long getTimestamp();

    public abstract double getTranslatedValue(Context c);

    /**
     * @return correct magnitude prefix.
     */
    public String getValuePostfix(double value) {
        // Negative values use the magnitude of their absolute value, matching the scaling in
        // getHumanReadableValue.
        if (value < 0) value = -value;
        return ValueFactor.getValueMagnitude(value).getMagnitudeFactor();
    }

    public boolean isAutoConfigured() {
        return mAutoConfigured;
    }

    public boolean isPloting() {
        return mPlotter != null;
    }

    protected abstract void plot();

    public void resetPlot() {
        if (isPloting()) {
            mPlotter.reset();
        }
    }

    public void setAutoConfigured() {
        mAutoConfigured = true;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    /**
     * Detaching through setPlotter(null) makes the current plotter drop this channel's series as
     * well.
     */
    protected void setNotConfigured() {
        mAutoConfigured = false;
        setPlotter(null);
    }

    public void setPlotter(Plotter p) {
        // Assigning the plotter that is already attached does nothing. equals() is only reached
        // when mPlotter is non-null.
        if (!isPloting() || !mPlotter.equals(p)) {
            if (isPloting()) {
                mPlotter.removePlotable(this);
                if (mPlotter.getPlotables().size() == 0) {
                    // If this was the plotter's last channel, the whole plotter is reset. mPlotter
                    // is then overwritten just below.
                    stopPlot();
                }
            }

            mPlotter = p;

            if (mPlotter != null) {
                // The subclass hook runs only when a new plotter is attached, not on detach.
                plot();
            }
        }
    }

    public void stopPlot() {
        // reset() clears every series of the attached plotter, not only this channel's series.
        resetPlot();
        mPlotter = null;
    }

}
