// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// the elements of a page or template, drawn in the order added.
package com.dravomex.dynamicpdf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Group {
    private final List<PageElement> mElements = new ArrayList<PageElement>();

    public void add(PageElement element) {
        mElements.add(element);
    }

    public int size() {
        return mElements.size();
    }

    public Iterator<PageElement> getEnumerator() {
        return mElements.iterator();
    }
}
