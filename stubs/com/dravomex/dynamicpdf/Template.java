// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// elements drawn on every page, beneath the page's own.
package com.dravomex.dynamicpdf;

public class Template {
    private final Group mElements = new Group();

    public Group getElements() {
        return mElements;
    }
}
