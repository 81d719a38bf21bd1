package com.zentetor.flirsdk.logging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.View.MeasureSpec;

import com.zentetor.flirsdk.instrument.interfaces.ColorDefinition;
import com.zentetor.flirsdk.instrument.interfaces.ColorScheme;
import com.zentetor.flirsdk.instrument.interfaces.EsAuxilaryInfo;
import com.zentetor.flirsdk.instrument.interfaces.EsMeasurementInfo;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.instrument.interfaces.InstrumentLogger;
import com.zentetor.flirsdk.instrument.interfaces.LogReader;
import com.zentetor.flirsdk.instrument.interfaces.LoggingActionInterface;
import com.zentetor.flirsdk.logging.data.Annotation;
import com.zentetor.flirsdk.logging.data.Grab;
import com.zentetor.flirsdk.logging.data.IntervalOptions;
import com.zentetor.flirsdk.measurement.MeasurementFunctionMask;
import com.zentetor.flirsdk.plotting.Plotter;
import com.zentetor.flirsdk.plotting.PlotterView;
import com.zentetor.flirsdk.tools.FileOperations;
import com.zentetor.flirsdk.tools.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

/**
 * Fetches saved instrument logs and constructs images from the data.
 */
public class LogRenderer implements LogReader {

  /**
   * At most this many measurements are drawn for a grab; the next row shows an ellipsis.
   */
  private static final int ALLOWED_MEASUREMENT_NUMBER = 3;

  private static final int COLOR_INDEX_BACKGROUND = 0;

  private static final int COLOR_INDEX_TEXT = 1;

  private static final int COLOR_INDEX_TITLE_BACKGROUND = 2;

  private static final String ELLIPSIS = "...";

  private static final int IMAGES_PER_GROUP = 1;

  /**
   * Colors used for BACKGROUND, TEXT and TITLE_BACKGROUND when creating PDF.
   */
  private static final int[] sColorsPDF = { Color.WHITE, Color.BLACK, Color.LTGRAY };

  /**
   * Colors used for BACKGROUND, TEXT and TITLE_BACKGROUND when creating in-app image.
   */
  private static final int[] sColors = { Color.BLACK, Color.WHITE, 0xFF333333 };

  private static final float SIZE_DESCRIPTION = 20;

  private static final float SIZE_MARGIN = 20;

  private static final float SIZE_NAME = 20;

  private static final float SIZE_UNIT = 24;

  private static final float SIZE_VALUE = 60;

  private static final String TAG = "LogRenderer";

  private static final int TIME_1_SEC = 1000;

  private Context mContext;

  /**
   * Contains parsed {@link Grab Grabs} after {@link #render()} method is called.
   */
  private final SparseArray<Grab> mGrabs = new SparseArray<Grab>();

  /**
   * Tells whether this renderer is used for generating images of PDF.
   */
  private boolean mForPDF = false;

  private float mFontScale = 1;

  /**
   * Contains all saved {@link LogChannelData}.
   */
  private final SparseArray<LogChannelData> mLoadedChannels = new SparseArray<LogChannelData>();

  private boolean mPrepared = false;

  /**
   * Tells whether we are checking difference between saved measurements.
   */
  private boolean mIsTimeDiffCheck;

  private long mDataTimeDiff;

  private NativeDatabaseLogger mLogger = null;

  /**
   * Contains time of saved data range.
   */
  private long mLoadedRangeFrom, mLoadedRangeTo;

  /**
   * Contains a path to the log file being rendered.
   */
  private String mPath;

  private SparseIntArray mChannelMeasCount;

  /**
   * A plotter for each saved plot.
   */
  private final HashMap<String, Plotter> mNamesPlotters = new HashMap<String, Plotter>();

  private long mRenderRangeFrom;

  private long mRenderRangeTo;

  private int mTargetWidth;

  public LogRenderer(Context context, String logFilePath, int targetMapWidth, boolean forPDF) {
    mContext = context;
    mPath = logFilePath;
    mTargetWidth = targetMapWidth;
    mForPDF = forPDF;
    // PDF output halves header text size.
    mFontScale = mForPDF ? .5f : 1;
    prepare();
  }

  /**
   * Feed measurement data into a class for live updating plots.
   * @param maskNeeded Specific measurement function mask related to the measurement.
   * @param dataNeeded Channel data related to the measurement.
   * @param measToAdd Measurement data to be plotted.
   * @param timestamp Time at which measurement took place.
   */
  private void addLiveMeas(MeasurementFunctionMask maskNeeded,
      LogChannelData dataNeeded,
      LogMeasurement measToAdd,
      long timestamp) {

    // Let's be sure we don't access plotters when there aren't some.
    if (!isGrab()) {
      Plotter plotter = null;
      if (dataNeeded.getPlotName() != null) {
        plotter = mNamesPlotters.get(dataNeeded.getPlotName());
      }

      // Only logs have plotters. A grab's measurements are plotted nowhere and are only attached
      // to the grab with the same timestamp.
      if (plotter != null) {
        if (!maskNeeded.equals(MeasurementFunctionMask.NONE)) {
          measToAdd.setModifier(maskNeeded.getMask());
        }
        measToAdd.setColor(dataNeeded.getColor());
        plotter.plot(measToAdd);
      }
    }

    Grab grab = getGrabAt(timestamp);
    if (grab != null) {
      grab.addMeasurement(measToAdd);
    }
  }

  /**
   * Queries a window of each IntervalOptions length from the start of the log and keeps the first
   * length that catches exactly two readings of some channel. If more than two come first, the
   * previous length is kept, which is 0 on the first pass. If nothing matches, the last interval's
   * length remains.
   */
  private void calculateTimeDiff() {
    mIsTimeDiffCheck = true;
    mDataTimeDiff = 0;
    long diff = 0;
    for (IntervalOptions interval : IntervalOptions.values()) {
      // Counts must start fresh for each window, or readings from a shorter window would be
      // counted again.
      mChannelMeasCount = new SparseIntArray();
      diff = mDataTimeDiff;
      mDataTimeDiff = interval.getInterval();

      mLogger.getMeasurements(mLoadedRangeFrom, mLoadedRangeFrom + mDataTimeDiff);

      // Stop at the first interval holding exactly two measurements of a channel; if a channel
      // already has more, fall back to the previous interval.
      boolean found = false;
      for (int i = 0; i < mChannelMeasCount.size(); i++) {
        if (mChannelMeasCount.valueAt(i) > 2) {
          found = true;
          mDataTimeDiff = diff;
          break;
        } else if (mChannelMeasCount.valueAt(i) == 2) {
          found = true;
          break;
        }
      }

      mChannelMeasCount = null;
      if (found) {
        break;
      }
    }
    mIsTimeDiffCheck = false;
  }

  /**
   * Calculates minimal annotations pane height.
   * @param annotations List of annotations.
   * @param width Target width of image's pane.
   * @param separatorSize Size of a separator.
   * @param imagesPerLine Number of images to be rendered per line.
   * @return Height of annotations pane.
   */
  private int calculetAnnotationHeight(ArrayList<Annotation> annotations,
      int width,
      int imagesPerLine,
      int separatorSize) {

    // Height of one image slot at 4:3 plus two separators. E.g. width 600, 2 per line, separator
    // 10: (600 − 10) / 2 = 295, 295 × 3 / 4 = 221, + 20 = 241, and + 30 when the first annotation
    // has a comment, giving 271.
    int annotationHeight = (width - (imagesPerLine - 1) * separatorSize) / imagesPerLine * 3 / 4;
    annotationHeight += separatorSize * 2;

    if (annotations.size() > 0 && annotations.get(0).getComment() != null) {
      annotationHeight += (int) (separatorSize + SIZE_MARGIN);
    }
    return annotationHeight;
  }

  /**
   * Checks whether array of saved measurements exceeded allowed number and draws horizontal
   * ellipsis there.
   * @param grab Grab being drawn on canvas.
   * @param canvas {@link Canvas} on which we're drawing.
   * @param paint {@link Paint} we're drawing with.
   * @param offset Current offset from the top.
   * @return New offset taking ellipsis into account.
   */
  private float checkEllipsis(Grab grab, Canvas canvas, Paint paint, float offset) {
    // Index ALLOWED_MEASUREMENT_NUMBER exists only when the grab has more measurements than are
    // drawn. The trailing margin is added even when no ellipsis is drawn.
    if (grab.getMeasurement(ALLOWED_MEASUREMENT_NUMBER) != null) {
      offset += SIZE_VALUE;
      paint.setTextSize(SIZE_VALUE);
      paint.setTextAlign(Paint.Align.LEFT);
      canvas.drawText(ELLIPSIS, SIZE_MARGIN, offset, paint);
    }
    return offset + SIZE_MARGIN;
  }

  /**
   * Draws colored background for a plot and one with plot name.
   * @param canvas The canvas on which we're drawing title.
   * @param offsetAboveLegend Vertical offset from top of the painted image where to draw the title.
   * @param targetWidth The width of used image.
   * @param headerText The plot name to be drawn on the screen.
   * @return Returns height of header in current font scale.
   */
  private int drawPlotHeader(Canvas canvas, int offsetAboveLegend, int targetWidth, String headerText) {
    float textSize = getHeaderFontSize();
    int padding = getPadding(textSize);
    int heightHeader = getHeaderHeight();
    Paint paint = new Paint();
    paint.setTextSize(textSize);
    paint.setAntiAlias(true);

    paint.setColor(getColor(COLOR_INDEX_TITLE_BACKGROUND));
    canvas.drawRect(0,
                    offsetAboveLegend,
                    targetWidth,
                    offsetAboveLegend + heightHeader,
                    paint);

    paint.setColor(getColor(COLOR_INDEX_TEXT));
    // Text starts half a header height from the left edge, with its baseline one padding above the
    // header bottom, e.g. x 20 and baseline top + 32 for a 40 px header.
    canvas.drawText(headerText,
                    heightHeader / 2,
                    offsetAboveLegend + heightHeader - padding,
                    paint);

    return heightHeader;
  }

  /**
   * Makes a copy if provided bitmap.
   * @param bitmap The bitmap to be copied.
   * @param backgroundColor The color to use for transparent areas of the bitmap.
   * @param keepOriginal Whether the original bitmap is left unrecycled after copying.
   * @return Copy of the original bitmap.
   */
  private Bitmap get565Copy(Bitmap bitmap, int backgroundColor, boolean keepOriginal) {
    // A null bitmap, or one already in RGB_565, is returned as is without recycling.
    if (bitmap == null || bitmap.getConfig().equals(Config.RGB_565)) {
      return bitmap;
    }

    try {
      Bitmap copy = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.RGB_565);
      Canvas canvas = new Canvas(copy);
      // RGB_565 has no alpha, so the background is painted first and transparent source pixels
      // show it instead of black.
      canvas.drawColor(backgroundColor);
      canvas.drawBitmap(bitmap, 0, 0, null);

      if (!keepOriginal) {
        bitmap.recycle();
      }

      return copy;
    } catch (OutOfMemoryError error) {
      Log.w(TAG, "Cannot create RGB_565 copy, using original one");
      return bitmap;
    }
  }

  /**
   * Retrieves specific color and decides which one to send for current usage.
   * @param index Index of color to return.
   * @return Actual integer representation of the color.
   */
  private int getColor(int index) {
    // Index must be one of the COLOR_INDEX constants, 0 to 2.
    if (mForPDF) {
      return sColorsPDF[index];
    } else {
      return sColors[index];
    }
  }

  /**
   * Extracts specific grab measured at specified time.
   * @param timestamp The time at which specific grab was measured.
   * @return The grab measured at timestamp, if available; null otherwise.
   */
  private Grab getGrabAt(long timestamp) {
    // Linear scan; the first grab with an exactly equal timestamp wins.
    if (mGrabs == null) return null;

    for (int i = 0; i < mGrabs.size(); i++) {
      if (mGrabs.valueAt(i).getTimestamp() == timestamp) {
        return mGrabs.valueAt(i);
      }
    }

    return null;
  }

  private float getHeaderFontSize() {
    return SIZE_UNIT * mFontScale;
  }

  /**
   * Gets the height of legend header for current scaling of fonts. The height is composed of font
   * size and padding above and below the font itself.
   * @return The height of current plots' legend's header.
   */
  private int getHeaderHeight() {
    // E.g. in-app: text 24, padding 8, height 40. PDF at scale 0.5: text 12, padding 4, height 20.
    float textSize = getHeaderFontSize();
    int padding = getPadding(textSize);

    return (int) textSize + 2 * padding;
  }

  private int getPadding(float textSize) {
    // Truncated to int before dividing, so 24 gives 8 and 12 gives 4.
    return (int) (textSize) / 3;
  }

  /**
   * Generate bitmap of {@link PlotterView}.
   * @param plotter Plotter to create bitmap of.
   * @param width Width of resulting bitmap.
   * @param height Height of resulting bitmap.
   * @return Extracted bitmap plotted on a specific plotter.
   */
  private Bitmap getPlotterBitmap(Plotter plotter, int width, int height) {
    PlotterView view = plotter.getPlotterView();

    int widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
    int heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

    view.measure(width, height);
    view.setDrawingCacheEnabled(true);
    view.measure(widthMeasureSpec, heightMeasureSpec);

    //unshown plotter needs an explicit layout before attempting to build drawing cache from it.
    view.layout(0, 0, width, height);
    view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
    view.buildDrawingCache(true);
    Bitmap bitmap = view.getDrawingCache();
    boolean keepOriginal = false;
    // When the drawing cache is unavailable the view's own bitmap is used and kept, while a
    // drawing-cache bitmap is recycled once copied.
    if (bitmap == null) {
      bitmap = view.toBitmap();
      keepOriginal = true;
    }

    bitmap = get565Copy(bitmap,
                        ColorDefinition.BACKGROUND.getColor(mForPDF ? ColorScheme.LIGHT
                                                                   : ColorScheme.DARK),
                        keepOriginal);
    view.setDrawingCacheEnabled(false);

    return bitmap;
  }

  /**
   * Prepares log for rendering by opening it.
   */
  private void prepare() {
    // Registers this object as reader, so the j* callbacks fill the grab, channel and range
    // fields. Only jRange sets the loaded range that isGrab and renderLog read.
    if (!mPrepared) {
      mLogger = new NativeDatabaseLogger(mPath, mContext);
      mLogger.open(InstrumentLogger.MODE_READ);
      mLogger.setLogReader(this);
      mLogger.getLoggedRange();
      mPrepared = true;
    }
  }

  /**
   * Render list of image groups for later use into PDF.
   * @param canvas The canvas on which we're drawing.
   * @param annotations List of annotation to be painted on the image.
   * @param top Vertical offset from above where to start drawing annotations.
   * @param width Target image width.
   * @param imagesPerRow Number of annotations to be drawn in one row of canvas.
   * @param separatorSize Size of gap between individual annotations images/descriptions.
   * @return The next "top" position astride existing annotations.
   */
  private int renderAnnotationsBrief(Canvas canvas,
      ArrayList<Annotation> annotations,
      int top,
      int width,
      int imagesPerRow,
      int separatorSize) {

    int horizontalOffset = 0;
    int verticalOffset = top;

    // Same slot size as calculetAnnotationHeight: 295 × 221 for width 600, 2 per row and separator
    // 10.
    int imageWidth = (width - (imagesPerRow - 1) * separatorSize) / imagesPerRow;
    int imageHeight = imageWidth * 3 / 4;

    Paint paint = new Paint();
    paint.setFilterBitmap(true);
    // Sorts the caller's list in place.
    Collections.sort(annotations);

    // Each counter starts at IMAGES_PER_GROUP and drops once per loaded image. When a counter goes
    // below zero, further remote images (left half) or local images (right half) are recycled and
    // skipped. With the value 1, at most one of each is drawn.
    int imagesToDraw = IMAGES_PER_GROUP;
    int horizontalImagesCount = IMAGES_PER_GROUP;

    for (Annotation annotation : annotations) {
      if (annotation.hasMedia()) {
        Bitmap bitmap = null;
        try {
          if (annotation.isMediaRemote() && mContext instanceof LoggingActionInterface) {
            bitmap = ((LoggingActionInterface) mContext).renderImage(annotation.getMediaPath());
          } else {
            bitmap = FileOperations.getScaledBitmap(mContext,
                                                    annotation.getMediaPath(),
                                                    imageWidth,
                                                    imageHeight);
          }

          if (bitmap == null) continue;

          //Draw two images next to each other.
          int imagesLeft;
          if (annotation.isMediaRemote()) {
            horizontalOffset = 0;

            horizontalImagesCount--;
            imagesLeft = horizontalImagesCount;
          } else {
            horizontalOffset = mTargetWidth / 2;
            imagesToDraw--;
            imagesLeft = imagesToDraw;
          }

          if (imagesLeft < 0) {
            bitmap.recycle();
            continue;
          }

          int sourceWidth = bitmap.getWidth();
          int sourceHeight = bitmap.getHeight();
          // The source rectangle always covers the whole bitmap.
          Rect src = new Rect(0, 0, sourceWidth, sourceHeight);
          // The image is first fitted to the slot height and centred if that leaves room.
          // Otherwise it is fitted to the slot width. E.g. slot 295 × 221: a 300 × 400 image
          // becomes 165 × 221 shifted right by 65, and an 800 × 600 image becomes 295 × 221.
          int newImageWidth = (int) ((float) imageHeight / bitmap.getHeight() * bitmap.getWidth());
          int newImageHeight;
          int emptySpace = (imageWidth - newImageWidth) / 2;
          if (emptySpace > 0) { //Image probably has portrait orientation.
            horizontalOffset += emptySpace;
            newImageHeight = imageHeight;
          } else { //Image extends beyond the view's boundaries vertically.
            newImageWidth = imageWidth;
            newImageHeight = (int) ((float) imageWidth / bitmap.getWidth() * bitmap.getHeight());
          }

          canvas.drawBitmap(bitmap,
                            src,
                            new Rect(horizontalOffset,
                                     verticalOffset,
                                     horizontalOffset + newImageWidth,
                                     verticalOffset + newImageHeight),
                            paint);

          bitmap.recycle();
        } catch (Exception e) {
          if (Log.WARN) {
            Log.w(TAG, "Cannot load image from " + annotation.getMediaPath() + ". Reason: "
                       + e.getMessage());
          }
        }
      } else {
        paint.setColor(getColor(COLOR_INDEX_TEXT));
        paint.setAntiAlias(true);
        paint.setTextSize(SIZE_DESCRIPTION);
        paint.setTextAlign(Paint.Align.LEFT);

        String comment = annotation.getComment();
        if (comment != null) {
          verticalOffset = (int) (verticalOffset + SIZE_MARGIN);
          canvas.drawText(comment, SIZE_MARGIN, verticalOffset, paint);
        }
        // Images never advance verticalOffset. Each text annotation advances it by separator plus
        // margin (30 px with separator 10), plus another margin when it has a comment.
        verticalOffset += (int) (separatorSize + SIZE_MARGIN);
      }
    }
    return verticalOffset;
  }

  /**
   * Render grab onto image.
   * @return Grab bitmap.
   */
  private Bitmap renderGrab() {
    Paint paint = new Paint();
    paint.setColor(getColor(COLOR_INDEX_TEXT));
    paint.setAntiAlias(true);

    // Annotations are read before measurements because a measurement is attached only to an
    // existing grab with an identical timestamp. Channels must be loaded so each measurement finds
    // its channel data.
    mLogger.getAnnotation();
    mLogger.getChannels();
    mLogger.getMeasurements(0, 0);
    Grab grab = mGrabs != null && mGrabs.size() > 0 ? mGrabs.valueAt(0) : null;

    if (grab != null) {
      int measurementCount = grab.getMeasurementsCount();
      // One extra row is reserved for the ellipsis. E.g. 5 measurements give 4 rows: 4 × 60 + 20 =
      // 260 px before the annotation pane.
      if (measurementCount > ALLOWED_MEASUREMENT_NUMBER) {
        measurementCount = ALLOWED_MEASUREMENT_NUMBER + 1;
      }

      int targetHeight = (int) (measurementCount * SIZE_VALUE + SIZE_MARGIN);

      paint.setTextSize(SIZE_NAME);
      // The 2 images per line and 10 px separator must match the values passed to
      // renderAnnotationsBrief, or the pane will be sized wrongly.
      int annotationHeight = calculetAnnotationHeight(grab.getAnnotations(),
                                                      mTargetWidth,
                                                      2,
                                                      10);
      targetHeight += annotationHeight;

      Bitmap snapshotBitmap = Bitmap.createBitmap(mTargetWidth, targetHeight, Config.RGB_565);
      Canvas canvas = new Canvas(snapshotBitmap);
      canvas.drawColor(getColor(COLOR_INDEX_BACKGROUND));

      float offset = renderMeasurements(grab, canvas, paint);
      renderAnnotationsBrief(canvas, grab.getAnnotations(), (int) offset, mTargetWidth, 2, 10);

      return snapshotBitmap;
    }

    return null;
  }

  /**
   * Render log onto image.
   * @return Log bitmap.
   */
  private Bitmap renderLog() {
    mLogger.getChannels();
    mLogger.getSessionSetup();
    calculateTimeDiff();

    // Timestamps use the same unit as TIME_1_SEC, so in-app rendering shows at most the last 70
    // seconds. PDF output starts one second after the log start, a zero start is kept as 0, and a
    // range set through setRenderRange overrides both. That is why these assignments must stay in
    // this order.
    long from = Math.max(mLoadedRangeFrom, mLoadedRangeTo - 70000);
    long to = mLoadedRangeTo;

    if (mForPDF) {
      from = mLoadedRangeFrom + TIME_1_SEC;
    }
    if (mLoadedRangeFrom == 0) {
      from = 0;
    }
    // Either bound being non-zero counts as an explicit range, so a range of 0 to 0 falls back to
    // the loaded range.
    if (mRenderRangeFrom != 0 || mRenderRangeTo != 0) {
      from = mRenderRangeFrom;
      to = mRenderRangeTo;
    }
    mLogger.getMeasurements(from, to);

    int heightLegend;
    if (mForPDF) {
      // E.g. width 600 gives a 120 px plot in a PDF and a 200 px plot in-app.
      heightLegend = mTargetWidth / 5;
    } else {
      heightLegend = mTargetWidth / 3;
    }

    // Each plot needs a header, the plot area and its legend. E.g. width 600 in-app: header 40 +
    // plot 200 per plotter, plus each legend height.
    int targetHeight = mNamesPlotters.size() * (getHeaderHeight() + heightLegend);

    Collection<Plotter> plotters = mNamesPlotters.values();
    for (Plotter plotter : plotters) {
      targetHeight += plotter.updateLegentHeight(mTargetWidth);
    }

    //Make sure bitmap has at least height of 1px.
    if (targetHeight <= 0) targetHeight = 1;

    int offset = 0;

    try {
      Bitmap snapshotBitmap = Bitmap.createBitmap(mTargetWidth, targetHeight, Bitmap.Config.RGB_565);
      Canvas canvas = new Canvas(snapshotBitmap);
      canvas.drawColor(ColorDefinition.BACKGROUND.getColor(mForPDF ? ColorScheme.LIGHT
                                                                   : ColorScheme.DARK));

      for (Plotter plotter : plotters) {
        offset += drawPlotHeader(canvas, offset, mTargetWidth, plotter.getName());
        Bitmap bitmap = getPlotterBitmap(plotter, mTargetWidth, plotter.getLegendHeight()
                                                                + heightLegend);

        if (bitmap == null) {
          Log.w(TAG, "Couldn't load plotter's bitmap, skipping it");
          continue;
        }

        // get565Copy may hand back a bitmap that was already recycled, which would throw if drawn.
        if (!bitmap.isRecycled()) {
          canvas.drawBitmap(bitmap, 0, offset, null);
          offset += bitmap.getHeight();
        }

        bitmap.recycle();
      }

      return snapshotBitmap;
    } catch (OutOfMemoryError error) {
      Log.w(TAG, "Couldn't create view's bitmap, skipping it");
      return null;
    }
  }

  /**
   * Draw first few measurements onto canvas.
   * @param grab The grab to read measurements from.
   * @param canvas The canvas on which we're drawing.
   * @param paint Paint to be used in drawing.
   * @return Vertical offset after rendering measurements.
   */
  private float renderMeasurements(Grab grab, Canvas canvas, Paint paint) {
    float offset = 0;
    for (int i = 0; i < ALLOWED_MEASUREMENT_NUMBER; i++) {
      LogMeasurement m = grab.getMeasurement(i);
      if (m != null) {
        offset += SIZE_VALUE;
        double value = m.getTranslatedValue(mContext);
        String channelName = m.getShortChannelName(mContext);
        String valueStr = m.getHumanReadableValue(value, m.getPrecision());
        String unit = m.getValuePostfix(value) + m.getDisplayedUnit(mContext);

        paint.setTextSize(SIZE_NAME);
        paint.setTextAlign(Paint.Align.LEFT);

        canvas.drawText(channelName,
            SIZE_MARGIN,
            offset,
            paint);
        // The value is right-aligned and the unit left-aligned at the same x, 40 px from the right
        // edge. The unit is raised by 1.5 unit sizes (36 px) so it sits above and to the right of
        // the value's end.
        paint.setTextSize(SIZE_VALUE);
        paint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(valueStr,
            mTargetWidth - 2 * SIZE_MARGIN,
            offset,
            paint);

        paint.setTextSize(SIZE_UNIT);
        paint.setTextAlign(Paint.Align.LEFT);
        canvas.drawText(unit,
            mTargetWidth - 2 * SIZE_MARGIN,
            offset - SIZE_UNIT * 1.5f,
            paint);
      }
    }
    offset = checkEllipsis(grab, canvas, paint, offset);
    return offset;
  }

  /**
   * Close all handles used in reading the log.
   */
  public void close() {
    // Does nothing when not prepared or already closed. After it runs, nothing here opens the log
    // again.
    if (!mPrepared || mLogger == null || !mLogger.isOpen()) return;

    if (!mLogger.isLoggingToFile(mPath)) {
      mLogger.close();
    }

    mPrepared = false;
  }

  /**
   * Get time difference between individual measurements in the log.
   * @return Time difference
   */
  public long getMeasurementTimeDiff() {
    return mDataTimeDiff;
  }

  public long getRangeFrom() {
    return mLoadedRangeFrom;
  }

  public long getRangeTo() {
    return mLoadedRangeTo;
  }

  /**
   * A log whose start and end times are equal is treated as a single grab (snapshot) rather than a
   * time series.
   */
  public boolean isGrab() {
    return mLoadedRangeFrom == mLoadedRangeTo;
  }

  @Override
  public void jAnnotation(int grabID,
      String mediaPath,
      String text,
      long timestamp) {
    if (Log.ENTRY) {
      Log.entry(TAG, "jAnnotation( grabID = " + grabID
                     + ", mediaPath = " + mediaPath
                     + ", description = " + text
                     + ", timestamp = " + timestamp + " )");
    }

    // The native side reports missing strings as the literal text "(null)".
    if ("(null)".equals(mediaPath)) {
      mediaPath = null;
    }
    if ("(null)".equals(text)) {
      text = null;
    }

    Grab grab = mGrabs.get(grabID);
    if (grab == null) {
      if (Log.INFO) {
        Log.i(TAG, "create a new grab");
      }
      // A grab takes the timestamp of its first annotation; later annotations with the same ID do
      // not change it.
      grab = new Grab(grabID, timestamp);
      mGrabs.put(grabID, grab);
    }

    Annotation annotation = new Annotation(mediaPath, text);

    grab.addAnnotation(annotation);

    // Measurements stored with an annotation's image are added only when the context implements
    // LoggingActionInterface.
    if (mContext instanceof LoggingActionInterface) {
      ArrayList<LogMeasurement> measurements = new ArrayList<LogMeasurement>();
      ((LoggingActionInterface) mContext).loadMeasurementsFromImage(mediaPath,
                                                                    measurements);
      grab.addAllMeasurement(measurements);
    }
  }

  @Override
  public void jChannel(int cid, String name, String instrumentType, String instrumentName,
      String instrumentId, int quantityID, String quantity, int functionId, String function) {
    LogChannelData channel = new LogChannelData(cid, name, instrumentType, instrumentName, instrumentId,
        EsQuantity.getQuantity(quantityID), quantity, EsAuxilaryInfo.getAuxilaryInfo(functionId),
        function);
    // A later channel with the same ID replaces the earlier one.
    mLoadedChannels.put(cid, channel);
    if (Log.INFO) {
      Log.i(TAG, "created channel : " + mLoadedChannels.get(cid));
    }
  }

  @Override
  public void jDeviceConfiguration(String instrumentName,
      String moduleName,
      String firmwareVersion,
      long timestamp) {
    // not needed
  }

  @Override
  public void jMeasurement(int streamID, int channelID, int measurementFunctionMask, String label,
      int precision, double value, long timestamp) {

    MeasurementFunctionMask maskNeeded = MeasurementFunctionMask.get(measurementFunctionMask);

    // A measurement with a function mask is looked up under channelID plus the mask value, e.g.
    // channel 5 with mask 16 uses key 21. The plain channelID is the fallback when no channel was
    // stored under that sum.
    int channelLiveIndex = channelID;
    if (!maskNeeded.equals(MeasurementFunctionMask.NONE)) {
      channelLiveIndex += measurementFunctionMask;
    }
    LogChannelData dataNeeded = mLoadedChannels.get(channelLiveIndex);
    if (dataNeeded == null) {
      dataNeeded = mLoadedChannels.get(channelID);
    }

    LogMeasurement measToAdd = new LogMeasurement(streamID, dataNeeded,
        EsMeasurementInfo.getMeasurementInfo(measurementFunctionMask),
        label, precision, value, timestamp);

    // While calculateTimeDiff runs, measurements are only counted per channel key and never
    // plotted or attached to a grab; mChannelMeasCount is non-null only during that pass.
    if (mIsTimeDiffCheck) {
      mChannelMeasCount.put(channelLiveIndex, mChannelMeasCount.get(channelLiveIndex, 0) + 1);
      return;
    }

    if (Log.INFO) {
      Log.i(TAG, "add measurement : " + measToAdd);
    }

    addLiveMeas(maskNeeded, dataNeeded, measToAdd, timestamp);
  }

  @Override
  public void jRange(long startTTS,
      long endTTS) {
    if (Log.ENTRY) {
      Log.entry(TAG, "jRange( from = " + startTTS + ", to = " + endTTS + " )");
    }
    mLoadedRangeFrom = startTTS;
    mLoadedRangeTo = endTTS;
  }

  @Override
  public void jSessionSetup(String plotName, int channelID, int lineColor) {

    // Channels must already be loaded, as renderLog ensures by calling getChannels first; an
    // unknown channelID throws here. All channels with the same plot name share one Plotter.
    mLoadedChannels.get(channelID).setPlotData(plotName, lineColor);

    if (!mNamesPlotters.containsKey(plotName)) {
      Plotter plotter = new Plotter(mContext,
          mForPDF ? ColorScheme.LIGHT : ColorScheme.DARK,
          mForPDF,
          false);
      plotter.setName(plotName);
      mNamesPlotters.put(plotName, plotter);
    }

  }

  /**
   * Loads grabs from the log.
   * @return List of loaded grabs.
   */
  public SparseArray<Grab> loadGrabs() {
    if (mGrabs == null || mGrabs.size() <= 0) {
      // Same order as in renderGrab. Loading happens only while no grab is held, so later calls
      // return the cached grabs.
      mLogger.getAnnotation();
      mLogger.getChannels();
      mLogger.getMeasurements(0, 0);

      if (!mLogger.isLoggingToFile(mPath)) {
        mLogger.close();
      }
    }

    return mGrabs;
  }

  /**
   * Render activity's new snapshot bitmap.
   * @return The performed bitmap result.
   */
  public Bitmap render() {
    // Plotter views are created while the log is read here, and Android view code that creates
    // Handlers needs a Looper on the current thread.
    if (Looper.myLooper() == null) {
      Looper.prepare();
    }
    Bitmap bitmap = null;

    if (isGrab()) {
      bitmap = renderGrab();
    } else {
      bitmap = renderLog();
    }

    // The logger stays open when it is still writing to this same file; otherwise it is closed
    // after one render.
    if (!mLogger.isLoggingToFile(mPath)) {
      mLogger.close();
    }

    return bitmap;
  }

  /**
   * Sets range of time for which logs will be rendered.
   * @param from Start of rendering range.
   * @param to End of rendering range.
   */
  public void setRenderRange(long from, long to) {
    mRenderRangeFrom = from;
    mRenderRangeTo = to;
  }
}
