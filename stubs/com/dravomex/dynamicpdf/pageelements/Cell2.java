// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// a table cell; its font, colour and alignment are the table's CellDefault.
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
        return mTable.getCellDefault().getFont();
    }

    public float getFontSize() {
        return mTable.getCellDefault().getFontSize();
    }

    public Color getTextColor() {
        return mTable.getCellDefault().getTextColor();
    }

    public TextAlign getAlign() {
        return mTable.getCellDefault().getAlign();
    }

    public VAlign getVAlign() {
        return mTable.getCellDefault().getVAlign();
    }
}
