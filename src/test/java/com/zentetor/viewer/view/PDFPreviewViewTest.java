/*
 * Checks PDFPreviewView.updateHeight on a one-page document with no data items: growing a text
 * area shifts a label under it by the same amount and leaves a label in another column where it
 * was.
 */
package com.zentetor.viewer.view;

import static org.junit.Assert.assertEquals;

import com.dravomex.dynamicpdf.Document;
import com.dravomex.dynamicpdf.Font;
import com.dravomex.dynamicpdf.Page;
import com.dravomex.dynamicpdf.PageDimensions;
import com.dravomex.dynamicpdf.pageelements.Label;
import com.dravomex.dynamicpdf.pageelements.TextArea;
import com.zentetor.viewer.manager.data.DatasetDataItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class PDFPreviewViewTest {

    /** A text area that grows pushes down what lies below it in its own column only. */
    @Test
    public void grownTextAreaMovesOnlyItsColumn() {
        Document document = new Document();
        Page page = new Page(new PageDimensions(PageDimensions.A4_WIDTH, PageDimensions.A4_HEIGHT, 36));
        document.getPages().add(page);
        // The note spans x 0 to 200 and y 100 to 120; below shares that x range, while beside
        // starts at x 300.
        TextArea note = new TextArea("note", 0, 100, 200, 20, Font.getHelvetica(), 10);
        Label below = new Label("below", 0, 150, 200, 20, Font.getHelvetica(), 10);
        Label beside = new Label("beside", 300, 150, 200, 20, Font.getHelvetica(), 10);
        page.getElements().add(note);
        page.getElements().add(below);
        page.getElements().add(beside);
        PDFPreviewView preview = new PDFPreviewView(RuntimeEnvironment.getApplication(), null);
        preview.init(document, new Vector<DatasetDataItem>());

        preview.updateHeight(note, 50);

        assertEquals(50, note.getHeight(), 0);
        // Growing from 20 to 50 adds 30, so below moves from 150 to 180, while beside, outside x 0
        // to 200, stays at 150.
        assertEquals(180, below.getY(), 0);
        assertEquals(150, beside.getY(), 0);
    }
}
