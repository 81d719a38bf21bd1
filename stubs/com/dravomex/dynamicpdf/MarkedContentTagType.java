// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// the marked-content tag of tagged PDF.
package com.dravomex.dynamicpdf;

public class MarkedContentTagType extends TagType {
    private final String mName;

    MarkedContentTagType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }
}
