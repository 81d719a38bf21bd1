// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// an RGB color, each component from 0 to 1.
package com.dravomex.dynamicpdf;

public class RgbColor extends Color {
    private final float mR;
    private final float mG;
    private final float mB;

    public RgbColor(float r, float g, float b) {
        mR = r;
        mG = g;
        mB = b;
    }

    public float getR() {
        return mR;
    }

    public float getG() {
        return mG;
    }

    public float getB() {
        return mB;
    }
}
