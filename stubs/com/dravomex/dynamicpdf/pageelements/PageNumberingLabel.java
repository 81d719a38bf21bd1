// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// a label whose %%SP%% becomes the page number and %%ST%% the page count (%%PR%% is dropped).
package com.dravomex.dynamicpdf.pageelements;

import com.dravomex.dynamicpdf.Font;
import com.dravomex.dynamicpdf.io.PageWriter;

public class PageNumberingLabel extends TextPageElement {
    public PageNumberingLabel(String text, float x, float y, float width, float height, Font font, float fontSize) {
        super(text, x, y, width, height, font, fontSize);
    }

    @Override
    protected String getDrawnText(PageWriter writer) {
        return getText().replace("%%PR%%", "")
                .replace("%%SP%%", String.valueOf(writer.getPageNumber()))
                .replace("%%ST%%", String.valueOf(writer.getPageCount()));
    }
}
