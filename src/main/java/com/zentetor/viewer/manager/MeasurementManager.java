/*
 * Keeps a shared list of measurement items and draws their readouts as a text overlay on a canvas.
 * The overlay is followed by external sensor key/value pairs and a "... (n)" count of lines that
 * did not fit. Adding, deleting, hit-testing and updating all lock on the item vector itself.
 * Drawing and text export walk the measurement types from SPOT up to PIP_WINDOW and skip REFERENCE
 * and ISOTHERM, so readouts come out grouped by type. Image width and height from
 * setImageDimensions feed the fallback text scale and the line budget, while zoom and sensor
 * values come from the SystemImage singleton.
 */
package com.zentetor.viewer.manager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.zentetor.flirsdk.instrument.interfaces.VideoSize;
import com.zentetor.flirsdk.measurement.MeasurementFunctionMask;
import com.zentetor.flirsdk.measurement.MeasurementTypes;
import com.zentetor.viewer.SystemImage;
import com.zentetor.viewer.interfaces.MeasureManagerInterface;
import com.zentetor.viewer.manager.data.MeasureItem;

import java.util.Vector;

public class MeasurementManager implements MeasureManagerInterface {

  /**
   * Rows of text height left unused at the bottom of the image when a line budget applies.
   */
  private static final int FREE_BOTTOM_LINES = 3;

  /**
   * drawMeasurementsView only tests for NO_MAX_COUNT; any other value, this one included, turns on
   * the line budget derived from image height.
   */
  public static final int AUTO_MAX_COUNT = 0;
  public static final int NO_MAX_COUNT = -1;

  /**
   * Methods here synchronize on this vector itself, so code holding it from getMeasurementItems
   * can lock on it the same way to iterate consistently.
   */
  protected final Vector<MeasureItem> mMeasureItems;

  private final Context mContext;

  private int mImageWidth;

  private int mImageHeight;

  public MeasurementManager(Context context) {
    mMeasureItems = new Vector<MeasureItem>();
    mContext = context;
  }

  /**
   * Moves the baseline down one text size, then draws the key 0.2 text sizes from the left and the
   * value 7 text sizes from the left; e.g. size 20 puts the key at x=4 and the value at x=140. A
   * null text skips only its own part, and the advanced baseline is returned either way.
   */
  private float drawESValueOverlay(Canvas canvas, float initialTextHeight, String keyText, String additionalText, Paint key, Paint value) {
    float textSize = key.getTextSize();
    final float x = textSize * 0.2f;
    final float valuePos = textSize * 7;
    initialTextHeight += textSize;
    if (keyText != null) {
      canvas.drawText(keyText, x, initialTextHeight, key);
    }

    if (additionalText != null) {
      canvas.drawText(additionalText, valuePos, initialTextHeight, value);
    }
    return initialTextHeight;
  }

  /**
   * Predicts how many overlay rows an item's drawMeasurement uses, for the line budget: DIFFERENCE
   * 2, SPOT 1, other types one base row plus one per AVERAGE, MAXIMUM or MINIMUM flag, so a box
   * with maximum and minimum set counts 3.
   */
  private int getLineCount(MeasureItem item) {
    if (MeasurementTypes.DIFFERENCE.equals(item.getType())) {
      return 2;
    }

    if (MeasurementTypes.SPOT.equals(item.getType())) {
      return 1;
    }

    int result = 0;
    final int mask = item.getMask();

    if (MeasurementFunctionMask.AVERAGE.isFlagSet(mask)) {
      result++;
    }

    result++;

    if (MeasurementFunctionMask.MAXIMUM.isFlagSet(mask)) {
      result++;
    }

    if (MeasurementFunctionMask.MINIMUM.isFlagSet(mask)) {
      result++;
    }

    return result;
  }

  /**
   * Takes the font paints of the first item that is not a PIP window; with none, builds a white
   * anti-aliased paint with a black shadow and text size 10/scale (scale 2 gives 5), plus a bold
   * copy. Index 0 draws keys and index 1 draws values, and both are set to left alignment because
   * drawESValueOverlay places text by its left edge.
   */
  private Paint[] getPainst(float scale) {
    Paint[] result = null;
    synchronized (mMeasureItems) {
      if (mMeasureItems.size() > 0) {
        for (MeasureItem item : mMeasureItems) {
          if (!MeasurementTypes.PIP_WINDOW.equals(item.getType())) {
            result = item.getFontPaints();
            break;
          }
        }
      }
    }

    if (result == null) {
      result = new Paint[2];

      result[0] = new Paint();
      result[0].setColor(Color.WHITE);
      result[0].setTextSize(10 / scale);
      result[0].setTypeface(Typeface.DEFAULT);
      result[0].setAntiAlias(true);
      result[0].setShadowLayer(1.5f, 0, 0, Color.BLACK);

      result[1] = new Paint(result[0]);
      result[1].setTypeface(Typeface.DEFAULT_BOLD);
    }
    result[0].setTextAlign(Align.LEFT);
    result[1].setTextAlign(Align.LEFT);
    return result;
  }

  /**
   * Counts items per type ordinal, but only for types from SPOT through DIFFERENCE in enum order;
   * every other type stays at zero.
   */
  private int[] getTypeCount(Vector<MeasureItem> items) {
    final int result[] = new int[MeasurementTypes.values().length];
    synchronized (items) {
      for (final MeasureItem item : items) {
        final MeasurementTypes t = item.getType();
        if (t.compareTo(MeasurementTypes.SPOT) >= 0 && t.compareTo(MeasurementTypes.DIFFERENCE) <= 0) {
          result[t.ordinal()]++;
        }
      }
    }

    return result;
  }

  @Override
  public void addMeasurement(MeasureItem objAt) {
    synchronized (mMeasureItems) {
      mMeasureItems.add(objAt);
    }
  }

  public void clearMeasurements() {
    synchronized (mMeasureItems) {
      mMeasureItems.clear();
    }
  }

  @Override
  public void deleteMeasurePoint(MeasureItem obj) {
    synchronized (mMeasureItems) {
      final Vector<MeasureItem> itmTmp = new Vector<MeasureItem>(mMeasureItems);
      for (MeasureItem cItem : itmTmp) {
        if (cItem.contains(obj)) {
          cItem.delete();
        }
      }

      mMeasureItems.remove(obj);
      obj.setDeleted();
    }

    SystemImage.getInstance(null).deleteMeasureItem(obj.getType().ordinal(), obj.getID());
  }

  /**
   * Scale comes from the first non-PIP item, or else from the LARGE video width over the image
   * width times zoom. For example, an image half that width at zoom 2 gives textScale 4.
   */
  public void drawMeasurementsView(Canvas canvas, int maxCount) {
    final int typeCount[] = getTypeCount(mMeasureItems);
    final float zoom = getZoomFactor();
    // Negative marks that no item supplied a scale.
    float textScale = -1;

    synchronized (mMeasureItems) {
      if (mMeasureItems.size() > 0) {
        for (MeasureItem item : mMeasureItems) {
          if (!MeasurementTypes.PIP_WINDOW.equals(item.getType())) {
            textScale = item.getScale();
            break;
          }
        }
      }
    }

    if (textScale < 0) {
      textScale = (float) VideoSize.LARGE.getWidth() / mImageWidth * zoom;
    }

    final DisplayMetrics metrics = new DisplayMetrics();
    ((WindowManager) (mContext.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay()
        .getMetrics(metrics);

    // Without a line budget the font scale is reduced by display density and 1.5; e.g. textScale 3
    // at density 2 gives 1. With a budget, the raw textScale is used instead.
    float fontScale = textScale / (metrics.density) / 1.5f;

    if (maxCount != NO_MAX_COUNT) {
      fontScale = textScale;
    }
    final Paint[] painst = getPainst(fontScale);
    final Vector<String> esValues = SystemImage.getInstance(mContext).getExternalSensorValues();
    final int esValueCount = esValues.size();
    // Budget is the number of text rows the image height holds, less the free bottom rows; e.g.
    // height 240 with size 12 gives 20 - 3 = 17.
    final int maxLineCount = maxCount != NO_MAX_COUNT ? (int) (mImageHeight / painst[0].getTextSize()) - FREE_BOTTOM_LINES
        : Integer.MAX_VALUE;

    MeasureItem drawed = null;
    float textHeight = 0;
    MeasurementTypes type = MeasurementTypes.SPOT;
    int lineCount = 0;
    int omittedMeasurements = 0;

    synchronized (mMeasureItems) {
      final int vecSize = mMeasureItems.size();
      while (!type.equals(MeasurementTypes.PIP_WINDOW)) {
        if (type.equals(MeasurementTypes.REFERENCE) || type.equals(MeasurementTypes.ISOTHERM)) {
          type = type.getNext();
          continue;
        }

        for (int i = 0; i < vecSize; ++i) {
          final MeasureItem objAt = mMeasureItems.elementAt(i);
          if (objAt.getType() != type) {
            continue;
          }

          objAt.setContext(mContext);

          // In unlimited mode each item is scaled up to fontScale only while it draws, then reset
          // to half of textScale afterwards.
          if (maxLineCount == Integer.MAX_VALUE) {
            objAt.setTextScale(fontScale, zoom);
          }

          final int count = getLineCount(objAt);
          // An item is drawn if it still leaves one row spare. Only the last item in the list may
          // take the final row, and only when no sensor values follow. With budget 17, 15 rows
          // used and a 2-row item, 17 <= 16 fails, but as the last item with no sensor values 17
          // <= 17 passes.
          if (lineCount + count <= maxLineCount - 1
              || i == vecSize - 1 && esValueCount == 0 && lineCount + count <= maxLineCount) {
            final boolean multipleType = typeCount[type.ordinal()] > 1;
            textHeight = objAt.drawMeasurement(canvas, textHeight, multipleType);
            lineCount += count;
          } else {
            // A skipped multi-row item adds count - 1 to the omitted total, and a single-row item
            // adds 1.
            if (count > 1) {
              omittedMeasurements += count - 1;
            } else {
              omittedMeasurements++;
            }
          }

          if (maxLineCount == Integer.MAX_VALUE) {
            objAt.setTextScale(textScale * 0.5f, zoom);
          }
          // Ends as the last item visited in type order, drawn or not, and is the one whose unit
          // label is drawn once below.
          drawed = objAt;
        }// for (int i = 0; i < vecSize; ++i)
        type = type.getNext();
      }// while (!type.equals(MeasurementTypes.PIP_WINDOW))
    }// synchronized (mMeasureItems)

    if (drawed != null) {
      if (maxLineCount == Integer.MAX_VALUE) {
        drawed.setTextScale(fontScale, zoom);
      }

      drawed.drawMeasurementUnit(canvas);

      if (maxLineCount == Integer.MAX_VALUE) {
        drawed.setTextScale(textScale * 0.5f, zoom);
      }
    }

    // Sensor pairs are drawn only if at least two rows remain and nothing was omitted, after a
    // blank row of spacing; otherwise every pair counts as one omitted line.
    if (lineCount < maxLineCount - 1 && omittedMeasurements == 0) {
      textHeight += painst[0].getTextSize();

      for (int i = 0; i < esValueCount; i += 2) {
        String key = esValues.elementAt(i);
        String value = esValues.elementAt(i + 1);

        // Each pair needs a spare row after it, except the last pair, which may fill the final
        // row. With budget 17 and 16 rows used, only the final pair is drawn.
        if (lineCount + 1 > maxLineCount - 1 && (lineCount + 1 != maxLineCount || i != esValueCount - 2)) {
          omittedMeasurements++;
        } else {
          textHeight = drawESValueOverlay(canvas, textHeight, key, value, painst[0], painst[1]);
          lineCount++;
        }
      }
    } else {
      omittedMeasurements += esValueCount / 2;
    }

    // Summary row with the omitted total, drawn one row below the last drawn text.
    if (omittedMeasurements > 0) {
      drawESValueOverlay(canvas, textHeight, "... (" + omittedMeasurements + ")", null, painst[0], painst[1]);
    }
  }

  @Override
  public Context getContext() {
    return mContext;
  }

  @Override
  public MeasureItem getDiff() {
    synchronized (mMeasureItems) {
      for (MeasureItem item : mMeasureItems) {
        if (null != item && item.getType().equals(MeasurementTypes.DIFFERENCE)) {
          return item;
        }
      }

      return null;
    }
  }

  @Override
  public int getImageHeight() {
    return mImageHeight;
  }

  @Override
  public int getImageWidth() {
    return mImageWidth;
  }

  /**
   * Among items hit at the point, picks the one with the smallest measure size; on equal sizes the
   * earlier item wins. Every other hit item gets releaseEdit.
   */
  public MeasureItem getItemByCoordinates(float x, float y) {
    MeasureItem result = null;
    synchronized (mMeasureItems) {
      int sizeResult = Integer.MAX_VALUE;

      final float zoom = getZoomFactor();

      for (MeasureItem item : mMeasureItems) {
        float lx;
        float ly;

        // For a PIP window under zoom, the point is mapped into the zoomed, centered crop. For
        // example, zoom 2 and width 320 give p = 0.25, so x = 160 maps to (160 - 80) * 2 = 160.
        if (zoom > 1 && item.getType().equals(MeasurementTypes.PIP_WINDOW)) {
          float p = (1 - 1f / zoom) / 2;
          lx = (x - mImageWidth * p) * zoom;
          ly = (y - mImageHeight * p) * zoom;
        } else {
          lx = x;
          ly = y;
        }

        if (item.hit(lx, ly)) {
          int s = item.getMeasureSize();
          if (result == null || s < sizeResult) {
            if (result != null) {
              result.releaseEdit();
            }
            result = item;
            sizeResult = s;
          } else {
            item.releaseEdit();
          }
        }
      }
    }

    return result;
  }

  public Vector<MeasureItem> getMeasurementItems() {
    return mMeasureItems;
  }

  /**
   * Collects readout strings in the same type order as the overlay, passing whether the item's
   * type occurs more than once.
   */
  public Vector<String> getMeasurements() {
    final Vector<String> result = new Vector<String>();
    final int typeCount[] = getTypeCount(mMeasureItems);

    MeasureItem spot1 = null;
    MeasureItem spot2 = null;

    synchronized (mMeasureItems) {
      MeasurementTypes type = MeasurementTypes.SPOT;

      while (!type.equals(MeasurementTypes.PIP_WINDOW)) {
        if (type.equals(MeasurementTypes.REFERENCE) || type.equals(MeasurementTypes.ISOTHERM)) {
          type = type.getNext();
          continue;
        }

        for (MeasureItem item : mMeasureItems) {
          if (item.getType() != type) {
            continue;
          }

          int tc = typeCount[type.ordinal()];

          item.getMeasurement(result, tc > 1);

          if (type.equals(MeasurementTypes.SPOT)) {
            if (spot1 == null) {
              spot1 = item;
            } else if (spot2 == null) {
              spot2 = item;
            }
          }
        }// for (MeasureItem item : mMeasureItems)

        type = type.getNext();
      }// while (!type.equals(MeasurementTypes.PIP_WINDOW))
    }// synchronized (mMeasureItems)

    return result;
  }

  @Override
  public float getZoomFactor() {
    return SystemImage.getInstance(mContext).getZoomFactor();
  }

  @Override
  public void setImageDimensions(int width, int height) {
    mImageWidth = width;
    mImageHeight = height;
  }

  /**
   * Calls update() on every item while holding the list lock.
   */
  public void updateMeasurements() {
    synchronized (mMeasureItems) {
      for (MeasureItem item : mMeasureItems) {
        item.update();
      }
    }
  }
}
