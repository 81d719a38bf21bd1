// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// a table row.
package com.dravomex.dynamicpdf.pageelements;

public class Row2 {
    private final Table2 mTable;
    private final float mMinHeight;
    private final Cell2List mCells;

    Row2(Table2 table, float minHeight) {
        mTable = table;
        mMinHeight = minHeight;
        mCells = new Cell2List(table, this);
    }

    public Cell2List getCells() {
        return mCells;
    }

    /** The minimum height, or more if a cell's wrapped text and padding need it. */
    public float getActualRowHeight() {
        CellPadding padding = mTable.getCellDefault().getPadding();
        float height = mMinHeight;
        for (int k = 0; k < mCells.size(); k++) {
            Cell2 cell = mCells.getCell2(k);
            float textWidth = cell.getWidth() - padding.getLeft() - padding.getRight();
            float textHeight = TextPageElement.wrap(cell.getFont(), cell.getFontSize(), cell.getText(), textWidth).size()
                    * cell.getFontSize() * TextPageElement.LINE_SPACING;
            height = Math.max(height, textHeight + padding.getTop() + padding.getBottom());
        }
        return height;
    }
}
