// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// something drawn on a page.
package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.PageWriter;

import java.io.IOException;

public abstract class PageElement {
    private String mStrID;

    /** A free text id of the element. */
    public String getStrID() {
        return mStrID;
    }

    public void setStrID(String id) {
        mStrID = id;
    }

    public abstract void draw(PageWriter writer) throws IOException;
}
