/*
 * Renders one page of a PDF-library Document onto an Android canvas and lets the user edit its
 * text by tapping. init stores the document and a copy of the image items, and nextPage and
 * prevPage move a zero-based page index through setPage. draw paints the template elements and
 * then the page's own elements, taking bitmaps from the image list in the order Image elements
 * occur. A single tap goes through singleTaped to clicked, which hit-tests the same elements in
 * margin-adjusted coordinates and opens either a LogSessionSpanDialog or an edit dialog for a
 * label, text area or table cell. edit writes the new text back, calls updateHeight to move lower
 * elements when an area's required height changes, sets mEdited and redraws.
 */
package com.zentetor.viewer.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dravomex.dynamicpdf.Align;
import com.dravomex.dynamicpdf.Color;
import com.dravomex.dynamicpdf.Document;
import com.dravomex.dynamicpdf.Font;
import com.dravomex.dynamicpdf.Page;
import com.dravomex.dynamicpdf.PageDimensions;
import com.dravomex.dynamicpdf.PageElement;
import com.dravomex.dynamicpdf.RgbColor;
import com.dravomex.dynamicpdf.TextAlign;
import com.dravomex.dynamicpdf.VAlign;
import com.dravomex.dynamicpdf.pageelements.Cell2;
import com.dravomex.dynamicpdf.pageelements.Column2;
import com.dravomex.dynamicpdf.pageelements.IArea;
import com.dravomex.dynamicpdf.pageelements.Image;
import com.dravomex.dynamicpdf.pageelements.Label;
import com.dravomex.dynamicpdf.pageelements.Line;
import com.dravomex.dynamicpdf.pageelements.PageNumberingLabel;
import com.dravomex.dynamicpdf.pageelements.Rectangle;
import com.dravomex.dynamicpdf.pageelements.Row2;
import com.dravomex.dynamicpdf.pageelements.Table2;
import com.dravomex.dynamicpdf.pageelements.TextArea;
import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.tools.FileOperations;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.SystemImage;
import com.zentetor.viewer.fragment.LogSessionSpanDialog;
import com.zentetor.viewer.fragment.PDFManager;
import com.zentetor.viewer.interfaces.DataItemSubtype;
import com.zentetor.viewer.interfaces.DataItemType;
import com.zentetor.viewer.manager.data.DatasetDataItem;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class is used to draw PDF content on a canvas.
 * Object document is created by jar library and this is painted
 * with canvas.
 */
public class PDFPreviewView extends EditImageView
{
    private static final String TAG = PDFPreviewView.class.getName();

    /**
     * Sentinel equal to what String.lastIndexOf returns when no space is found, so a split index
     * can be compared with it directly; the wrap loops also force it onto the final row so the
     * whole remainder is drawn.
     */
    private static final int NO_SPACE = -1;

    /**
     * Multiplier that getRGB applies to each RgbColor component to get an 8-bit channel; a
     * component of 0.5 becomes (int) 127.5 = 127.
     */
    private static final float COLOR_COUNT = 255;

    /**
     * Set to true by the edit dialog's OK handler after each accepted change; nothing in this
     * class clears it, so callers can read it to learn whether the document was modified.
     */
    public boolean mEdited = false;

    /**
     * Object document is created by jar library
     */
    private Document mObjDocument;
    /**
     * Copy made in init; draw indexes it sequentially across template and page Image elements, so
     * its order must match the order in which those elements appear.
     */
    private Vector<DatasetDataItem> mImages;
    /**
     * Zero-based index of the page that draw paints and clicked hit-tests; only setPage changes
     * it, and init keeps its current value.
     */
    private int mPageNumber = 0;
    private Paint mOutline;

    public PDFPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Outline paint for text areas: a 2-pixel light-gray stroke with 4-on, 4-off dashes.
        mOutline = new Paint();
        mOutline.setStyle(Paint.Style.STROKE);
        mOutline.setColor(0xffeeeeee);
        mOutline.setStrokeWidth(2);
        mOutline.setPathEffect(new DashPathEffect(new float[]{4, 4}, 0));
    }

    /**
     * Draws each newline-separated line without wrapping; the baseline advances by the text size
     * before each line, so the first baseline sits one text size below aty.
     */
    private void drawString(Canvas canvas, String s, float atx, float aty, Paint paint) {
        for (String line : s.split("\n")) {
            aty += paint.getTextSize();
            canvas.drawText(line, atx, aty, paint);
        }
    }

    /**
     * Draws text wrapped to fWidth, preferring breaks at spaces. For each newline-separated line,
     * breakText gives how many characters fit; if all fit, the rest is drawn as the last row,
     * otherwise the row ends at the last space before that point, kept on the row and dropped from
     * the remainder. With room for 10 characters, "hello world foo" gives "hello " then "world
     * foo". With no space, the row is cut after the fitting count plus one character. An empty
     * line still takes one row.
     */
    private void drawStringWrap(Canvas canvas, String s, float atx, float aty, float fWidth, Paint paint) {
        int lastLine = 0;
        for (String lines : s.split("\n")) {
            String line = lines;
            lastLine = 0;

            do {
                int wrapWidth = paint.breakText(line, true, fWidth, null);
                // A space is only searched for when the line does not fit; lastIndexOf starts at
                // the last fitting character, so a found space lies inside the measured width.
                int splitWidth = (wrapWidth == line.length()) ? NO_SPACE : line.lastIndexOf(' ', wrapWidth - 1);
                if (wrapWidth == line.length()) {
                    lastLine = 1;
                }
                // On the last row wrapWidth becomes NO_SPACE so the whole remaining line is drawn;
                // when no space was found it keeps the breakText count.
                if (lastLine == 1 || splitWidth != NO_SPACE) {
                    wrapWidth = splitWidth;
                }
                String part = line;
                if (wrapWidth != NO_SPACE) {
                    part = line.substring(0, wrapWidth + 1);
                    line = line.substring(wrapWidth + 1);
                }
                aty += paint.getTextSize();
                canvas.drawText(part, atx, aty, paint);
            }
            while (lastLine != 1);
        }
    }

    /**
     * Counts the rows drawStringWrap would produce for the same text, width and paint by running
     * the identical break loop without drawing; draw uses it to centre wrapped Label text, so both
     * loops must stay in step.
     */
    private int stringWrapCount(String s, float fWidth, Paint paint) {
        int lastLine = 0, count = 0;
        for (String lines : s.split("\n")) {
            String line = lines;
            lastLine = 0;

            do {
                int wrapWidth = paint.breakText(line, true, fWidth, null);
                int splitWidth = (wrapWidth == line.length()) ? NO_SPACE : line.lastIndexOf(' ', wrapWidth - 1);
                if (wrapWidth == line.length()) {
                    lastLine = 1;
                }
                if (lastLine == 1 || splitWidth != NO_SPACE) {
                    wrapWidth = splitWidth;
                }
                if (wrapWidth != NO_SPACE) {
                    line = line.substring(wrapWidth + 1);
                }
                count++;
            }
            while (lastLine != 1);
        }
        return count;
    }

    /**
     * Converts a PDF colour into an opaque ARGB int. Only RgbColor is converted, each component
     * scaled by COLOR_COUNT and truncated, so (1.0, 0.5, 0) gives 0xffff7f00; any other colour
     * type becomes opaque black.
     */
    private int getRGB(Color color) {
        if (color instanceof RgbColor) {
            RgbColor rgb = (RgbColor) color;
            int r = (int) (rgb.getR() * COLOR_COUNT);
            int g = (int) (rgb.getG() * COLOR_COUNT);
            int b = (int) (rgb.getB() * COLOR_COUNT);
            return 0xff000000 | (r << 16) | (g << 8) | b;
        } else
        {
            return 0xff000000;
        }

    }

    /**
     * this method sets page and invalidate view to repaint for next page.
     */
    private void setPage(int pageNumberInStack) {
        // Out-of-range indices and a missing document are ignored, so nextPage on the last page or
        // prevPage on the first leaves the view unchanged; invalidate schedules draw for the new
        // page.
        if (mObjDocument != null && pageNumberInStack >= 0 && pageNumberInStack < mObjDocument.getPages().size()) {
            mPageNumber = pageNumberInStack;
            invalidate();
        }
    }

    /**
     * this method uses to check whether next page of pdf exists or not
     */
    public boolean hasNextPage() {
        // Requires init to have supplied a non-null document; with 3 pages, index 1 has a next
        // page and index 2 does not.
        return (mObjDocument.getPages().size() > mPageNumber + 1);
    }

    /**
     * this method uses to check whether previous page of pdf exists or not
     */
    public boolean hasPrevPage() {
        return (mPageNumber > 0);
    }

    /**
     * this method uses to set document and temporary vector of datasetitem of images to this view
     * and sets the view bounds to the size of the current page
     */
    public void init(Document objDocument, Vector<DatasetDataItem> objImages) {
        // The document is stored even when null, after which draw and clicked return early;
        // Vector's copy constructor needs a non-null image collection.
        mObjDocument = objDocument;
        mImages = new Vector<DatasetDataItem>(objImages);
        if (mObjDocument == null) {
            return;
        }
        if (mObjDocument.getPages().size() == 0) {
            return;
        }

        // Bounds follow the page at the current index, which init does not reset to zero.
        PageDimensions dimen = mObjDocument.getPages().getPage(mPageNumber).getDimensions();

        this.setBounds(0, 0, (int) dimen.getWidth(), (int) dimen.getHeight());
    }

    public void nextPage() {
        setPage(mPageNumber + 1);
    }

    public void prevPage() {
        setPage(mPageNumber - 1);
    }

    /**
     * this method uses to count number of image before given page
     */
    public int countImageBeforePage(int currentPage) {
        // Only page elements are counted, not template elements. If pages 0 and 1 hold 2 and 3
        // Image elements, calling with 2 returns 5 and draw starts page 2's images at index 6.
        int count = 0;
        for (int pno = 0; pno < currentPage; pno++) {
            Page page = mObjDocument.getPages().getPage(pno);
            Iterator<PageElement> itr = page.getElements().getEnumerator();
            for (; itr.hasNext(); ) {
                Object t = itr.next();
                if (t instanceof Image) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * This method draws every element of the current page on the canvas just like the .pdf file view,
     * but logo and images are drawn as bitmaps
     */
    @Override
    public void draw(Canvas canvas) {
        Log.entry(TAG, "draw()");

        super.draw(canvas);

        if (mObjDocument == null) {
            return;
        }

        int pagecount = mObjDocument.getPages().size();
        if (pagecount == 0) {
            return;
        }


        Page page = mObjDocument.getPages().getPage(mPageNumber);
        PageDimensions dimen = page.getDimensions();

        float h;
        float w;

        float pwidth = dimen.getWidth();
        float pheight = dimen.getHeight();

        w = getWidth();
        h = getHeight();

        Log.d(TAG, "FLIR: Draw PDF: " + pwidth + ", " + pheight + ", scale: " + 1.0f + ", w: " + w + ", h: " + h);

        // Scale 1 maps PDF points one to one onto canvas pixels, matching init sizing the view to
        // the page dimensions.
        Matrix matrix = new Matrix();
        matrix.setScale(1, 1);

        Paint white;
        Paint border;
        Paint rect;

        Log.d(TAG, "FLIR: PDF Canvas translate: " + ((w - pwidth) / 2) + ", " + ((h - pheight) / 2));


        canvas.save();
        canvas.concat(matrix);
        border = new Paint();
        border.setStyle(Paint.Style.STROKE);

        rect = new Paint();
        rect.setColor(0xffffffff);
        rect.setStyle(Paint.Style.FILL);
        // The white background is painted before the margin offset, so it covers the full page
        // including margins.
        canvas.drawRect(0, 0, pwidth, pheight, rect);
        // After this translation is concatenated below, every element coordinate is relative to
        // the top-left corner inside the margins; clicked subtracts the same margins to hit-test
        // in this space.
        matrix.postTranslate(dimen.getLeftMargin() * 1, dimen.getTopMargin() * 1);


        canvas.restore();
        canvas.concat(matrix);
        // One paint is reused for images, text and lines; each branch sets the colour, size,
        // typeface or stroke it relies on before drawing.
        white = new Paint();
        white.setColor(0xffffffff);
        white.setStyle(Paint.Style.FILL);

        int image_counter = 0;

        // Pass 0 draws the template, shared by every page, and pass 1 the current page's elements,
        // so page content lands on top of template content.
        for (int i = 0; i < 2; i++) {
            Iterator<PageElement> itr = null;

            if (i == 0) {
                itr = mObjDocument.getTemplate().getElements().getEnumerator();
            }

            if (i == 1) {
                // Template images take mImages from index 0; page images start after all images on
                // earlier pages plus one, which lines up when the template holds a single image at
                // index 0.
                image_counter = countImageBeforePage(mPageNumber) + 1;
                itr = page.getElements().getEnumerator();
            }

            for (; itr.hasNext(); ) {
                Object t = itr.next();
                Log.v(TAG, "Analyzing : " + t);
                if (t instanceof Image) {
                    // With no image items at all, Image elements are skipped rather than indexing
                    // an empty list.
                    if (mImages.size() == 0) {
                        continue;
                    }

                    Image image = (Image) t;

                    // The counter advances for every Image element, even when no bitmap is found
                    // later, keeping following elements aligned with their items.
                    DatasetDataItem im = mImages.elementAt(image_counter);
                    image_counter++;

                    Matrix imageMatrix = new Matrix();

                    // Scale is applied first and position after, so x and y stay in page units and
                    // are not scaled.
                    imageMatrix.setScale(image.getScaleX(), image.getScaleY());
                    imageMatrix.postTranslate(image.getX(), image.getY());


                    boolean centerAlign = (image.getAlign() == Align.CENTER);

                    // Items with inline data decode directly; a null result falls through to the
                    // lookups below, which find the image by the item's name.
                    Bitmap raw_image = im.decodeData();

                    if (raw_image == null) {
                        // Check if this is the default report logo.
                        if (im.getName().equals("reportlogo.png")) {
                            // The default logo comes from the app's assets; a failure is logged
                            // and the image is left undrawn.
                            try (InputStream inputStream = getContext().getAssets().open("reportlogo.png")) {
                                raw_image = BitmapFactory.decodeStream(inputStream);
                            } catch (Exception e) {
                                Log.w(TAG, "Cannot load report logo.", e);
                            }
                        } else {
                            try {
                                if (im.compareSubtypeTo(DataItemSubtype.FUSION_DC)) {
                                    SystemImage systemImage = SystemImage.getInstance(getContext());
                                    // SystemImage is a shared instance; locking it keeps loadImage
                                    // and renderImage together so no other thread loads a
                                    // different image between them.
                                    synchronized (systemImage) {
                                        systemImage.loadImage(im.getName());
                                        raw_image = systemImage.renderImage(null, true);
                                    }

                                } else if (im.compareTypeTo(DataItemType.AUDIO)) {
                                    // Audio items are shown as the movie-play icon bitmap from
                                    // resources.
                                    BitmapDrawable drawable = (BitmapDrawable) getContext().getResources().getDrawable(AppResources.DrawableIds.movie_play);
                                    raw_image = drawable.getBitmap();

                                } else {
                                    // Tries the JPEG through SystemImage first, then a plain file
                                    // load by name.
                                    raw_image = SystemImage.getInstance(getContext()).getJPEG(im.getName(), 0, 0);

                                    if (raw_image == null) {
                                        raw_image = FileOperations.loadBitmap(getContext(), im.getName(), null);
                                    }
                                }

                                // Rotation is compensated only on this fallback path: 90 degrees
                                // shifts the image left by its width, 270 shifts it up by its
                                // width, and other angles get no offset.
                                int rotateBy = (int) image.getAngle();
                                if (rotateBy != 0) {
                                    Log.i(TAG, "FLIR: Pdf draw image, rotate: " + rotateBy);

                                    if (rotateBy == 90) {
                                        imageMatrix.postTranslate(-image.getWidth(), 0);
                                    }

                                    if (rotateBy == 270) {
                                        imageMatrix.postTranslate(0, -image.getWidth());
                                    }
                                }
                            } catch (OutOfMemoryError oom) {
                                // Running out of memory here skips this image but keeps drawing
                                // the rest of the page.
                                Log.w(TAG, "OutOfMemoryError logged during decoding bitmap final step, skipping image");
                            }
                        }

                    }

                    if (raw_image != null) {
                        if (centerAlign) {
                            // Centre alignment treats x and y as the image centre by shifting back
                            // half the element's width and height.
                            imageMatrix.postTranslate(-image.getWidth() / 2, -image.getHeight() / 2);
                        }

                        canvas.drawBitmap(raw_image, imageMatrix, white);

                        // Bitmaps decoded for this draw are recycled right after use, so every
                        // redraw decodes again; the audio icon is kept because it is the resource
                        // drawable's own bitmap, reused on later draws.
                        if (!im.compareTypeTo(DataItemType.AUDIO)) {
                            raw_image.recycle();
                        }
                    }

                } else if (t instanceof Label) {
                    Label label = (Label) t;
                    white.setColor(getRGB(label.getTextColor()));

                    white.setAntiAlias(true);
                    white.setTextSize(label.getFontSize());
                    // Bold is chosen only when the font is the same object as Helvetica Bold;
                    // every other font uses the default typeface.
                    white.setTypeface((label.getFont() == Font.getHelveticaBold()) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);


                    // Set vertical and horizontal alignment.
                    boolean centerAlign = (label.getAlign() == TextAlign.CENTER);
                    boolean vAlignCenter = (label.getVAlign() == VAlign.CENTER);

                    white.setTextAlign((centerAlign) ? Paint.Align.CENTER : Paint.Align.LEFT);

                    // Rows are counted only for vertical centring; top-aligned labels start at y.
                    int lineCount = 1;
                    if (vAlignCenter) {
                        lineCount = stringWrapCount(label.getText(), label.getWidth(), white);
                    }


                    // With centre alignment x is the label's middle and the paint centres each row
                    // on it. Vertical centring offsets by half the height minus half the text
                    // block: height 40, font size 10 and 2 rows give 20 - 10 = 10, so the block
                    // spans 10 to 30.
                    drawStringWrap(canvas, label.getText(),
                            label.getX() + ((centerAlign) ? (label.getWidth() / 2) : 0),
                            label.getY() + ((vAlignCenter) ? ((label.getHeight() / 2) - (lineCount * label.getFontSize() / 2)) : 0),
                            label.getWidth(), white);
                } else if (t instanceof TextArea) {
                    TextArea htmllabel = (TextArea) t;
                    white.setColor(getRGB(htmllabel.getTextColor()));

                    white.setAntiAlias(true);
                    white.setTextSize(htmllabel.getFontSize());
                    white.setTypeface((htmllabel.getFont() == Font.getHelveticaBold()) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

                    // Set vertical and horizontal alignment.
                    boolean centerAlign = (htmllabel.getAlign() == TextAlign.CENTER);
                    boolean vAlignCenter = (htmllabel.getVAlign() == VAlign.CENTER);

                    white.setTextAlign((centerAlign) ? Paint.Align.CENTER : Paint.Align.LEFT);

                    // Vertical centring here subtracts half of one font size, whatever number of
                    // rows the text wraps to.
                    drawStringWrap(canvas, htmllabel.getText(),
                            htmllabel.getX() + ((centerAlign) ? (htmllabel.getWidth() / 2.0f) : 0),
                            htmllabel.getY() + ((vAlignCenter) ? ((htmllabel.getHeight() / 2.0f) - (htmllabel.getFontSize() / 2.0f)) : 0),
                            htmllabel.getWidth(), white);

                    // The dashed frame marks the whole text area, even where the text is shorter.
                    canvas.drawRect( htmllabel.getX(), htmllabel.getY(), htmllabel.getX() + htmllabel.getWidth(), htmllabel.getY() + htmllabel.getHeight(), mOutline );
                } else if (t instanceof Table2) {
                    Table2 table = (Table2) t;

                    // Rows are laid out from the table's top, each moving y down by its actual
                    // height; x restarts at the table's left for each row.
                    float y = table.getY();

                    // Text size, left padding and border come from the cell defaults and apply to
                    // every cell; vertical centring still uses each cell's own font size.
                    float fontSize = table.getCellDefault().getFontSize();
                    float padding = table.getCellDefault().getPadding().getLeft();
                    float borderWidth = table.getCellDefault().getBorder().getWidth();
                    int borderColor = getRGB(table.getCellDefault().getBorder().getColor());

                    border.setStrokeWidth(borderWidth);
                    border.setColor(borderColor);

                    for (int rowIndex = 0; rowIndex < table.getRows().size(); ++rowIndex) {
                        Row2 row2 = table.getRows().getRow2(rowIndex);

                        float x = table.getX();

                        for (int k = 0; k < row2.getCells().size(); ++k) {
                            Cell2 cell2 = row2.getCells().getCell2(k);

                            white.setColor(getRGB(cell2.getTextColor()));

                            white.setAntiAlias(true);
                            white.setTextSize(fontSize);
                            white.setTypeface((cell2.getFont() == Font.getHelveticaBold()) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

                            // Set vertical and horizontal alignment.
                            boolean centerAlign = (cell2.getAlign() == TextAlign.CENTER);
                            boolean vAlignCenter = (cell2.getVAlign() == VAlign.CENTER);

                            white.setTextAlign((centerAlign) ? Paint.Align.CENTER : Paint.Align.LEFT);

                            drawStringWrap(canvas, cell2.getText(),
                                    x + padding + ((centerAlign) ? (cell2.getWidth() / 2.0f) : 0),
                                    y + ((vAlignCenter) ? ((cell2.getHeight() / 2.0f) - (cell2.getFontSize() / 2.0f)) : 0),
                                    cell2.getWidth(), white);

                            // Each cell gets a border sized by the cell, while the next cell
                            // starts after the column's width.
                            canvas.drawRect(x, y, x + cell2.getWidth(), y + cell2.getHeight(), border);

                            x += table.getColumns().getColumn2(k).getWidth();
                        }

                        y += row2.getActualRowHeight();
                    }
                } else if (t instanceof Line) {
                    Line line = (Line) t;
                    white.setColor(getRGB(line.getColor()));
                    white.setStrokeWidth(line.getWidth());
                    canvas.drawLine(line.getX1(), line.getY1(), line.getX2(), line.getY2(), white);
                } else if (t instanceof Rectangle) {
                    Rectangle rect1 = (Rectangle) t;

                    // Rectangles are outlined with the element's border colour and width; no fill
                    // is painted.
                    border.setColor(getRGB(rect1.getBorderColor()));
                    border.setStrokeWidth(rect1.getBorderWidth());

                    canvas.drawRect(rect1.getX(), rect1.getY(),
                            rect1.getX() + rect1.getWidth(), rect1.getY() + rect1.getHeight(), border);
                }
                else if (t instanceof PageNumberingLabel) {
                    PageNumberingLabel pageNumbering = (PageNumberingLabel) t;

                    white.setColor(getRGB(pageNumbering.getTextColor()));

                    white.setAntiAlias(true);
                    white.setTextSize(pageNumbering.getFontSize());
                    white.setTypeface((pageNumbering.getFont() == Font.getHelveticaBold()) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

                    // Set vertical and horizontal alignment.
                    boolean centerAlign = (pageNumbering.getAlign() == TextAlign.CENTER);
                    boolean vAlignCenter = (pageNumbering.getVAlign() == VAlign.CENTER);

                    white.setTextAlign((centerAlign) ? Paint.Align.CENTER : Paint.Align.LEFT);

                    // Placeholders are replaced: %%SP%% by the 1-based current page, %%ST%% by the
                    // page count, and %%PR%% is removed. On the second of three pages, "Page
                    // %%SP%% of %%ST%%" becomes "Page 2 of 3".
                    int curPage = mPageNumber + 1;
                    String text = pageNumbering.getText();
                    text = text.replace("%%PR%%", "");
                    text = text.replace("%%SP%%", "" + curPage);
                    text = text.replace("%%ST%%", "" + pagecount);

                    // Page numbers use drawString, so they do not wrap to the element width.
                    drawString(canvas, text,
                            pageNumbering.getX() + ((centerAlign) ? (pageNumbering.getWidth() / 2) : 0),
                            pageNumbering.getY() + ((vAlignCenter) ? ((pageNumbering.getHeight() / 2) - (pageNumbering.getFontSize() / 2)) : 0), white);
                }
            }
        }
    }

    /**
     * this method uses to handle edit actions on pdf elements
     */
    public void edit(final Object o, final PageElement parent) {
        // Only Label, TextArea and Cell2 supply current text; any other object opens the dialog
        // empty.
        String text = "";
        final EditText input;
        final boolean isLabel = o instanceof Label;
        if (isLabel) {
            text = ((Label) o).getText();
        } else if (o instanceof TextArea) {
            text = ((TextArea) o).getText();
        } else if (o instanceof Cell2) {
            text = ((Cell2) o).getText();
        }
        final Dialog dlg = new Dialog(getContext());
        dlg.setContentView(AppResources.LayoutIds.pdfedit_dialog);
        final Button ok = (Button) dlg.findViewById(AppResources.IdResources.saveButton);
        input = (EditText) dlg.findViewById(AppResources.IdResources.input);
        // Labels and cells get a single-line field by clearing the multi-line flag; other objects
        // get a multi-line field at least 4 lines tall.
        if (isLabel || o instanceof Cell2) {
            dlg.setTitle(AppResources.StringResources.PDFDialogEditLabel);
            input.setInputType(input.getInputType() & ~InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setMinLines(1);
        } else {
            dlg.setTitle(AppResources.StringResources.PDFDialogEditText);
            input.setInputType(input.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setMinLines(4);
        }
        input.setText(text);
        ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empty input is ignored and the dialog stays open.
                if (!input.getText().toString().equals("")) {
                    String text = input.getText().toString();
                    if (o instanceof Label) {
                        ((Label) o).setText(text);
                    } else if (o instanceof TextArea) {
                        TextArea t = (TextArea) o;
                        // The height is read before setText so it can be compared with the new
                        // required height; a difference makes updateHeight move elements below.
                        float h = t.getHeight();
                        t.setText(text);
                        float rh = t.getRequiredHeight();
                        Log.d(TAG, "FLIR: Check edit height: " + h + ", rh: " + rh);
                        if (rh != h) {
                            updateHeight(t, rh);
                        }
                    } else if (o instanceof Cell2) {
                        ((Cell2) o).setText(text);
                        // For a cell the parent must be the Table2 that contains it, as clicked
                        // passes; the whole table's required height is rechecked after the cell
                        // changes.
                        Table2 t = (Table2) parent;

                        float h = t.getHeight();
                        float rh = t.getRequiredHeight();
                        if (rh != h) {
                            updateHeight(t, rh);
                        }
                    }
                    // The flag is set and the view redrawn for every accepted edit, even if the
                    // text is unchanged.
                    mEdited = true;
                    dlg.dismiss();
                    invalidate();
                }

            }
        });
        // Cancel closes the dialog without touching the element.
        Button cancel = (Button) dlg.findViewById(AppResources.IdResources.cancelButton);

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    /**
     * Resizes an area and shifts page elements below it by the change. An element counts as below
     * when its top is strictly under the area's old bottom and its left edge lies within the
     * area's horizontal span. Area at y 100, height 50, growing to 80: diff 30, bottom 150; an
     * element at y 160 inside the span moves to 190, one at exactly 150 stays. Template elements
     * are not moved.
     */
    public void updateHeight(IArea a, float rh) {
        Log.entry(TAG, "updateHeight( t = " + a + ", height = " + rh + " )");
        // Both values use the old height, so they must be read before setHeight at the end.
        float diff = rh - a.getHeight();
        float atY = a.getY() + a.getHeight();
        // Without a document nothing changes, not even the area's own height.
        if (mObjDocument != null) {
            Page page = mObjDocument.getPages().getPage(mPageNumber);

            for (int i = 0; i < 1; i++) {
                Iterator<PageElement> itr = page.getElements().getEnumerator();
                for (; itr.hasNext(); ) {
                    Object t = itr.next();
                    if (t != a && t instanceof IArea) {
                        IArea element = (IArea) t;
                        if (element.getY() > atY) {
                            if (element.getX() >= a.getX() && element.getX() <= (a.getX() + a.getWidth())) {
                                element.setY(element.getY() + diff);
                                Log.d(TAG, "FLIR: Needed yadd: " + t);
                            }
                        }
                    }
                }
            }

            a.setHeight(rh);
        }
    }

    /**
     * this method uses to handle doubletap evets on this view.
     */
    @Override
    public boolean doubleTaped(MotionEvent touchPoint) {

        return false;
    }

    /**
     * this method uses to handle longpress events on this view.
     */
    @Override
    public void longPressed(MotionEvent touchPoint) {
    }

    /**
     * this method uses to handle singletape events on this view.
     */
    @Override
    public boolean singleTaped(MotionEvent touchPoint) {
        // getAdjustedCoords maps the touch into view coordinates; the tap is reported as consumed
        // even when nothing was hit.
        PointF point = getAdjustedCoords(touchPoint);
        clicked(point.x, point.y);
        return true;
    }

    /**
     * this method handles click events of this view: it opens the log range dialog for FLIR images
     * or the edit dialog for labels, text areas and table cells.
     */
    public void clicked(float x, float y) {
        if (mObjDocument == null) {
            return;
        }
        Page page = mObjDocument.getPages().getPage(mPageNumber);

        PageDimensions dimen = page.getDimensions();

        // Removing the margins puts the point in the same space draw uses for elements.
        x -= dimen.getLeftMargin();
        y -= dimen.getTopMargin();

        // Template elements are tested before page elements and the first handled hit returns, so
        // an editable template element covering the point wins.
        for (int k = 0; k < 2; k++) {
            Iterator<PageElement> itr = null;
            if (k == 0) {
                itr = mObjDocument.getTemplate().getElements().getEnumerator();
            }
            if (k == 1) {
                itr = page.getElements().getEnumerator();
            }
            for (; itr.hasNext(); ) {
                Object t = itr.next();
                // Elements tagged non_editable are skipped, so taps pass through them to anything
                // beneath.
                if ("non_editable".equals(((PageElement) t).getStrID())) {
                    continue;
                }
                if (t instanceof IArea) {
                    IArea area = (IArea) t;
                    // The tests are strict, so a tap exactly on an edge misses the element.
                    if (x > area.getX() && x < (area.getX() + area.getWidth()) &&
                            y > area.getY() && y < (area.getY() + area.getHeight())) {
                        // PDFManager.FLIRImage is checked before the text types; it opens the
                        // dialog, which needs the context to be a FragmentActivity, and returns
                        // even when the image has no data item.
                        if ((t instanceof PDFManager.FLIRImage)) {
                            PDFManager.FLIRImage im = (PDFManager.FLIRImage) t;
                            DatasetDataItem item = im.getData();
                            if (item != null) {

                                LogSessionSpanDialog dialog = new LogSessionSpanDialog();
                                dialog.setLogSession(item);
                                dialog.setParentView(this);
                                dialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "LOG_RANGE");

                            }
                            return;
                        } else if (t instanceof Label) {
                            edit(t, null);
                            return;
                        } else if (t instanceof TextArea) {
                            edit(t, null);
                            return;
                        } else if (t instanceof Table2) {
                            // The cell is found in table-local coordinates by walking columns left
                            // to right and, within each, rows top to bottom, summing column widths
                            // and actual row heights; the first cell containing the point is
                            // edited with the table as parent. A miss inside the table keeps
                            // searching later elements.
                            Table2 table = (Table2) t;
                            float editx = x - area.getX();
                            float edity = y - area.getY();
                            float atxleft = 0;
                            float atytop = 0;
                            Iterator<Column2> citem = table.getColumns().getEnumerator();
                            int col = 0;
                            for (; citem.hasNext(); ) {
                                Column2 cnt = citem.next();
                                atytop = 0;
                                Iterator<Row2> ritem = table.getRows().getIterator();
                                for (; ritem.hasNext(); ) {
                                    Row2 rw = ritem.next();
                                    Cell2 cell = rw.getCells().getCell2(col);
                                    Log.d(TAG, "FLIR: Cell: " + cell.getText() + "@ " + atxleft + ", " + atytop + ", w: " + cell.getWidth() + ", h: " + cell.getHeight());
                                    // The hit box uses the cell's own width and height, anchored
                                    // at the summed column and row offsets.
                                    if (editx > atxleft && editx < (atxleft + cell.getWidth()) &&
                                            edity > atytop && edity < (atytop + cell.getHeight())
                                            ) {
                                        Log.d(TAG, "FLIR: HIT Cell: " + cell);
                                        edit(cell, table);
                                        return;
                                    }
                                    atytop += rw.getActualRowHeight();
                                }
                                atxleft += cnt.getWidth();
                                col++;
                            }
                        }
                    }
                }
            }
        }
    }
}
