// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// black text in a box: wrapped at spaces to the box width, aligned horizontally (TextAlign) from
// the top of the box, lines 1.2 font sizes apart.
package com.dravomex.dynamicpdf.pageelements;

import com.dravomex.dynamicpdf.Color;
import com.dravomex.dynamicpdf.Font;
import com.dravomex.dynamicpdf.RgbColor;
import com.dravomex.dynamicpdf.TextAlign;
import com.dravomex.dynamicpdf.VAlign;
import com.dravomex.dynamicpdf.io.PageWriter;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class TextPageElement extends AreaElement {
    static final float LINE_SPACING = 1.2f;

    private String mText;
    private Font mFont;
    private float mFontSize;
    private TextAlign mAlign = TextAlign.LEFT;
    private final Color mTextColor = new RgbColor(0, 0, 0);

    protected TextPageElement(String text, float x, float y, float width, float height, Font font, float fontSize) {
        super(x, y, width, height);
        mText = text;
        mFont = font;
        mFontSize = fontSize;
    }

    public String getText() {
        return mText;
    }

    public void setText(String text) {
        mText = text;
    }

    public Font getFont() {
        return mFont;
    }

    public float getFontSize() {
        return mFontSize;
    }

    public TextAlign getAlign() {
        return mAlign;
    }

    public void setAlign(TextAlign align) {
        mAlign = align;
    }

    public VAlign getVAlign() {
        return VAlign.TOP;
    }

    public Color getTextColor() {
        return mTextColor;
    }

    /** Height the wrapped text needs. */
    public float getRequiredHeight() {
        return wrap(mFont, mFontSize, mText, getWidth()).size() * mFontSize * LINE_SPACING;
    }

    /** The text as written on the given page. */
    protected String getDrawnText(PageWriter writer) {
        return mText;
    }

    @Override
    public void draw(PageWriter writer) throws IOException {
        drawText(writer, getDrawnText(writer), mFont, mFontSize, mTextColor, mAlign, getX(), getY(), getWidth());
    }

    static void drawText(PageWriter writer, String text, Font font, float fontSize, Color color, TextAlign align,
            float x, float y, float width) throws IOException {
        List<String> lines = wrap(font, fontSize, text, width);
        float lineHeight = fontSize * LINE_SPACING;
        PDPageContentStream stream = writer.getContentStream();
        writer.setColor(color);
        for (int i = 0; i < lines.size(); i++) {
            String line = font.encodable(lines.get(i));
            float lineWidth = font.getTextWidth(line, fontSize);
            float left = x + (align == TextAlign.CENTER ? (width - lineWidth) / 2
                    : align == TextAlign.RIGHT ? width - lineWidth : 0);
            stream.beginText();
            stream.setFont(font.getPdfFont(), fontSize);
            stream.newLineAtOffset(writer.pdfX(left), writer.pdfY(y + i * lineHeight + fontSize));
            stream.showText(line);
            stream.endText();
        }
    }

    /**
     * Splits the text at line breaks, then each paragraph at the last space that lets a line fit
     * the width (or, with no such space, after as many characters as fit, at least one).
     */
    static List<String> wrap(Font font, float fontSize, String text, float width) {
        List<String> lines = new ArrayList<String>();
        for (String paragraph : (text == null ? "" : text).split("\n", -1)) {
            String rest = paragraph;
            while (true) {
                int fit = 0;
                while (fit < rest.length() && font.getTextWidth(rest.substring(0, fit + 1), fontSize) <= width) {
                    fit++;
                }
                if (fit == rest.length()) {
                    lines.add(rest);
                    break;
                }
                int space = rest.lastIndexOf(' ', fit);
                int cut = space > 0 ? space : Math.max(fit, 1);
                lines.add(rest.substring(0, cut));
                rest = rest.substring(space > 0 ? cut + 1 : cut);
            }
        }
        return lines;
    }
}
