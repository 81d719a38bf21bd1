// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// a table column.
package com.dravomex.dynamicpdf.pageelements;

public class Column2 {
    private final float mWidth;

    Column2(float width) {
        mWidth = width;
    }

    public float getWidth() {
        return mWidth;
    }
}
