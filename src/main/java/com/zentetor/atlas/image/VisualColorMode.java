package com.zentetor.atlas.image;

/**
 * Describes some basic image editing options for Visual image.
 */
public enum VisualColorMode {
    /**
     * Visual image in full color.
     */
    COLOR,

    /**
     * Visual image transformed into grayscale.
     */
    BLACK_AND_WHITE
}
