// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// writes one page through a PDFBox content stream; converts page coordinates (from the top left
// inside the margins, y downwards) to PDF coordinates.
package com.dravomex.dynamicpdf.io;

import com.dravomex.dynamicpdf.Color;
import com.dravomex.dynamicpdf.PageDimensions;
import com.dravomex.dynamicpdf.RgbColor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;

import java.io.IOException;

public class PageWriter extends OperatorWriter {
    private final PDDocument mDocument;
    private final PDPageContentStream mStream;
    private final PageDimensions mDimensions;
    private final int mPageNumber;
    private final int mPageCount;

    public PageWriter(PDDocument document, PDPageContentStream stream, PageDimensions dimensions, int pageNumber,
            int pageCount) {
        mDocument = document;
        mStream = stream;
        mDimensions = dimensions;
        mPageNumber = pageNumber;
        mPageCount = pageCount;
    }

    public PDDocument getDocument() {
        return mDocument;
    }

    public PDPageContentStream getContentStream() {
        return mStream;
    }

    /** 1-based number of the page being written. */
    public int getPageNumber() {
        return mPageNumber;
    }

    public int getPageCount() {
        return mPageCount;
    }

    public float pdfX(float x) {
        return mDimensions.convertX(x);
    }

    public float pdfY(float y) {
        return mDimensions.convertY(y);
    }

    /** Sets stroke and fill color; colors other than RgbColor are black. */
    public void setColor(Color color) throws IOException {
        float r = 0, g = 0, b = 0;
        if (color instanceof RgbColor) {
            r = ((RgbColor) color).getR();
            g = ((RgbColor) color).getG();
            b = ((RgbColor) color).getB();
        }
        mStream.setStrokingColor(r, g, b);
        mStream.setNonStrokingColor(r, g, b);
    }
}
