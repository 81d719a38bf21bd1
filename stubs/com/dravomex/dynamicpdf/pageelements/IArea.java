// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// an element that covers a rectangle of the page.
package com.dravomex.dynamicpdf.pageelements;

public interface IArea {
    float getX();

    float getY();

    float getWidth();

    float getHeight();

    void setY(float y);

    void setHeight(float height);
}
