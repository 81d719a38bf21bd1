// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// one of the standard PDF fonts (no embedding), handed on to PDFBox.
package com.dravomex.dynamicpdf;

import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.IOException;

public class Font {
    private static final Font HELVETICA = new Font(Standard14Fonts.FontName.HELVETICA);
    private static final Font HELVETICA_BOLD = new Font(Standard14Fonts.FontName.HELVETICA_BOLD);

    private final PDType1Font mPdfFont;

    private Font(Standard14Fonts.FontName name) {
        mPdfFont = new PDType1Font(name);
    }

    public static Font getHelvetica() {
        return HELVETICA;
    }

    public static Font getHelveticaBold() {
        return HELVETICA_BOLD;
    }

    public PDType1Font getPdfFont() {
        return mPdfFont;
    }

    /** The text with every character the font cannot encode replaced by '?'. */
    public String encodable(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            String c = text.substring(i, i + 1);
            try {
                mPdfFont.encode(c);
                result.append(c);
            } catch (IllegalArgumentException | IOException e) {
                result.append('?');
            }
        }
        return result.toString();
    }

    /** Width of the text in points at the given size. */
    public float getTextWidth(String text, float fontSize) {
        try {
            return mPdfFont.getStringWidth(encodable(text)) / 1000f * fontSize;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
