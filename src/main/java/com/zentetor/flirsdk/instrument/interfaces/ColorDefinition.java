/*
 * Stores one dark and one light ARGB color for each UI element and picks between them by
 * ColorScheme.
 */
package com.zentetor.flirsdk.instrument.interfaces;

/**
 * Color definitions for the dark and light color schemes.
 *         <p/>
 */

public enum ColorDefinition {
    BACKGROUND(         0xff000000,0xffffffff),
    TEXT(               0xff909090, 0xff000000),
    GRID(               0xff333333, 0xffcccccc),
    OUTLINE(            0xff606060, 0xffaaaaaa);
    
    private final int mColorDark;
    private final int mColorLight;
    
    private ColorDefinition(int dark, int light) {
        mColorDark = dark;
        mColorLight = light;
    }

    /**
     * Only LIGHT selects the light color. DARK and a null scheme both get the dark color, because
     * equals is called on the constant and so never throws on null.
     */
    public int getColor(ColorScheme cs) {
        if (ColorScheme.LIGHT.equals(cs)) {
            return mColorLight;
        } else {
            return mColorDark;
        }   
    }
    
}
