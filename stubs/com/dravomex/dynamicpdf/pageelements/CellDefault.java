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
    private Font mFont = Font.getHelvetica();
    private float mFontSize = 12;
    private Color mTextColor = new RgbColor(0, 0, 0);
    private TextAlign mAlign = TextAlign.LEFT;
    private VAlign mVAlign = VAlign.TOP;

    public CellPadding getPadding() {
        return mPadding;
    }

    public CellBorder getBorder() {
        return mBorder;
    }

    public Font getFont() {
        return mFont;
    }

    public void setFont(Font font) {
        mFont = font;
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

    public void setTextColor(Color color) {
        mTextColor = color;
    }

    public TextAlign getAlign() {
        return mAlign;
    }

    public void setAlign(TextAlign align) {
        mAlign = align;
    }

    public VAlign getVAlign() {
        return mVAlign;
    }

    public void setVAlign(VAlign vAlign) {
        mVAlign = vAlign;
    }
}
