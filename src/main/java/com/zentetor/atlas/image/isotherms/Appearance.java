package com.zentetor.atlas.image.isotherms;

/**
 * Specifies which appearance an isotherm should have when enabled.
 */
public enum Appearance
{
    /** Isotherm appearance "Solid". Show the given {@link com.zentetor.atlas.image.FlirColor color}. */
    SOLID,
    /** Isotherm appearance "Contrast". Show the given {@link com.zentetor.atlas.image.isotherms.ContrastColor contrast color}. */
    CONTRAST,
    /** Isotherm appearance "Palette". Show the corresponding value(s) colored in the current palette. */
    PALETTE,
    /** Isotherm appearance "Linked". Show the corresponding value(s) with the same isotherm appearance as the previous isotherm. */
    LINKED,
    /** Isotherm appearance "Follow Y". */
    FOLLOW_Y;
}
