// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// a straight line.
package com.dravomex.dynamicpdf.pageelements;

import com.dravomex.dynamicpdf.Color;
import com.dravomex.dynamicpdf.PageElement;
import com.dravomex.dynamicpdf.io.PageWriter;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

import java.io.IOException;

public class Line extends PageElement {
    private final float mX1;
    private final float mY1;
    private final float mX2;
    private final float mY2;
    private final float mWidth;
    private final Color mColor;

    public Line(float x1, float y1, float x2, float y2, float width, Color color) {
        mX1 = x1;
        mY1 = y1;
        mX2 = x2;
        mY2 = y2;
        mWidth = width;
        mColor = color;
    }

    public float getX1() {
        return mX1;
    }

    public float getY1() {
        return mY1;
    }

    public float getX2() {
        return mX2;
    }

    public float getY2() {
        return mY2;
    }

    public float getWidth() {
        return mWidth;
    }

    public Color getColor() {
        return mColor;
    }

    @Override
    public void draw(PageWriter writer) throws IOException {
        PDPageContentStream stream = writer.getContentStream();
        writer.setColor(mColor);
        stream.setLineWidth(mWidth);
        stream.moveTo(writer.pdfX(mX1), writer.pdfY(mY1));
        stream.lineTo(writer.pdfX(mX2), writer.pdfY(mY2));
        stream.stroke();
    }
}
