// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// the pages of a document.
package com.dravomex.dynamicpdf;

import java.util.ArrayList;
import java.util.List;

public class Pages {
    private final List<Page> mPages = new ArrayList<Page>();

    public void add(Page page) {
        mPages.add(page);
    }

    public int size() {
        return mPages.size();
    }

    public Page getPage(int index) {
        return mPages.get(index);
    }
}
