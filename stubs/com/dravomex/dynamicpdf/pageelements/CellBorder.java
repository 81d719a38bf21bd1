// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// the frame of a cell.
package com.dravomex.dynamicpdf.pageelements;

import com.dravomex.dynamicpdf.Color;
import com.dravomex.dynamicpdf.RgbColor;

public class CellBorder {
    private float mWidth = 1;
    private Color mColor = new RgbColor(0, 0, 0);

    public float getWidth() {
        return mWidth;
    }

    public void setWidth(float width) {
        mWidth = width;
    }

    public Color getColor() {
        return mColor;
    }

    public void setColor(Color color) {
        mColor = color;
    }
}
