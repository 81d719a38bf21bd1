// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// base of the library's enumerations (an int value with a name).
package com.dravomex.dynamicpdf;

public abstract class Enums {
    private final int mValue;

    protected Enums(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public abstract String getName();

    @Override
    public int hashCode() {
        return mValue;
    }
}
