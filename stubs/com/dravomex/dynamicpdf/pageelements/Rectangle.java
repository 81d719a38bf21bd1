// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// the outline of a rectangle.
package com.dravomex.dynamicpdf.pageelements;

import com.dravomex.dynamicpdf.Color;
import com.dravomex.dynamicpdf.PageElement;
import com.dravomex.dynamicpdf.io.PageWriter;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

import java.io.IOException;

public class Rectangle extends PageElement implements IArea {
    private final float mX;
    private float mY;
    private final float mWidth;
    private float mHeight;
    private final Color mBorderColor;
    private final float mBorderWidth;

    public Rectangle(float x, float y, float width, float height, Color borderColor, float borderWidth) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
        mBorderColor = borderColor;
        mBorderWidth = borderWidth;
    }

    @Override
    public float getX() {
        return mX;
    }

    @Override
    public float getY() {
        return mY;
    }

    @Override
    public void setY(float y) {
        mY = y;
    }

    @Override
    public float getWidth() {
        return mWidth;
    }

    @Override
    public float getHeight() {
        return mHeight;
    }

    @Override
    public void setHeight(float height) {
        mHeight = height;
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
        stream.addRect(writer.pdfX(mX), writer.pdfY(mY + mHeight), mWidth, mHeight);
        stream.stroke();
    }
}
