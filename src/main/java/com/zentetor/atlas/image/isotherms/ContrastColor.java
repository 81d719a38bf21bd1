package com.zentetor.atlas.image.isotherms;

/**
 * Contrast colors available for isotherms.
 */
public enum ContrastColor
{
    /**
     * Isotherm contrast color "Red".
     */
    RED,
     /**
     * Isotherm contrast color "Blue".
     */
    BLUE,
     /**
     * Isotherm contrast color "Green".
     */
    GREEN,
     /**
     * Isotherm contrast color "Yellow".
     */
    YELLOW,
    /**
     * Isotherm contrast color "Cyan".
     */
    CYAN,
    /**
     * Isotherm contrast color "Magenta".
     */
    MAGENTA,
    /**
     * Isotherm contrast color "Grey".
     */
    GREY,
    /**
     * Isotherm contrast color "Palette1".
     */
    PALETTE1,
    /**
     * Isotherm contrast color "Palette2".
     */
    PALETTE2,
    /**
     * Isotherm contrast color "YCbCr".
     */
    YCBCR;

}
