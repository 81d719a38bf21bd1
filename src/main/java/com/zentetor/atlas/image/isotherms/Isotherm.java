package com.zentetor.atlas.image.isotherms;

import com.zentetor.atlas.image.FlirColor;

/**
 * Isotherms and an isotherm are used to highlight temperature ranges in the image based upon the
 * value.
 * <p>
 * An example of an isotherm could be to show all pixel with a value over 30&deg;C as Magenta.
 */
public abstract class Isotherm
{
    /**
     * Returns the appearance set for this isotherm.
     * 
     * @return the used appearance
     */
    public Appearance getAppearance()
    {
        return null;
    }

    /**
     * Returns the color set for this isotherm. By the color we mean the color used to highlight the
     * isotherm, not the background color.
     * 
     * @return the color
     */
    public FlirColor getColor()
    {
        return null;
    }

    /**
     * Returns the contrast color set for this isotherm.
     * 
     * @return the contrast color used
     */
    public ContrastColor getContrastColor()
    {
        return null;
    }

    /**
     * Sets the appearance to the desired parameter.
     * 
     * @param appearance an {@link com.zentetor.atlas.image.isotherms.Appearance appearance}
     */
    public void setAppearance(Appearance appearance)
    {

    }

    /**
     * Sets the color to the desired parameter.
     * 
     * @param color a {@link FlirColor color}
     */
    public void setColor(FlirColor color)
    {

    }

    /**
     * Sets the color to a contrast color.
     * 
     * @param color a {@link ContrastColor contrast color}
     */
    public void setContrastColor(ContrastColor color)
    {

    }
}
