/*
 * Builds a multi-page PDF report in memory from the library items MainActivity has selected, shows
 * it in a PDFPreviewView and writes it to a file on Save. createReport runs only while no document
 * exists: it puts the logo, header, rule, footer and page numbering on the document template, then
 * addPage lays out one A4 page per item, rendering each picture to a bitmap, compressing it onto
 * the page and recording its item in mImages in the same order. The preview receives the document
 * and mImages together, so the two must stay in step; save draws the document to disk, refreshes
 * the main activity and closes the fragment.
 */
package com.zentetor.viewer.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dravomex.dynamicpdf.Document;
import com.dravomex.dynamicpdf.Font;
import com.dravomex.dynamicpdf.Page;
import com.dravomex.dynamicpdf.PageDimensions;
import com.dravomex.dynamicpdf.RgbColor;
import com.dravomex.dynamicpdf.TextAlign;
import com.dravomex.dynamicpdf.io.PageWriter;
import com.dravomex.dynamicpdf.pageelements.Image;
import com.dravomex.dynamicpdf.pageelements.Label;
import com.dravomex.dynamicpdf.pageelements.Line;
import com.dravomex.dynamicpdf.pageelements.PageNumberingLabel;
import com.dravomex.dynamicpdf.pageelements.Row2;
import com.dravomex.dynamicpdf.pageelements.Table2;
import com.dravomex.dynamicpdf.pageelements.TextArea;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.instrument.interfaces.Units;
import com.zentetor.flirsdk.instrument.interfaces.VideoSize;
import com.zentetor.flirsdk.logging.LogRenderer;
import com.zentetor.flirsdk.sample.meterlink.view.WorkingDirectoryButton;
import com.zentetor.flirsdk.tools.FileOperations;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.resources.AppResources;
import com.zentetor.viewer.MainActivity;
import com.zentetor.viewer.SystemImage;
import com.zentetor.viewer.Utils;
import com.zentetor.viewer.interfaces.DataItemSubtype;
import com.zentetor.viewer.interfaces.DataItemType;
import com.zentetor.viewer.interfaces.ImageInformationType;
import com.zentetor.viewer.manager.ImageRenderer;
import com.zentetor.viewer.manager.data.DatasetDataItem;
import com.zentetor.viewer.view.PDFPreviewView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * PDF report of the selected library items (MainActivity.onCreateReport): one A4 page per item,
 * with its pictures (a log session as its plot), the measurements and parameters of an IR image
 * and its note, under a template of logo, header, footer and page numbers from the settings. The
 * preview pages through it and edits its texts; Save writes the PDF into the working folder.
 */
public class PDFManager extends FlirActivity {

    private static final String TAG = PDFManager.class.getSimpleName();

    /** Name of the default logo in the assets, which PDFPreviewView also knows. */
    private static final String REPORT_LOGO = "reportlogo.png";

    /**
     * Page margin in PDF points; WIDTH and HEIGHT are the A4 size less this margin on each side,
     * and the layout coordinates below stay within them.
     */
    private static final float MARGIN = 36;
    private static final float WIDTH = PageDimensions.A4_WIDTH - 2 * MARGIN;
    private static final float HEIGHT = PageDimensions.A4_HEIGHT - 2 * MARGIN;
    private static final float HEADER_HEIGHT = 40;
    private static final float LINE_HEIGHT = 20;
    private static final float GAP = 10;
    /**
     * Two pictures share a row with GAP between them: the second starts at PICTURE_WIDTH + GAP and
     * so ends exactly at WIDTH.
     */
    private static final float PICTURE_WIDTH = (WIDTH - GAP) / 2;
    private static final float FONT_SIZE = 10;
    private static final float TITLE_FONT_SIZE = 14;

    /**
     * Set by createReport; once it is non-null the built report is reused when the view is created
     * again.
     */
    private Document mDocument;
    /** The report logo first, then the item of every picture in page order (PDFPreviewView). */
    private final Vector<DatasetDataItem> mImages = new Vector<DatasetDataItem>();
    private PDFPreviewView mPreview;

    /**
     * A picture of the report; a log session's plot carries its session, whose span a tap in the
     * preview picks (LogSessionSpanDialog) and which is written as last rendered.
     */
    public static class FLIRImage extends Image {

        private final DatasetDataItem mData;

        public FLIRImage(DatasetDataItem data, byte[] image, float x, float y, float scale) throws IOException {
            super(image, x, y, scale);
            mData = data;
        }

        public DatasetDataItem getData() {
            return mData;
        }

        /**
         * Pictures without an item, which is everything but log-session plots, draw the bytes
         * given at construction. A log session is decoded again at write time and re-encoded as
         * PNG at the same position and scale, so the file gets its current render, e.g. after its
         * span was changed in the preview; a null decode falls back to the original bytes.
         */
        @Override
        public void draw(PageWriter writer) throws IOException {
            Bitmap bitmap = (mData != null) ? mData.decodeData() : null;
            if (bitmap == null) {
                super.draw(writer);
                return;
            }
            new Image(compress(bitmap, Bitmap.CompressFormat.PNG), getX(), getY(), getScaleX()).draw(writer);
        }
    }

    /**
     * Opens an existing PDF in a viewer app.
     */
    public static void displayPDF(Context context, String path) {
        Utils.displayFile(context, path, "application/pdf");
    }

    private static byte[] compress(Bitmap bitmap, Bitmap.CompressFormat format) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Quality 90 applies to JPEG; PNG is lossless and ignores it.
        bitmap.compress(format, 90, os);
        return os.toByteArray();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setContentView(inflater, AppResources.LayoutIds.pdf_preview);
        mPreview = (PDFPreviewView) findViewById(AppResources.IdResources.PDFPreview);

        // Guarded so a recreated view neither rebuilds the report nor adds the logo and pictures
        // to mImages a second time; a failed build is only logged, and the preview gets mDocument
        // as it stands.
        if (mDocument == null) {
            try {
                createReport();
            } catch (IOException e) {
                Log.w(TAG, "Cannot create report", e);
            }
        }
        mPreview.init(mDocument, mImages);

        // One listener serves all three toolbar buttons, dispatching by view id.
        View.OnClickListener clicks = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == AppResources.IdResources.ToolButtonPrevPage) {
                    mPreview.prevPage();
                } else if (v.getId() == AppResources.IdResources.ToolButtonNextPage) {
                    mPreview.nextPage();
                } else if (v.getId() == AppResources.IdResources.ToolButtonSave) {
                    save();
                }
            }
        };
        findViewById(AppResources.IdResources.ToolButtonPrevPage).setOnClickListener(clicks);
        findViewById(AppResources.IdResources.ToolButtonNextPage).setOnClickListener(clicks);
        findViewById(AppResources.IdResources.ToolButtonSave).setOnClickListener(clicks);

        return getContentView();
    }

    @Override
    protected boolean onBackPressed() {
        // texts edited in the preview are asked for
        setModified(mPreview.mEdited);
        return super.onBackPressed();
    }

    /**
     * Writes the report into the working folder as Report_<date>.pdf.
     */
    @Override
    protected void save() {
        // The name uses the device's default time zone and locale, to the second.
        String name = "Report_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".pdf";
        File file = new File(WorkingDirectoryButton.getWorkingDirectory(getActivity()), name);
        try {
            // Drawing runs every element's draw, so log-session plots are re-encoded here by
            // FLIRImage. On failure the user is told, and the fragment stays open with its
            // modified flag untouched.
            mDocument.draw(file.getAbsolutePath());
            Utils.notifyUser(getActivity(), getString(AppResources.StringResources.report_saved, file.getAbsolutePath()));
        } catch (IOException e) {
            Log.w(TAG, "Cannot write report", e);
            Utils.notifyUser(getActivity(), getString(AppResources.StringResources.operationFailed));
            return;
        }
        ((MainActivity) getActivity()).forceRefresh();
        setModified(false);
        finish();
    }

    private void createReport() throws IOException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        mDocument = new Document();

        // the logo takes the first slot of mImages even when it is not shown
        String logo = prefs.getString(getString(AppResources.StringResources.key_page_logo_preference), "");
        if (logo.length() == 0) {
            logo = REPORT_LOGO;
        }
        // Added whether or not the logo is shown, so the pictures always start at index 1 of
        // mImages. The entry has no subtype and timestamp 0.
        mImages.add(new DatasetDataItem(DataItemType.IMAGE, DataItemSubtype.INVALID, null, logo, 0));
        if (prefs.getBoolean(getString(AppResources.StringResources.key_page_use_logo_preference), false)) {
            byte[] data = readLogo(logo);
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Scaling by HEADER_HEIGHT over the pixel height makes the logo exactly as tall as the
            // header band: a 200-pixel-high logo gets scale 0.2 and is 40 points high, its width
            // following in proportion, at the left edge.
            mDocument.getTemplate().getElements().add(new Image(data, 0, 0, HEADER_HEIGHT / bitmap.getHeight()));
        }

        // Template elements repeat on every page: the centred header in the top 40 points, a rule
        // GAP/2 below it, the footer in the bottom line's left part and the page numbering in its
        // right 100 points.
        Label header = new Label(prefs.getString(getString(AppResources.StringResources.key_page_header_preference), ""),
                0, 0, WIDTH, HEADER_HEIGHT, Font.getHelveticaBold(), TITLE_FONT_SIZE);
        header.setAlign(TextAlign.CENTER);
        mDocument.getTemplate().getElements().add(header);
        mDocument.getTemplate().getElements().add(new Line(0, HEADER_HEIGHT + GAP / 2, WIDTH, HEADER_HEIGHT + GAP / 2, 1, new RgbColor(0, 0, 0)));
        mDocument.getTemplate().getElements().add(new Label(prefs.getString(getString(AppResources.StringResources.key_page_footer_preference), ""),
                0, HEIGHT - LINE_HEIGHT, WIDTH - 100, LINE_HEIGHT, Font.getHelvetica(), FONT_SIZE));
        PageNumberingLabel numbering = new PageNumberingLabel(getString(AppResources.StringResources.report_page_numbering),
                WIDTH - 100, HEIGHT - LINE_HEIGHT, 100, LINE_HEIGHT, Font.getHelvetica(), FONT_SIZE);
        numbering.setAlign(TextAlign.CENTER);
        mDocument.getTemplate().getElements().add(numbering);

        // Pages follow the selection order, one per selected item.
        for (DatasetDataItem item : ((MainActivity) getActivity()).getSelectedDataset()) {
            addPage(item);
        }
    }

    private byte[] readLogo(String logo) throws IOException {
        InputStream in = REPORT_LOGO.equals(logo) ? getAssets().open(REPORT_LOGO) : new FileInputStream(logo);
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            com.zentetor.flirsdk.tools.Utils.copy(in, os);
            return os.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * One page: title, the pictures two by two (a group's entries, a fusion image's IR and photo),
     * then for the IR picture its measurements, parameters and note.
     */
    private void addPage(DatasetDataItem item) throws IOException {
        Page page = new Page(new PageDimensions(PageDimensions.A4_WIDTH, PageDimensions.A4_HEIGHT, MARGIN));
        mDocument.getPages().add(page);
        item.checkSubType();

        // Content starts below the header band and its rule, at 40 + 10 = 50 points; after the
        // title line y is 50 + 20 + 10 = 80.
        float y = HEADER_HEIGHT + GAP;
        String name = new File(item.getName()).getName() + "  ";
        // At first the date is the item's timestamp in the default time zone; an IR picture below
        // may replace it.
        Label title = new Label(name + DateFormat.getDateTimeInstance().format(new Date(item.getTimestamp())), 0, y, WIDTH, LINE_HEIGHT,
                Font.getHelveticaBold(), TITLE_FONT_SIZE);
        page.getElements().add(title);
        y += LINE_HEIGHT + GAP;

        // A group is laid out as all of its members in order, any other item as itself alone.
        Vector<DatasetDataItem> pictures = new Vector<DatasetDataItem>();
        if (item.isGroup()) {
            pictures.addAll(item.getGroupMembers());
        } else {
            pictures.add(item);
        }

        // These stay null unless an IR or fusion IR picture is met; when there are several, the
        // last one's values appear.
        Vector<String> measurements = null;
        Vector<String> parameters = null;
        String note = null;
        float rowHeight = 0;
        int column = 0;
        for (DatasetDataItem picture : pictures) {
            Bitmap bitmap;
            float width = PICTURE_WIDTH;
            DataItemSubtype subtype = picture.getSubType();
            // A log session is rendered to a plot bitmap and takes the full WIDTH; it is kept as
            // PNG and its item is handed to FLIRImage so it is drawn afresh when written.
            if (picture.isLogSession()) {
                picture.renderLogSessionForPDF(new LogRenderer(getActivity(), picture.getName(), VideoSize.LARGE.getWidth(), true));
                bitmap = picture.decodeData();
                width = WIDTH;
            } else if (DataItemSubtype.IR.equals(subtype) || DataItemSubtype.FUSION_IR.equals(subtype)) {
                // Rendering the IR image also yields its measurement strings; the parameters, the
                // description note and the creation date are read from the shared SystemImage
                // right after rendering.
                ImageRenderer renderer = new ImageRenderer(getActivity(), picture.getName(), true);
                bitmap = renderer.render();
                measurements = renderer.getMeasurements();
                parameters = getParameters();
                note = SystemImage.getInstance(getActivity()).getStringImageInfo(ImageInformationType.DESCRIPTION, Units.TemperatureUnit.UNKNOWN);
                // A missing description becomes an empty note, so the Note heading and box are
                // still laid out for IR pictures.
                if (note == null) {
                    note = "";
                }
                // The title's date is the one the image was taken, as the engine reports it (in
                // GMT, as the image information shows it); the file's date only when it has none.
                long taken = SystemImage.getInstance(getActivity()).getImageCreationDateString();
                if (taken > 0) {
                    DateFormat format = DateFormat.getDateTimeInstance();
                    format.setTimeZone(TimeZone.getTimeZone("GMT"));
                    title.setText(name + format.format(new Date(taken)));
                }
            } else if (DataItemSubtype.FUSION_DC.equals(subtype)) {
                SystemImage systemImage = SystemImage.getInstance(getActivity());
                // The lock holds the shared SystemImage across load and render, so no other code
                // synchronised on it can load a different image in between.
                synchronized (systemImage) {
                    systemImage.loadImage(picture.getName());
                    bitmap = systemImage.renderImage(null, true);
                }
            } else {
                // Other pictures try SystemImage's JPEG first and fall back to decoding the file
                // directly.
                bitmap = SystemImage.getInstance(getActivity()).getJPEG(picture.getName(), 0, 0);
                if (bitmap == null) {
                    bitmap = FileOperations.loadBitmap(getActivity(), picture.getName(), null);
                }
            }
            // A picture that could not be decoded is skipped without taking a column or an mImages
            // slot.
            if (bitmap == null) {
                continue;
            }

            // The compressed bytes are stored back on the item with the bitmap's size, and the
            // same bytes go onto the page.
            byte[] data = compress(bitmap, picture.isLogSession() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG);
            picture.setImageRenderData(data, bitmap.getWidth(), bitmap.getHeight());
            // Scale maps pixels to points: a bitmap twice as wide as its slot gets scale 0.5, and
            // its height on the page is the pixel height times that.
            float scale = width / bitmap.getWidth();
            page.getElements().add(new FLIRImage(picture.isLogSession() ? picture : null, data,
                    column * (PICTURE_WIDTH + GAP), y, scale));
            mImages.add(picture);

            // A half-width picture advances column by 1, a full-width one by 2. Two half-width
            // pictures fill a row at columns 0 and 1; the row then ends and y moves down by the
            // taller of them plus GAP. A full-width picture at column 0 closes its row at once.
            rowHeight = Math.max(rowHeight, bitmap.getHeight() * scale);
            column += (width == WIDTH) ? 2 : 1;
            if (column >= 2) {
                y += rowHeight + GAP;
                rowHeight = 0;
                column = 0;
            }
        }
        // Adds the height of an unfinished row, e.g. a group of three photos leaves the third
        // alone in column 0; after a complete row rowHeight is 0 and y is unchanged.
        y += rowHeight;

        if (measurements != null && measurements.size() > 0) {
            // Measurements form three equal columns, three strings per row; parameters below form
            // label and value columns. Each table returns its bottom, so the next block starts
            // under it.
            y = addTable(page, getString(AppResources.StringResources.report_measurements), measurements, new float[]{WIDTH / 3, WIDTH / 3, WIDTH / 3}, y);
        }
        if (parameters != null && parameters.size() > 0) {
            y = addTable(page, getString(AppResources.StringResources.report_parameters), parameters, new float[]{WIDTH / 2, WIDTH / 2}, y);
        }
        // Only IR pictures set note, so other pages get no Note section.
        if (note != null) {
            page.getElements().add(new Label(getString(AppResources.StringResources.annotation_Note), 0, y + GAP, WIDTH, LINE_HEIGHT, Font.getHelveticaBold(), FONT_SIZE));
            TextArea area = new TextArea(note, 0, y + GAP + LINE_HEIGHT, WIDTH, 0, Font.getHelvetica(), FONT_SIZE);
            // The text area grows to fit the note but is never shorter than three lines, 60
            // points.
            area.setHeight(Math.max(area.getRequiredHeight(), 3 * LINE_HEIGHT));
            page.getElements().add(area);
        }
    }

    /**
     * The radiometric parameters of the loaded image as label, value pairs, then the values of
     * external sensors stored with it.
     */
    private Vector<String> getParameters() {
        // The three arrays are parallel by index: label, information type and unit suffix.
        // Distance is asked for in the default distance unit, every other type in the default
        // temperature unit.
        SystemImage systemImage = SystemImage.getInstance(getActivity());
        Units.TemperatureUnit temperature = (Units.TemperatureUnit) EsQuantity.ES_QUANTITY_TEMPERATURE.getDefaultUnit(getActivity());
        Units.DistanceUnit distance = (Units.DistanceUnit) EsQuantity.ES_QUANTITY_DISTANCE.getDefaultUnit(getActivity());
        int[] labels = {AppResources.StringResources.FileAnnotationEmissivity, AppResources.StringResources.FileAnnotationReflTemp,
                AppResources.StringResources.FileAnnotationDistance, AppResources.StringResources.FileAnnotationRelativeHumidity,
                AppResources.StringResources.FileAnnotationAtmosphericTemperature, AppResources.StringResources.FileAnnotationTransmission};
        ImageInformationType[] types = {ImageInformationType.EMISSIVITY, ImageInformationType.REFL_TEMP, ImageInformationType.DISTANCE,
                ImageInformationType.RELATIVE_HUMIDITY, ImageInformationType.ATMOSPHERIC_TEMPERATURE, ImageInformationType.TRANSMISSION};
        // Emissivity and transmission get no suffix; humidity is shown in percent.
        String[] units = {"", " " + temperature.getUnit(), " " + distance.getUnit(), " %", " " + temperature.getUnit(), ""};

        Vector<String> parameters = new Vector<String>();
        for (int i = 0; i < types.length; i++) {
            double value = systemImage.getNumericImageInfo(types[i], types[i] == ImageInformationType.DISTANCE ? distance : temperature);
            // A NaN value drops both label and value, so the list stays in label, value pairs;
            // e.g. an emissivity of 0.95 adds its label and "0.95".
            if (!Double.isNaN(value)) {
                parameters.add(getString(labels[i]));
                // %.2f uses the default locale, so the decimal separator follows the device.
                parameters.add(String.format("%.2f", value) + units[i]);
            }
        }
        // Appended as they come; addTable places them two per row like the pairs before them.
        parameters.addAll(systemImage.getExternalSensorValues());
        return parameters;
    }

    /**
     * A titled table whose cells are the values row by row; returns the y below it.
     */
    private float addTable(Page page, String title, Vector<String> values, float[] widths, float y) {
        page.getElements().add(new Label(title, 0, y + GAP, WIDTH, LINE_HEIGHT, Font.getHelveticaBold(), FONT_SIZE));
        Table2 table = new Table2(0, y + GAP + LINE_HEIGHT, WIDTH, 0);
        table.getCellDefault().setFontSize(FONT_SIZE);
        for (float width : widths) {
            table.getColumns().add(width);
        }
        // Only complete rows are made: values fill the table row by row, and a remainder smaller
        // than the column count is left out, e.g. seven values in three columns give two rows and
        // the seventh is not shown.
        for (int i = 0; i + widths.length <= values.size(); i += widths.length) {
            Row2 row = table.getRows().add(LINE_HEIGHT);
            for (int k = 0; k < widths.length; k++) {
                row.getCells().add(values.elementAt(i + k));
            }
        }
        // The table is created with height 0 and sized to its content once all rows are in, so the
        // returned bottom is its real extent.
        table.setHeight(table.getRequiredHeight());
        page.getElements().add(table);
        return table.getY() + table.getHeight();
    }
}
