// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// the cells of a table row, one per column in order.
package com.dravomex.dynamicpdf.pageelements;

import java.util.ArrayList;
import java.util.List;

public class Cell2List {
    private final Table2 mTable;
    private final Row2 mRow;
    private final List<Cell2> mCells = new ArrayList<Cell2>();

    Cell2List(Table2 table, Row2 row) {
        mTable = table;
        mRow = row;
    }

    public Cell2 add(String text) {
        Cell2 cell = new Cell2(mTable, mRow, mCells.size(), text);
        mCells.add(cell);
        return cell;
    }

    public Cell2 getCell2(int index) {
        return mCells.get(index);
    }

    public int size() {
        return mCells.size();
    }
}
