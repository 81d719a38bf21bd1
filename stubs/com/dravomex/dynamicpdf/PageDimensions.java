// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// the size of a page and its margins, in points. Elements are placed relative to the top left
// corner inside the margins.
package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.OperatorWriter;

public class PageDimensions extends AreaDimensions {
    /** A4 portrait in points. */
    public static final float A4_WIDTH = 595f;
    public static final float A4_HEIGHT = 842f;

    public PageDimensions(float width, float height, float margin) {
        super(new Dimensions(0, 0, width, height), new Dimensions(margin, margin, width - margin, height - margin));
    }

    private PageDimensions(Dimensions edge, Dimensions body) {
        super(edge, body);
    }

    @Override
    public void writeBody(OperatorWriter writer) {
        writeBox(writer, body);
    }

    @Override
    public void writeEdge(OperatorWriter writer) {
        writeBox(writer, edge);
    }

    /** Writes the box as a PDF rectangle array [left bottom right top] (PDF y grows upwards). */
    private void writeBox(OperatorWriter writer, Dimensions box) {
        writer.n();
        writer.write(box.getLeft());
        writer.write(edge.getBottom() - box.getBottom());
        writer.write(box.getRight());
        writer.write(edge.getBottom() - box.getTop());
        writer.m();
    }

    @Override
    public float getContentHeight() {
        return body.getHeight();
    }

    @Override
    public float getContentWidth() {
        return body.getWidth();
    }

    /** Page x (from the left margin) to PDF x. */
    @Override
    public float convertX(float x) {
        return getPdfX(x);
    }

    /** Page y (from the top margin, downwards) to PDF y (from the bottom, upwards). */
    @Override
    public float convertY(float y) {
        return edge.getBottom() - body.getTop() - y;
    }

    @Override
    public AreaDimensions copy() {
        return new PageDimensions(new Dimensions(edge.getLeft(), edge.getTop(), edge.getRight(), edge.getBottom()),
                new Dimensions(body.getLeft(), body.getTop(), body.getRight(), body.getBottom()));
    }
}
