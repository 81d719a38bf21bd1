// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// a table of columns (fixed widths) and rows (as high as their tallest cell needs, at least their
// minimum height), each cell framed by the default border.
package com.dravomex.dynamicpdf.pageelements;

import com.dravomex.dynamicpdf.io.PageWriter;

import java.io.IOException;
import java.util.Iterator;

public class Table2 extends AreaElement {
    private final Column2List mColumns = new Column2List();
    private final Row2List mRows = new Row2List(this);
    private final CellDefault mCellDefault = new CellDefault();

    public Table2(float x, float y, float width, float height) {
        super(x, y, width, height);
    }

    public Column2List getColumns() {
        return mColumns;
    }

    public Row2List getRows() {
        return mRows;
    }

    public CellDefault getCellDefault() {
        return mCellDefault;
    }

    /** Sum of the row heights. */
    public float getRequiredHeight() {
        float height = 0;
        for (Iterator<Row2> rows = mRows.getIterator(); rows.hasNext(); ) {
            height += rows.next().getActualRowHeight();
        }
        return height;
    }

    @Override
    public void draw(PageWriter writer) throws IOException {
        CellPadding padding = mCellDefault.getPadding();
        CellBorder border = mCellDefault.getBorder();
        float y = getY();
        for (Iterator<Row2> rows = mRows.getIterator(); rows.hasNext(); ) {
            Row2 row = rows.next();
            float height = row.getActualRowHeight();
            float x = getX();
            for (int k = 0; k < row.getCells().size(); k++) {
                Cell2 cell = row.getCells().getCell2(k);
                float width = cell.getWidth();
                TextPageElement.drawText(writer, cell.getText(), cell.getFont(), cell.getFontSize(), cell.getTextColor(),
                        cell.getAlign(), x + padding.getLeft(), y + padding.getTop(), width - padding.getLeft() - padding.getRight());
                if (border.getWidth() > 0) {
                    writer.setColor(border.getColor());
                    writer.getContentStream().setLineWidth(border.getWidth());
                    writer.getContentStream().addRect(writer.pdfX(x), writer.pdfY(y + height), width, height);
                    writer.getContentStream().stroke();
                }
                x += width;
            }
            y += height;
        }
    }
}
