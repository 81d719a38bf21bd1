// Stand-in for the PDF library com.dravomex.dynamicpdf (commercial, not served by Maven Central):
// a document of pages and a template; draw() writes it as a PDF through PDFBox.
package com.dravomex.dynamicpdf;

import com.dravomex.dynamicpdf.io.PageWriter;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.IOException;
import java.util.Iterator;

public class Document {
    private final Pages mPages = new Pages();
    private final Template mTemplate = new Template();

    public Pages getPages() {
        return mPages;
    }

    public Template getTemplate() {
        return mTemplate;
    }

    public void draw(String filePath) throws IOException {
        PDDocument pdf = new PDDocument();
        try {
            int count = mPages.size();
            for (int i = 0; i < count; i++) {
                Page page = mPages.getPage(i);
                PageDimensions dimensions = page.getDimensions();
                PDPage pdfPage = new PDPage(new PDRectangle(dimensions.getWidth(), dimensions.getHeight()));
                pdf.addPage(pdfPage);
                PDPageContentStream stream = new PDPageContentStream(pdf, pdfPage);
                try {
                    PageWriter writer = new PageWriter(pdf, stream, dimensions, i + 1, count);
                    drawAll(mTemplate.getElements().getEnumerator(), writer);
                    drawAll(page.getElements().getEnumerator(), writer);
                } finally {
                    stream.close();
                }
            }
            pdf.save(filePath);
        } finally {
            pdf.close();
        }
    }

    private static void drawAll(Iterator<PageElement> elements, PageWriter writer) throws IOException {
        while (elements.hasNext()) {
            elements.next().draw(writer);
        }
    }
}
