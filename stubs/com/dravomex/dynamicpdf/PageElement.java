// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// something drawn on a page.
package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.PageWriter;

import java.io.IOException;

public abstract class PageElement {
    /** A free text id of the element: none is given here. */
    public String getStrID() {
        return null;
    }

    public abstract void draw(PageWriter writer) throws IOException;
}
