// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// the rows of a table.
package com.dravomex.dynamicpdf.pageelements;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Row2List {
    private final Table2 mTable;
    private final List<Row2> mRows = new ArrayList<Row2>();

    Row2List(Table2 table) {
        mTable = table;
    }

    public Row2 add(float minHeight) {
        Row2 row = new Row2(mTable, minHeight);
        mRows.add(row);
        return row;
    }

    public Row2 getRow2(int index) {
        return mRows.get(index);
    }

    public int size() {
        return mRows.size();
    }

    public Iterator<Row2> getIterator() {
        return mRows.iterator();
    }
}
