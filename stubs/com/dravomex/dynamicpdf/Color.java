// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// a color.
package com.dravomex.dynamicpdf;

public abstract class Color {
}
