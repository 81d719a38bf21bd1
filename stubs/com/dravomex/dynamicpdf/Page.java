// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// a page: its dimensions and elements.
package com.dravomex.dynamicpdf;

public class Page {
    private final PageDimensions mDimensions;
    private final Group mElements = new Group();

    public Page(PageDimensions dimensions) {
        mDimensions = dimensions;
    }

    public PageDimensions getDimensions() {
        return mDimensions;
    }

    public Group getElements() {
        return mElements;
    }
}
