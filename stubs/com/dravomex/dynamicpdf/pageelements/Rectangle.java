// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// the outline of a rectangle.
package com.dravomex.dynamicpdf.pageelements;

import com.dravomex.dynamicpdf.Color;
import com.dravomex.dynamicpdf.io.PageWriter;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

import java.io.IOException;

public class Rectangle extends AreaElement {
    private final Color mBorderColor;
    private final float mBorderWidth;

    public Rectangle(float x, float y, float width, float height, Color borderColor, float borderWidth) {
        super(x, y, width, height);
        mBorderColor = borderColor;
        mBorderWidth = borderWidth;
    }

    public Color getBorderColor() {
        return mBorderColor;
    }

    public float getBorderWidth() {
        return mBorderWidth;
    }

    @Override
    public void draw(PageWriter writer) throws IOException {
        PDPageContentStream stream = writer.getContentStream();
        writer.setColor(mBorderColor);
        stream.setLineWidth(mBorderWidth);
        stream.addRect(writer.pdfX(getX()), writer.pdfY(getY() + getHeight()), getWidth(), getHeight());
        stream.stroke();
    }
}
