/*
 * Draws measurement overlays onto a rendered thermal image and builds a text panel of their
 * readings. The public draw(Canvas, ...) sets a scale from the rendered size and resets the
 * per-frame reading table. It then walks the measurement list and sends each enabled item, by
 * runtime type, to a shape-specific draw. That draw translates to the item, draws its outline,
 * selection marks and label, and calls clampTemperature to store formatted readings at the item's
 * list index. The stored readings are then painted as stacked text lines, with the logo drawn
 * last; setRenderedSize must have been given nonzero sizes or nothing is drawn.
 */
package com.zentetor.flirone.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;

import com.zentetor.resources.AppResources;
import com.zentetor.flirone.sdk.measurements.AreaMeasurement;
import com.zentetor.flirone.sdk.measurements.CircleMeasurement;
import com.zentetor.flirone.sdk.measurements.LineMeasurement;
import com.zentetor.flirone.sdk.measurements.Measurement;
import com.zentetor.flirone.sdk.measurements.RectMeasurement;
import com.zentetor.flirone.sdk.measurements.SpotMeasurement;
import com.zentetor.flirone.sdk.measurements.TempUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * The paints and the reading table are mutable state shared by every call, so each draw call
 * rewrites them.
 */
public class OverlayRenderer {

    /**
     * Sensor grid size that measurement coordinates use, until setIRSize replaces it.
     */
    public final static int DEFAULT_IR_WIDTH = 240;
    public final static int DEFAULT_IR_HEIGHT = 320;
    public static int RECTHEIGHT = 50;
    public static int RECTWIDTH = 50;
    public static int CIRCLE_RADIUS = 30;

    /**
     * One measurement's formatted readings, plus flags choosing which of them appear in the stats
     * panel.
     */
    private class DisplayTemperature {
                private String m_Max;
                private String m_Min;
                private String m_Avg;
                private boolean m_isSpot;
                private Measurement m_meas;
                private boolean m_MinBool;
                private boolean m_MaxBool;
                private boolean m_AvgBool;

                   /**
                    * The strings come in avg, max, min order but the flags come in avg, min, max
                    * order, and callers must pass them that way.
                    */
                   public DisplayTemperature(String avg, String max, String min, boolean isSPot, Measurement meas, boolean AvgBool, boolean MinBool, boolean MaxBool){
                       m_Max = max;
                       m_Min = min;
                       m_Avg = avg;
                       m_isSpot = isSPot;
                       m_meas = meas;
                       m_MinBool = MinBool;
                       m_MaxBool = MaxBool;
                       m_AvgBool = AvgBool;
                   }
                   /**
                    * Builds "@"-separated lines: a kind-and-id header, then each enabled reading
                    * indented. For example, rect 2 with only avg visible gives "Rect 2@   Avg.
                    * <avg>@". Any other subclass gets no header line.
                    */
                   public String GetString()
                   {
                       String returnString = "";
                       if (m_meas instanceof SpotMeasurement) {
                                  returnString += "Spot " + m_meas.getId() + "@";
                           }
                           else if (m_meas instanceof CircleMeasurement) {
                                  returnString += "Circle " + m_meas.getId() + "@";
                                      }
                           else if (m_meas instanceof RectMeasurement) {
                                  returnString += "Rect " + m_meas.getId() + "@";
                                      }
                           else if (m_meas instanceof LineMeasurement) {
                                  returnString += "Line " + m_meas.getId() + "@";
                                      }
                       if(m_AvgBool)
                           returnString += "   Avg.  " + m_Avg + "@";
                       if(m_MaxBool)
                           returnString += "   Max.  " + m_Max + "@";
                       if(m_MinBool)
                           returnString += "   Min.  " + m_Min + "@";
                       return returnString;
                   }
                }
        /**
         * Indexed by the measurement's position in the list given to draw, and null slots are
         * skipped by the stats panel. Positions of 50 or more fall outside the array and throw.
         */
        private DisplayTemperature[] mMeasurementTemps ;
        private static int MAX_NUM_MEASUREMENTS = 50;
        private Bitmap mSpotImage;

        /**
         * Scratch rectangle reused by the spot draw for text measurement, so none is allocated per
         * frame.
         */
        private Rect mTextBounds = new Rect();

        private Paint mActivePaint;
        private Paint mBitmapPaint;
        private Paint mColdPaint;
        private Paint mHotPaint;
        private Paint mMeasurementPaint;
        private Paint mTextPaint;
    private Paint mLogoPaint;
    private Bitmap mLogo;
    private int mImageWidth;
    private int mImageHeight;
    private int mIRWidth = DEFAULT_IR_WIDTH;
    private int mIRHeight = DEFAULT_IR_HEIGHT;
    /**
     * When true, readings inside the displayable range get a "~" prefix.
     */
    private boolean mIsImageApprox = false;
    private static String AVG = "avg";
    private static String MAX = "max";
    private static String MIN = "min";

    private static final String FLIR_LOGO = "iVBORw0KGgoAAAANSUhEUgAAAHsAAAArCAYAAABYSfeIAAAAAXNSR0IArs4c6QAAAAZiS0dEAP8A/wD/oL2nkwAAAAlwSFlzAAALEgAACxIB0t1+/AAAAAd0SU1FB94HFg4zN2X67pkAAANWSURBVHja7Zy7axRRFIe/XYmSInFEFLGxsbNIrGwsVjvFxxYBCwv/AC1SiqUIGmwiIqYKFooIFoL4KIRsI0YUslaKD1R8FQpGi1iIuRa5Ict4Z+a+JmYm5weXJez53Zmdb8/ecx+koZTCQ8NAGxgHZhFVQg0P2MNAB1gPPANaArwaagaABhjSfyfyKOsFOw0aAV5P2FmgBXjNYBeBFuA1gW0LWoBXHLYraAFe0amXL+heuU7LVBmfz7H/hud1fPoO+by/gdfADPAUmAK6PrBjgPYBLrDD9Bw4A1zP6jsNO9HfkG0Rb8IWuMCOozvAUeBHHuxEZ/RQCTdgA1xgx9NjYA/wy1SglQlairbl1y5gzJTZZYO2zXDJ7H91HJgD1gBbgJ3AfqDfwvtHD8eflq6oVEe5a0Yp1VJKfffwXlFKYWhlyLV/PJtP3zZKDL6tSqlpS/9or7cJjOK2a9XV40FHv7p6RwMz1aXVUZ+BET39KtKO9JjddYCWjg3xivz1EXhpEddnKtBsQGTFhHhFftoMbLeI+2CCXQSkCFaI17UQymqrRQPAVWCdRewtmxW0qZ5pkgusEG8osEaE/ldaNX5IV+MDwEY9pWoDmyy8D4HdRbB7ob3zyEpfr8COp5/6i/HCBjbAEWAaeO9xMR+vwI5XrbeBJ6ZFlazs7OjsbHlkto9XYIfpCzAJnMewLp43ZndY2vVy2bkK8QpsP00Cl3R9NJ8X2CyABfbr2iFekVkPLGJGgMEi0GnYefvYRdBCvK7Zu5pWy44BjwpiBoG7wF5b2DYHFrKghXhF+ZrT069XBXH9wD0dmwvb5WRKGlqIV2Snb8A+4GtB3Frgpv5Zz4Q9jtsRpEVoLdyPLw3p661UKcu23HoDHCB1GMGgPuAGCydVjNV4ohdBhpfhpvNW1MqslmNPdRoR7t3GsyH1rA6ysARadAR8noW98Il0Zs9qAN3/CFpkp9saok0tdhk4YSrQygYuoONpAjhnGXsROGmaepUFXEDH1yngmmXsWeD04pidfjMB3kaqmmPveq32MTtdfd/Xz9dGY0W7XolkdH3ULAmUgK4Q7BBgArqCsH3ACegKw3YBKKBrANsGpICuEew8oAK6hrBNYAV0hdQI+A+Hh4ELAro6+gtdrRdsyGANtwAAAABJRU5ErkJggg==";

    /**
     * Decodes the Base64 constant into a bitmap; the constructor calls it once per renderer.
     */
    protected Bitmap decodeFlirLogo() {
        byte[] decodedByte = Base64.decode(FLIR_LOGO, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
    }

    private static final int LOGO_ALPHA = 100;
    /**
     * Both factors divide mScale: the hot/cold dot radius is mScale/50 and the selection mark size
     * is mScale/15.
     */
    static final int MIN_MAX_FACTOR = 50;
    static final int SELECTION_FACTOR = 15;
    static final int SHADOW_COLOR = 0x55000000;

    /**
     * Stays 0 until setScale gets a nonzero size, and draw treats 0 as "rendered size not set".
     */
    private float mScale = 0;

    /**
     * Creates every paint once; sizes that depend on the image are applied later in setScale.
     */
    public OverlayRenderer(Context c) {
        mSpotImage = BitmapFactory.decodeResource(c.getResources(), AppResources.DrawableIds.overlay_spotmeter);
        mLogo = decodeFlirLogo();

        mLogoPaint = new Paint();
        mLogoPaint.setFilterBitmap(true);
        mLogoPaint.setAlpha(LOGO_ALPHA);

        mBitmapPaint = new Paint();
        mBitmapPaint.setFilterBitmap(true);

        mActivePaint = new Paint();
        mActivePaint.setStyle(Paint.Style.FILL);
        mActivePaint.setColor(SHADOW_COLOR);

        mMeasurementPaint = new Paint();
        mMeasurementPaint.setColor(Color.WHITE);
        mMeasurementPaint.setStyle(Paint.Style.STROKE);
        mMeasurementPaint.setShadowLayer(1, 0, 0, Color.BLACK);

        mColdPaint = new Paint();
        mColdPaint.setStyle(Paint.Style.FILL);
        mColdPaint.setColor(Color.BLUE);

        mHotPaint = new Paint();
        mHotPaint.setStyle(Paint.Style.FILL);
        mHotPaint.setColor(Color.RED);

        mTextPaint = new Paint();
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setAntiAlias(true);

        mMeasurementTemps = new DisplayTemperature[MAX_NUM_MEASUREMENTS];
    }

    /**
     * Returns early when the scale is unchanged. For example, a 480x640 render gives scale 480, so
     * text size 16, shadow radius 3.2 and stroke width 2.4; the max with 1 keeps outlines visible
     * on very small images.
     */
    private void setScale(float scale) {
        if (mScale == scale) {
            return;
        }

        mScale = scale;
        float shadowSize = mScale / 150;

        mTextPaint.setTextSize(scale / 30);
        mTextPaint.setShadowLayer(shadowSize, 0, 0, SHADOW_COLOR);

        mMeasurementPaint.setStrokeWidth(Math.max(scale / 200, 1));
        mMeasurementPaint.setShadowLayer(shadowSize, 0, 0, SHADOW_COLOR);

        mColdPaint.setShadowLayer(shadowSize, 0, 0, SHADOW_COLOR);
        mHotPaint.setShadowLayer(shadowSize, 0, 0, SHADOW_COLOR);
    }

    private static int MEASUREMENT_TEXT_SIZE = 15;
    /**
     * Draws each stored reading's lines at x 0 with baselines at 15, 30, 45 and so on, using its
     * own fixed-size paint rather than the scaled one. Two rects showing two readings each give
     * six lines, the last at baseline 90.
     */
    void DisplayMeasurementStats(Canvas canvas) {
        StringBuilder  text = new StringBuilder();
        int x = 0;
        int y = MEASUREMENT_TEXT_SIZE;
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(MEASUREMENT_TEXT_SIZE);
        textPaint.setFakeBoldText(true);
        textPaint.setShadowLayer(1, 0, 0, Color.BLACK);
        for (DisplayTemperature m:mMeasurementTemps) {
            if(m != null) {
                // split drops the trailing empty string after the final "@", so no blank line is
                // drawn.
                String elements[] = m.GetString().split("@");
                for (int e = 0; e < elements.length; ++e) {
                    canvas.drawText(elements[e], x, y, textPaint);
                    y += MEASUREMENT_TEXT_SIZE;
                }
            }
        }
    }
   /**
    * Reads temperatures in Kelvin, formats them in the requested unit and stores a
    * DisplayTemperature at mtIndex. For Rect, Circle and Line the list is avg, max, min from the
    * area and its hot and cold spots. For any other type only avg is read, and max and min keep
    * their 0.0 start values. meas is cast to AreaMeasurement for area types, so callers pass the
    * same object as measurement.
    */
   void clampTemperature(Measurement measurement, TempUnit units, int mtIndex, Measurement meas)
   {
       ArrayList< Double > temperatures = new ArrayList< Double >();
       Double maxTemp = 0.0;
       Double avgTemp = 0.0;
       Double minTemp = 0.0;
       ArrayList< String > strTemps = new ArrayList< String >();
       Boolean isSpot = false;
       if (measurement instanceof RectMeasurement || measurement instanceof CircleMeasurement || measurement instanceof LineMeasurement) {
           // The cast holds because these three types are AreaMeasurement subtypes, as
           // drawHotAndCold's parameter also shows.
           AreaMeasurement areaMeas = (AreaMeasurement) measurement;
           maxTemp = areaMeas.getHotSpot().getTemperature(TempUnit.KELVIN);
           minTemp = areaMeas.getColdSpot().getTemperature(TempUnit.KELVIN);
           avgTemp = areaMeas.getTemperature(TempUnit.KELVIN);
           temperatures.add(avgTemp);
           temperatures.add(maxTemp);
       }
       else
       {
           isSpot = true;
           avgTemp = measurement.getTemperature(TempUnit.KELVIN);
           temperatures.add(avgTemp);
           temperatures.add(maxTemp);
       }
       temperatures.add(minTemp);
       // Readings outside 253.15..393.15 K are shown as bounds; outside 273.15..373.15 K without decimals
       for(Double t:temperatures) {
           double tempInKelvin = t;
           // For example, 300 K is within 273.15..373.15, so precision 1 gives "%.1f %s". 380 K
           // gets precision 0, giving "%.0f %s". 400 K becomes "> " plus the 393.15 K bound. Bound
           // strings always have zero decimals because both bounds lie outside the one-decimal
           // range, and they never get the "~".
           boolean tempOk = !(tempInKelvin > 373.15) && !(tempInKelvin < 273.15);
           int precision = tempOk ? 1 : 0;
           if (tempInKelvin > 393.15) {
               strTemps.add(String.format("> %." + precision + "f %s",
                       units.valueOf(393.15),
                       units.getSymbol()));
           } else if (tempInKelvin < 253.15) {
               strTemps.add(String.format("< %." + precision + "f %s",
                       units.valueOf(253.15),
                       units.getSymbol()));
           } else {
               String format = "%." + precision + "f %s";
               if (mIsImageApprox) {
                   format = "~" + format;
               }

               strTemps.add(String.format(format, units.valueOf(tempInKelvin), units.getSymbol()));
           }

       }
       // A spot shows only its average: the flags passed are avg true, min false, max false.
       if(isSpot)
       {
           boolean minBool = false;
           mMeasurementTemps[mtIndex] = new DisplayTemperature(strTemps.get(0),strTemps.get(1),strTemps.get(2),isSpot,meas,true,minBool,false);
           return;
       }
       // Area types take their visibility flags from the measurement's own getters.
       AreaMeasurement area = (AreaMeasurement)meas;
       boolean minBool = area.GetMinVisible();
       boolean maxBool = area.GetMaxVisible();
       boolean avgBool = area.GetAvgVisible();
       mMeasurementTemps[mtIndex] = new DisplayTemperature(strTemps.get(0),strTemps.get(1),strTemps.get(2), isSpot, meas, avgBool, minBool, maxBool);
   }
    /**
     * Draws into the given bitmap in place and returns that same bitmap, or null for a null
     * background. Android's Canvas constructor throws for an immutable bitmap, so it must be
     * mutable.
     */
    public Bitmap draw(Bitmap background, List<Measurement> measurements, TempUnit units) {
        if (background == null) {
            return null;
        }

        Canvas canvas = new Canvas(background);
        canvas.drawBitmap(background, 0, 0, null);

        draw(canvas, measurements, units);

        return background;
    }

    /**
     * The radius is half the sensor width times the x factor: width 40 at factor 2 gives radius
     * 40. The selection ring is stroked mScale/30 thick. The style is then set back to FILL
     * because the filled selection marks of other shapes use the same paint. The label sits one
     * text height below the circle.
     */
    void draw(Canvas canvas, CircleMeasurement measurement, TempUnit units, int mtIndex, Measurement meas) {
        prepareMeasurementDraw(canvas, measurement);

        float radius = measurement.getWidth() * getRenderXFactor() / 2;

        if (measurement.isSelected()) {
            mActivePaint.setStrokeWidth(mScale / 30);
            mActivePaint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(0, 0, radius, mActivePaint);
            mActivePaint.setStyle(Paint.Style.FILL);
        }

        canvas.drawCircle(0, 0, radius, mMeasurementPaint);

        canvas.drawText("C" + measurement.getId(), 0, radius + mTextPaint.getTextSize(), mTextPaint);
        clampTemperature(measurement, units, mtIndex, meas);
        // The restore comes before drawHotAndCold, so the dots are placed in full-image
        // coordinates, not relative to the circle.
        canvas.restore();

        drawHotAndCold(canvas, measurement);
    }

    /**
     * From the translated origin, the line runs right when horizontal and down otherwise. When
     * selected, a square of side mScale/15 is centered on its midpoint: at scale 480 that is a 32
     * px square, 16 px each side of the center.
     */
    void draw(Canvas canvas, LineMeasurement measurement, TempUnit units, int mtIndex, Measurement meas) {
        prepareMeasurementDraw(canvas, measurement);

        float x = 0;
        float y = 0;

        if (measurement.isHorizontal()) {
            x = measurement.getWidth() * getRenderXFactor();
        } else {
            y = measurement.getHeight() * getRenderYFactor();
        }

        canvas.drawLine(0, 0, x, y, mMeasurementPaint);

        if (measurement.isSelected()) {
            int selectionScale = (int) (mScale / SELECTION_FACTOR);
            int centerX = (int) (x / 2);
            int centerY = (int) (y / 2);
            int halfSelection = selectionScale / 2;

            Rect r = new Rect(centerX - halfSelection, centerY - halfSelection, centerX + halfSelection, centerY + halfSelection);

            canvas.drawRect(r, mActivePaint);
        }
        clampTemperature(measurement, units, mtIndex, meas);
        canvas.restore();

        drawHotAndCold(canvas, measurement);
    }

    /**
     * The rectangle spans from its translated origin by width and height scaled into render
     * pixels.
     */
    void draw(Canvas canvas, RectMeasurement measurement, TempUnit units, int mtIndex, Measurement meas) {
        prepareMeasurementDraw(canvas, measurement);

        float right = measurement.getWidth() * getRenderXFactor();
        float bottom = measurement.getHeight() * getRenderYFactor();

        canvas.drawRect(0, 0, right, bottom, mMeasurementPaint);

        // One square of side mScale/15 is moved around the corners: top-left, offset to top-right,
        // offset down to bottom-right, then offsetTo bottom-left.
        if (measurement.isSelected()) {
            int scale = (int) mScale / SELECTION_FACTOR;
            Rect r = new Rect(0, 0, scale, scale);
            canvas.drawRect(r, mActivePaint);
            r.offset((int) (right - r.width()), 0);
            canvas.drawRect(r, mActivePaint);
            r.offset(0, (int) (bottom - r.height()));
            canvas.drawRect(r, mActivePaint);
            r.offsetTo(0, (int) (bottom - r.height()));
            canvas.drawRect(r, mActivePaint);
        }
        clampTemperature(measurement, units, mtIndex, meas);
        // A baseline at minus the descent puts the label's lowest pixels on the rectangle's top
        // edge.
        canvas.drawText("R" + measurement.getId(), 0, -mTextPaint.getFontMetrics().descent, mTextPaint);
        canvas.restore();

        drawHotAndCold(canvas, measurement);
    }

    /**
     * The inner save/scale draws the spot image and selection square at spotScale, making the
     * image mScale/4 wide (120 px at scale 480). base is mScale/32.
     */
    void draw(Canvas canvas, SpotMeasurement measurement, TempUnit units, int mtIndex, Measurement meas) {
        prepareMeasurementDraw(canvas, measurement);

        float spotSize = mSpotImage.getWidth();
        float spotScale = mScale / spotSize / 4;

        canvas.save();
        canvas.scale(spotScale, spotScale);

        if (measurement.isSelected()) {
            // This size is in scaled coordinates, so on screen it is multiplied by spotScale as
            // well.
            int selectionScale = (int) mScale / SELECTION_FACTOR;

            canvas.drawRect(-selectionScale, -selectionScale, selectionScale, selectionScale, mActivePaint);
        }

        canvas.drawBitmap(mSpotImage, -spotSize / 2, -spotSize / 2, mMeasurementPaint);
        canvas.restore();

        float base = spotSize * spotScale / 8;

        float x = base;
        float y = base + mTextPaint.getTextSize();
        clampTemperature(measurement, units, mtIndex, meas);
        mTextPaint.getTextBounds("asdf", 0, "asdf".length(), mTextBounds);
        // After the translate, the clip bounds are relative to the spot. The label therefore flips
        // left or above when it would pass the right or bottom edge of the rendered area.
        if (x + mTextBounds.width() > canvas.getClipBounds().right) {
            x = -(base + mTextBounds.width());
        }

        if (y > canvas.getClipBounds().bottom) {
            y = -base;
        }

        canvas.drawText("S" + measurement.getId(), x, y, mTextPaint);
        // Matches the save made in prepareMeasurementDraw.
        canvas.restore();
    }

    /**
     * Returns early for a null canvas or a zero scale. A new table each call drops readings of
     * items removed since the last frame. The clip keeps everything inside the rendered area. The
     * order is shapes, then the text panel, then the logo, so the logo draws over both.
     */
    public void draw(Canvas canvas, List<Measurement> measurements, TempUnit units) {
        if (canvas == null) {
            return;
        }

        setScale(Math.min(mImageWidth, mImageHeight));
        if (mScale == 0) {
            return;
        }

        mMeasurementTemps =  new DisplayTemperature[MAX_NUM_MEASUREMENTS];

        canvas.clipRect(0, 0, mImageWidth, mImageHeight);

        drawMeasurements(canvas, measurements, units);
        DisplayMeasurementStats(canvas);
        drawFlirLogo(canvas);
    }

    /**
     * At scale 480 the logo is scaled 0.6. It is placed half its own height in from the top-left
     * corner, so the margin scales with it.
     */
    void drawFlirLogo(Canvas canvas) {
        canvas.save();
        float logoScale = mScale / 800;
        canvas.scale(logoScale, logoScale);
        canvas.drawBitmap(mLogo, mLogo.getHeight() / 2, mLogo.getHeight() / 2, mLogoPaint);
        canvas.restore();
    }

    /**
     * A dot is drawn only for an enabled spot whose Kelvin reading is above 0, so a zero reading
     * draws nothing.
     */
    void drawHotAndCold(Canvas canvas, AreaMeasurement measurement) {
        Measurement cold = measurement.getColdSpot();
        if (cold.isEnabled() && cold.getTemperature(TempUnit.KELVIN) > 0) {
            float x = cold.getX() * getRenderXFactor();
            float y = cold.getY() * getRenderYFactor();
            canvas.drawCircle(x, y, mScale / (MIN_MAX_FACTOR), mColdPaint);
        }

        Measurement hot = measurement.getHotSpot();
        if (hot.isEnabled() && hot.getTemperature(TempUnit.KELVIN) > 0) {
            float x = hot.getX() * getRenderXFactor();
            float y = hot.getY() * getRenderYFactor();
            canvas.drawCircle(x, y, mScale / MIN_MAX_FACTOR, mHotPaint);
        }
    }

    /**
     * indexOf returns the first match, so one object listed twice shares one table slot. A
     * disabled item clears its slot.
     */
    void drawMeasurements(Canvas canvas, List<Measurement> measurements, TempUnit units) {
        if (measurements == null) {
            return;
        }

        for (Measurement meas:measurements) {
            int mtIndex = measurements.indexOf(meas);

            if (meas.isEnabled()) {
                if (meas instanceof SpotMeasurement) {
                    SpotMeasurement spot = (SpotMeasurement) meas;
                    draw(canvas, spot, units, mtIndex, meas);
                } else if (meas instanceof CircleMeasurement) {
                    CircleMeasurement circ = (CircleMeasurement) meas;
                    draw(canvas, circ, units, mtIndex, meas);
                } else if (meas instanceof RectMeasurement) {
                    RectMeasurement area = (RectMeasurement) meas;
                    draw(canvas, area, units, mtIndex, meas);
                } else if (meas instanceof LineMeasurement) {
                    LineMeasurement line = (LineMeasurement) meas;
                    draw(canvas, line, units, mtIndex, meas);
                }
            }
            else
            {
                mMeasurementTemps[mtIndex] = null;
            }
        }
    }

    /**
     * Maps sensor x to render pixels: 480 rendered over 240 sensor gives 2.0, so sensor x 100 is
     * drawn at 200. A zero sensor width makes the float division infinite.
     */
    public float getRenderXFactor() {
        return (float)mImageWidth / mIRWidth;
    }

    public float getRenderYFactor() {
        return (float)mImageHeight / mIRHeight;
    }

    /**
     * Pushes a canvas state that each shape draw must pop with exactly one restore.
     */
    protected void prepareMeasurementDraw(Canvas canvas, Measurement measurement) {
        canvas.save();
        canvas.translate(measurement.getX() * getRenderXFactor(), measurement.getY() * getRenderYFactor());
    }

    /**
     * Changes the factors on the next draw; measurement coordinates are read as positions on this
     * grid.
     */
    public void setIRSize(int width, int height) {
        mIRWidth = width;
        mIRHeight = height;
    }

    /**
     * Applies to readings formatted from the next draw on.
     */
    public void setIsImageApprox(boolean isApprox) {
        mIsImageApprox = isApprox;
    }

    /**
     * Sets the clip area, and its smaller side becomes the scale for all paint and mark sizes.
     */
    public void setRenderedSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
    }
}
