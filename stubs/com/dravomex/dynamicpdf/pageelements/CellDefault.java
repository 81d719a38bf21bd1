// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// what the cells of a table use unless they set their own.
package com.dravomex.dynamicpdf.pageelements;

import com.dravomex.dynamicpdf.Color;
import com.dravomex.dynamicpdf.Font;
import com.dravomex.dynamicpdf.RgbColor;
import com.dravomex.dynamicpdf.TextAlign;
import com.dravomex.dynamicpdf.VAlign;

public class CellDefault {
    private final CellPadding mPadding = new CellPadding();
    private final CellBorder mBorder = new CellBorder();
    private final Color mTextColor = new RgbColor(0, 0, 0);
    private float mFontSize = 12;

    public CellPadding getPadding() {
        return mPadding;
    }

    public CellBorder getBorder() {
        return mBorder;
    }

    public Font getFont() {
        return Font.getHelvetica();
    }

    public float getFontSize() {
        return mFontSize;
    }

    public void setFontSize(float fontSize) {
        mFontSize = fontSize;
    }

    public Color getTextColor() {
        return mTextColor;
    }

    public TextAlign getAlign() {
        return TextAlign.LEFT;
    }

    public VAlign getVAlign() {
        return VAlign.TOP;
    }
}
