// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// a short text in a box.
package com.dravomex.dynamicpdf.pageelements;

import com.dravomex.dynamicpdf.Font;

public class Label extends TextPageElement {
    public Label(String text, float x, float y, float width, float height, Font font, float fontSize) {
        super(text, x, y, width, height, font, fontSize);
    }
}
