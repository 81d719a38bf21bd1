package com.zentetor.atlas.image.isotherms;

/**
 * An isotherm that considers all pixels with a value below a set level.
 */
public class IsothermBelow extends Isotherm
{
    /**
     * Instantiates an Isotherm that considers all pixels with a value below a set level.
     *
     * @param threshold the desired level
     */
    public IsothermBelow(double threshold)
    {

    }

    /**
     * Returns the threshold
     * 
     * @return the desired threshold value
     */
    public double getThreshold()
    {
        return 0.0;
    }

    /**
     * Sets the threshold to the desired value
     * 
     * @param threshold The desired threshold value
     */
    public void setThreshold(double threshold)
    {

    }
}
