// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// collects PDF operands and operators as text bytes.
package com.dravomex.dynamicpdf.io;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class OperatorWriter {
    private final ByteArrayOutputStream mBytes = new ByteArrayOutputStream();

    public void write(byte[] bytes) {
        mBytes.write(bytes, 0, bytes.length);
    }

    public void write(float number) {
        write((String.format(Locale.ROOT, "%.3f ", number)).getBytes(StandardCharsets.US_ASCII));
    }

    /** Writes a PDF name: a slash and the name's bytes. */
    public void writeName(byte[] name) {
        mBytes.write('/');
        write(name);
        mBytes.write(' ');
    }

    /** Opens a PDF array. */
    public void n() {
        mBytes.write('[');
    }

    /** Closes a PDF array. */
    public void m() {
        mBytes.write(']');
        mBytes.write(' ');
    }
}
