// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// vertical alignment of text in its box.
package com.dravomex.dynamicpdf;

public final class VAlign extends Enums {
    public static final VAlign TOP = new VAlign(0);
    public static final VAlign CENTER = new VAlign(1);

    private VAlign(int value) {
        super(value);
    }

    /** The value: nothing here needs a name for it. */
    @Override
    public String getName() {
        return String.valueOf(getValue());
    }
}
