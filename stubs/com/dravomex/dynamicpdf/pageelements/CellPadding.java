// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// space between a cell's frame and its text, 2 points on each side.
package com.dravomex.dynamicpdf.pageelements;

public class CellPadding {
    private static final float PADDING = 2;

    public float getLeft() {
        return PADDING;
    }

    public float getTop() {
        return PADDING;
    }

    public float getRight() {
        return PADDING;
    }

    public float getBottom() {
        return PADDING;
    }
}
