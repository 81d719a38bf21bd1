// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// the frame of a cell.
package com.dravomex.dynamicpdf.pageelements;

import com.dravomex.dynamicpdf.Color;
import com.dravomex.dynamicpdf.RgbColor;

public class CellBorder {
    private final Color mColor = new RgbColor(0, 0, 0);

    /** One point wide, black. */
    public float getWidth() {
        return 1;
    }

    public Color getColor() {
        return mColor;
    }
}
