// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// a table cell; what it does not set comes from the table's CellDefault.
package com.dravomex.dynamicpdf.pageelements;

import com.dravomex.dynamicpdf.Color;
import com.dravomex.dynamicpdf.Font;
import com.dravomex.dynamicpdf.TextAlign;
import com.dravomex.dynamicpdf.VAlign;

public class Cell2 {
    private final Table2 mTable;
    private final Row2 mRow;
    private final int mColumn;
    private String mText;
    private Font mFont;
    private Float mFontSize;
    private Color mTextColor;
    private TextAlign mAlign;
    private VAlign mVAlign;

    Cell2(Table2 table, Row2 row, int column, String text) {
        mTable = table;
        mRow = row;
        mColumn = column;
        mText = text;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    /** Width of the cell's column. */
    public float getWidth() {
        return mTable.getColumns().getColumn2(mColumn).getWidth();
    }

    /** Height of the cell's row. */
    public float getHeight() {
        return mRow.getActualRowHeight();
    }

    public Font getFont() {
        return mFont != null ? mFont : mTable.getCellDefault().getFont();
    }

    public void setFont(Font font) {
        mFont = font;
    }

    public float getFontSize() {
        return mFontSize != null ? mFontSize : mTable.getCellDefault().getFontSize();
    }

    public void setFontSize(float fontSize) {
        mFontSize = fontSize;
    }

    public Color getTextColor() {
        return mTextColor != null ? mTextColor : mTable.getCellDefault().getTextColor();
    }

    public void setTextColor(Color color) {
        mTextColor = color;
    }

    public TextAlign getAlign() {
        return mAlign != null ? mAlign : mTable.getCellDefault().getAlign();
    }

    public void setAlign(TextAlign align) {
        mAlign = align;
    }

    public VAlign getVAlign() {
        return mVAlign != null ? mVAlign : mTable.getCellDefault().getVAlign();
    }

    public void setVAlign(VAlign vAlign) {
        mVAlign = vAlign;
    }
}
