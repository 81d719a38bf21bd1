// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// a standard structure tag of tagged PDF.
package com.dravomex.dynamicpdf;

public class StandardTagType extends TagType {
    private final String mName;

    StandardTagType(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    @Override
    boolean isStructure() {
        return true;
    }
}
