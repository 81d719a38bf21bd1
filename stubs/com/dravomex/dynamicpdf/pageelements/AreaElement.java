// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// an element drawn in a box, placed by its top left corner; the text, rectangle and table keep
// their box here.
package com.dravomex.dynamicpdf.pageelements;

import com.dravomex.dynamicpdf.PageElement;

abstract class AreaElement extends PageElement implements IArea {
    private final float mX;
    private float mY;
    private final float mWidth;
    private float mHeight;

    AreaElement(float x, float y, float width, float height) {
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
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
}
