// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// a rectangle in page units (points), y growing downwards.
package com.dravomex.dynamicpdf;

public class Dimensions {
    private float mLeft;
    private float mTop;
    private float mRight;
    private float mBottom;

    public Dimensions(float left, float top, float right, float bottom) {
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;
    }

    public float getLeft() {
        return mLeft;
    }

    public void setLeft(float left) {
        mLeft = left;
    }

    public float getTop() {
        return mTop;
    }

    public void setTop(float top) {
        mTop = top;
    }

    public float getRight() {
        return mRight;
    }

    public void setRight(float right) {
        mRight = right;
    }

    public float getBottom() {
        return mBottom;
    }

    public void setBottom(float bottom) {
        mBottom = bottom;
    }

    public float getWidth() {
        return mRight - mLeft;
    }

    public void setWidth(float width) {
        mRight = mLeft + width;
    }

    public float getHeight() {
        return mBottom - mTop;
    }

    public void setHeight(float height) {
        mBottom = mTop + height;
    }
}
