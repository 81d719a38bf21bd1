/*
 * Robolectric tests of the report flow. The first writes two radiometric images into a temporary
 * folder and asks MainActivity for a report. It turns the preview to page 2, retitles that page
 * through the dialog a tap opens, and saves. It then reads the saved file back with PDFBox. The
 * second checks that an existing PDF goes to an outside viewer by intent, and the third draws a
 * log session's picture element directly through Document.draw.
 */
package com.zentetor.viewer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;

import com.dravomex.dynamicpdf.Document;
import com.dravomex.dynamicpdf.Page;
import com.dravomex.dynamicpdf.PageDimensions;

import com.zentetor.engine.RadiometricJpeg;
import com.zentetor.flirsdk.sample.meterlink.view.WorkingDirectoryButton;
import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.viewer.MainActivity;
import com.zentetor.viewer.interfaces.DataItemSubtype;
import com.zentetor.viewer.interfaces.DataItemType;
import com.zentetor.viewer.manager.data.Dataset;
import com.zentetor.viewer.manager.data.DatasetDataItem;
import com.zentetor.viewer.view.PDFPreviewView;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

/** A report of two selected images, edited and saved from its preview, is a PDF of two pages. */
@RunWith(RobolectricTestRunner.class)
public class PDFManagerTest {

    /**
     * Used as the working directory in the first test, so the saved report is the only .pdf file
     * there.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes a 32 x 24 radiometric JPEG into the temporary folder and wraps its path as an image
     * data item; the note becomes the image's description, which the report must print.
     */
    private DatasetDataItem image(String name, String note) throws Exception {
        float[] kelvin = new float[32 * 24];
        Arrays.fill(kelvin, 300f);
        // One hot pixel at row 5, column 7: index 5 * 32 + 7 = 167, at 350 against 300 everywhere
        // else.
        kelvin[5 * 32 + 7] = 350f;
        RadiometricJpeg image = new RadiometricJpeg(32, 24, kelvin);
        image.params.setProperty("emissivity", "0.95");
        image.params.setProperty("description", note);
        image.params.setProperty("measure.1", "1,1,7,5,0,0,2");
        File file = new File(folder.getRoot(), name);
        // The int array has one entry per pixel, 32 * 24 = 768.
        image.write(file, new int[32 * 24]);
        return new DatasetDataItem(DataItemType.IMAGE, DataItemSubtype.INVALID, file.getPath(), file.getPath(), file.lastModified());
    }

    @Test
    public void reportOfTwoImagesIsSavedAsPdf() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WorkingDirectoryButton.setWorkingDirectory(activity, folder.getRoot().getPath());
        Dataset selection = new Dataset();
        selection.add(image("IR_0001.jpg", "Roof corner"));
        selection.add(image("IR_0002.jpg", "Window frame"));

        activity.onCreateReport(selection);
        // Runs the work that report creation posted to the main looper, so the preview is filled
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        PDFPreviewView preview = (PDFPreviewView) activity.findViewById(IdResources.PDFPreview);
        assertTrue(preview.hasNextPage());
        activity.findViewById(IdResources.ToolButtonNextPage).performClick();
        // After one turn the preview is on the last page, so the title edited next belongs to page
        // 2.
        assertFalse(preview.hasNextPage());
        // a tap on the page title (36 pt margins) edits it
        preview.clicked(100, 96);
        // Robolectric returns the dialog shown most recently, here the one the tap opened.
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(IdResources.input)).setText("North wall");
        edit.findViewById(IdResources.saveButton).performClick();
        activity.findViewById(IdResources.ToolButtonSave).performClick();
        // Idling lets the save finish writing the file before the folder is listed.
        shadowOf(Looper.getMainLooper()).idle();

        File[] reports = folder.getRoot().listFiles((dir, name) -> name.endsWith(".pdf"));
        assertEquals(1, reports.length);
        try (PDDocument pdf = Loader.loadPDF(reports[0])) {
            assertEquals(2, pdf.getNumberOfPages());
            PDFTextStripper stripper = new PDFTextStripper();
            // Pages count from 1 here, so with two pages only the second is read; each assertion
            // passes the text as its message so a failure shows it.
            stripper.setStartPage(2);
            String second = stripper.getText(pdf);
            assertTrue(second, second.contains("North wall"));
            assertTrue(second, second.contains("Window frame"));
            assertTrue(second, second.contains("Emissivity"));
            assertTrue(second, second.contains("0.95"));
            assertTrue(second, second.contains("Spot"));
            assertTrue(second, second.contains("Page 2 of 2"));
            // PDPageTree indexes from 0, so getPage(1) is page 2 as well; it must hold at least
            // one XObject resource.
            assertTrue(pdf.getPage(1).getResources().getXObjectNames().iterator().hasNext());
        }
    }

    @Test
    public void existingPdfOpensInViewer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PDFManager.displayPDF(activity, "/sdcard/FLIR/Report.pdf");
        // Robolectric records the started intent instead of opening a viewer.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        assertEquals("/sdcard/FLIR/Report.pdf", intent.getData().getPath());
    }

    /** A log session's picture is written as last rendered, e.g. after a new time span. */
    @Test
    public void logSessionPictureIsWrittenAsLastRendered() throws Exception {
        DatasetDataItem session = new DatasetDataItem(DataItemType.LOG_SESSION, DataItemSubtype.INVALID, "log", "log", 0);
        Document document = new Document();
        Page page = new Page(new PageDimensions(PageDimensions.A4_WIDTH, PageDimensions.A4_HEIGHT, 36));
        document.getPages().add(page);
        // The element is built from a 40 x 10 PNG, and the session's picture is then replaced by
        // an 80 x 10 one before drawing; a width of 80 below shows the element draws the session's
        // current picture, not the bytes it was built with.
        page.getElements().add(new PDFManager.FLIRImage(session, png(40, 10), 0, 0, 1));
        session.setImageRenderData(png(80, 10), 80, 10);

        File out = File.createTempFile("report", ".pdf");
        document.draw(out.getPath());

        try (PDDocument pdf = Loader.loadPDF(out)) {
            PDResources resources = pdf.getPage(0).getResources();
            // The page holds one element, so the first XObject name gives its picture.
            PDImageXObject image = (PDImageXObject) resources.getXObject(resources.getXObjectNames().iterator().next());
            assertEquals(80, image.getWidth());
        }
    }

    /**
     * Encodes a blank ARGB bitmap of the given size as PNG bytes; only its size matters here.
     */
    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
