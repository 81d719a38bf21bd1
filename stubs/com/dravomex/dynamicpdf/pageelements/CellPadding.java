// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// space between a cell's frame and its text.
package com.dravomex.dynamicpdf.pageelements;

public class CellPadding {
    private float mLeft = 2;
    private float mTop = 2;
    private float mRight = 2;
    private float mBottom = 2;

    /** Sets all four sides. */
    public void setValue(float value) {
        mLeft = value;
        mTop = value;
        mRight = value;
        mBottom = value;
    }

    public float getLeft() {
        return mLeft;
    }

    public float getTop() {
        return mTop;
    }

    public float getRight() {
        return mRight;
    }

    public float getBottom() {
        return mBottom;
    }
}
