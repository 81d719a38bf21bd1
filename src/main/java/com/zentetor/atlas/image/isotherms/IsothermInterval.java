package com.zentetor.atlas.image.isotherms;

import com.zentetor.atlas.image.Range;

/**
 * An area between two threshold values.
 */
public class IsothermInterval extends Isotherm
{
    /**
     * Instantiates an area between two threshold values.
     * 
     * @param interval the desired interval
     */
    public IsothermInterval(Range<Double> interval)
    {

    }

    /**
     * Returns the threshold range.
     * 
     * @return the threshold range
     */
    public Range<Double> getInterval()
    {
        return null;
    }

    /**
     * Sets the threshold range.
     * 
     * @param interval the desired threshold range
     */
    public void setInterval(Range<Double> interval)
    {

    }
}
