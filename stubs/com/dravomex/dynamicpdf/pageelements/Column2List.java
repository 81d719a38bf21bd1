// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// the columns of a table.
package com.dravomex.dynamicpdf.pageelements;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Column2List {
    private final List<Column2> mColumns = new ArrayList<Column2>();

    public Column2 add(float width) {
        Column2 column = new Column2(width);
        mColumns.add(column);
        return column;
    }

    public Column2 getColumn2(int index) {
        return mColumns.get(index);
    }

    public int size() {
        return mColumns.size();
    }

    public Iterator<Column2> getEnumerator() {
        return mColumns.iterator();
    }
}
