// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// an edge of an area.
package com.dravomex.dynamicpdf;

public final class Edge extends Enums {
    public static final Edge LEFT = new Edge(0);
    public static final Edge TOP = new Edge(1);
    public static final Edge RIGHT = new Edge(2);
    public static final Edge BOTTOM = new Edge(3);

    private Edge(int value) {
        super(value);
    }

    /** The value: nothing here needs a name for it. */
    @Override
    public String getName() {
        return String.valueOf(getValue());
    }
}
