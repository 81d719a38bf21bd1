// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// the outline of a rectangle, as the report preview reads it (the report makes none).
package com.dravomex.dynamicpdf.pageelements;

import com.dravomex.dynamicpdf.Color;
import com.dravomex.dynamicpdf.PageElement;

public abstract class Rectangle extends PageElement implements IArea {

    public abstract Color getBorderColor();

    public abstract float getBorderWidth();
}
