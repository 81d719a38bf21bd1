package com.zentetor.flirsdk.measurement;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.zentetor.resources.AppResources;
import com.zentetor.resources.AppResources.StringResources;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.instrument.interfaces.Units;
import com.zentetor.flirsdk.instrument.interfaces.VideoSize;
import com.zentetor.flirsdk.logging.data.LogValueAverage;
import com.zentetor.flirsdk.plotting.Plotable;
import com.zentetor.flirsdk.plotting.Plotter;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.flirsdk.tools.Utils;

import java.util.Vector;

/**
 * Abstract Measurement class to represent different measuring elements. All Measurement shapes are
 * defined in this class. A measurement can be drawn, deleted, edited and has stored measurement
 * values.
 */
public abstract class Measurement extends Plotable {

    public enum EditMode {
        NONE,
        RESIZE_TL,
        RESIZE_TR,
        RESIZE_BL,
        RESIZE_BR,
        RESIZE_RADIUS,
        MOVE,
        DELETE,
        PARAMS
    }

    private static final String STRING_SPACE = " ";

    protected static final String STRING_EMPTY = "";
    protected static final String STRING_INVALID_MEASUREMENT = "~ ";

    private static final String TAG = Measurement.class.getSimpleName();

    private static final int DEFAULT_SCALE = 40;
    private static final int DEFAULT_MIN_CIRCLE_RADIUS = 15;
    protected static final int DEFAULT_CORNER_SIZE = 20;

    protected static final float INDENT_CAMERA = 8.5f;

    public static final int REMOTE_MODIFY_DELAY = 800;

    // scalefactor to show a good size
    public static final float SCALE_FACTOR = 0.5f;

    public static final float DEFAULT_ZOOM_FACTOR = 1.0F;
    // default factor for startup
    private static final float DEFAULT_STARTUP_SCALE = 1.0f;

    private static final float METER_TO_FOOT_CONVERSION_RATE = 3.28084f;
    
    public static final int FONT_SIZE_READING = 10;
    private static final int FONT_SIZE_DEFAULT = 9;

    protected boolean mIsEditing = false;
    protected MeasurementTypes mType = MeasurementTypes.UNKNOWN;

    // position/size of the measurement
    protected int mId;
    protected float mPosX, mPosY;
    protected float mWidth, mHeight;
    protected float mPosEndX, mPosEndY;

    protected int mMinX, mMinY;

    protected int mMaxX, mMaxY;

    protected float mTempMin;
    protected float mTempAvg;
    protected float mTempMax;

    protected boolean mVertical = false;

    // mask with functions to be calculated for measurement
    protected int mCalcMask;

    // is added for deletion
    protected boolean mIsDeleted = false;

    // movement mode while editing elements
    protected EditMode mEditMode = EditMode.NONE;

    // underlying graphics to be converted into a plot.
    protected boolean mIsGraph = false;

    // simply a counter value, of which array points actually have data?
    protected int mGraphLength = 0;

    // calculated optional calculated areas/distances
    protected Float mDimArea, mDimLength, mDimRadius, mDimWidth, mDimHeight;

    // optional flag to decide if temperature values are
    // marked invalid, loaded from log file.
    protected boolean mIsMeasurementValid = true;
    protected String mTempMaxValid = STRING_EMPTY;
    protected String mTempMinValid = STRING_EMPTY;
    protected String mTempAvgValid = STRING_EMPTY;

    protected String mTempValid = STRING_EMPTY;
    protected boolean mHasSpotValue = false;

    protected LogValueAverage mLogValueAverage = new LogValueAverage();
    protected MeasurementFunctionMask mPlotMaskType = MeasurementFunctionMask.NONE;

    private int mAvgPlotColor;
    private int mMinPlotColor;
    private int mMaxPlotColor;

    // Private stuff
    private float mTranslationX, mTranslationY;
    private Paint mPaintLight, mPaintLightFill, mPaintDeleteFill, mPaintDark, mPaintTransp,
            mPaintID, mPaintEdit, mPaintTranspCircle;

    private Paint mPaintMin, mPaintMax;
    private Path mMinMaxMarkerPath;

    private Paint mPaintReading;
    private Paint mPaintReadingBold;

    private boolean mEnabled = true; // state for PIP to be visible or not

    private Path mPath; // helper to store arrow form

    // Azimuth of mouse position for circle editing
    private float mEditAngle = (float) Math.PI;
    private boolean mModified = false;

    protected short[] mGraphData = null;

    private float[] mGraphPoints = null;
    private Paint mGraphPaint;

    private float mCurrentScale = 0.0f;
    private int mCornerSize = DEFAULT_CORNER_SIZE;
    private int mMinCircleRadius = DEFAULT_MIN_CIRCLE_RADIUS;

    private Bitmap mToDelete;
    private Rect mDeleteSrc;
    private final Rect mDeleteTarget = new Rect();
    private Paint mPaintIcon;
    protected Context mContext; // android context

    /**
     * Instantiates a new Measurement.
     * 
     * @param context application context
     * @param type measurement type
     * @param id measurement id
     * @param x x of widget
     * @param y y of widget
     * @param w width of the widget
     * @param h height of the widget
     * @param mask measurement values to show
     */
    public Measurement(final Context context, MeasurementTypes type, int id, int x, int y, int w,
            int h, int mask) {
        mContext = context;
        mType = type;
        mCalcMask = mask;
        mId = id;

        switch (mType) {
            case CIRCLE:
                // For a circle, x and y are the center and w is the diameter; h is ignored.
                // Integer halving drops odd pixels, so w = 61 gives a radius of 30 and a width of
                // 60.
                int radius = w / 2;
                mPosX = x - radius;
                mPosY = y - radius;
                mWidth = radius * 2;
                mHeight = radius * 2;
                break;
            case RECT:
            case PIP_WINDOW:
                mPosX = x;
                mPosY = y;
                mWidth = w;
                mHeight = h;
                mPosEndX = x + w;
                mPosEndY = y + h;
                break;
            case SPOT:
                mPosX = x;
                mPosY = y;
                mWidth = mCornerSize * 2;
                mHeight = mCornerSize * 2;
                break;
            case LINE:
                mPosX = x;
                mPosY = y;
                // For a line, w and h are the end coordinates rather than a size. A line counts as
                // vertical only when both x values match.
                mPosEndX = w;
                mPosEndY = h;
                mVertical = (mPosX == mPosEndX) ? true : false;
                break;
            case ISOTHERM:
                Log.i(TAG, "FLIR: Created Isotherm measurement");
                break;
            default:
                Log.i(TAG, "FLIR: Created unknown Measurement type: " + mType);
                break;
        }
        // mCurrentScale starts at 0, so this first call always runs init(). The paints and paths
        // used by draw and drawMeasurement are created there.
        setScale(DEFAULT_STARTUP_SCALE, DEFAULT_ZOOM_FACTOR);
    }

    /**
     * Returns current type identifier, determined by the selected tool and menu toggles for this
     * measurement.
     * 
     * @return measurement identifier. Plotable interface.
     */
    @Override
    public int getChannelIdentifier() {
        return 0;
    }

    /**
     * See {@link Plotable#getChannelName(Context)} This implementation returns the measurement's
     * name
     */
    @Override
    public String getChannelName(final Context context) {
        return getLogName();
    }

    @Override
    public int getColor() {
        int c;
        // Each plotted function keeps its own color. setColor stores colors by the same switch, so
        // set and get must use the same mask type.
        switch (mPlotMaskType) {
            case MINIMUM:
                c = mMinPlotColor;
                break;
            case MAXIMUM:
                c = mMaxPlotColor;
                break;
            case AVERAGE:
                c = mAvgPlotColor;
                break;
            default:
                c = super.getColor();
                break;
        }

        return c;
    }

    /**
     * Gets the unit of the measurement data.
     * 
     * @param context application context
     * @return measurement unit. See {@link EsQuantity}
     */
    @Override
    public String getDisplayedUnit(final Context context) {
        return EsQuantity.ES_QUANTITY_TEMPERATURE.getLocalizedUnit(mContext);
    }

    /**
     * Gets the font paint type of the measurement.
     * 
     * @return the font paint
     */
    public Paint[] getFontPaints() {
        // Copies are returned, so callers can change them without affecting the paints used here.
        Paint[] paints = new Paint[] {
                new Paint(mPaintReading), new Paint(mPaintReadingBold)
        };
        return paints;
    }

    /**
     * Formats readings in distance or area, depending on the measurement type.
     * 
     * @param value value to format
     * @param labels Type of Tool (AREA or LENGTH).
     * @param precision precision of decimal values.
     * @return formatted string
     */
    @SuppressLint({
        "DefaultLocale"
    })
    public String getFormattedDimensionReadings(float value, ToolLabels labels, int precision) {
        String unit = "";

        boolean isMetric = Units.isMetric(mContext,
                mContext.getString(StringResources.key_distance_unit_preference));

        if (labels == ToolLabels.LENGTH) {
            if (isMetric) {
                unit = mContext.getString(StringResources.MeasurementValueTypeAreaMeter);
            } else {
                unit = mContext.getString(StringResources.MeasurementValueTypeAreaFoot);
                value *= METER_TO_FOOT_CONVERSION_RATE;
            }
        } else if (labels == ToolLabels.AREA) {
            if (isMetric) {
                unit = mContext.getString(StringResources.MeasurementValueTypeAreaSquareMeter);
            } else {
                unit = mContext.getString(StringResources.MeasurementValueTypeAreaSquareFoot);
                // Area converts with the square of the rate. For example, 2 m² becomes about
                // 21.528 ft².
                value = value * METER_TO_FOOT_CONVERSION_RATE * METER_TO_FOOT_CONVERSION_RATE;
            }
        }

        // The default locale decides the decimal separator. With precision 3 and 1.5 m, the result
        // is "1.500 m" in an English locale.
        return String.format("%." + precision + "f %s", value, unit); // Localized
    }

    /**
     * Formats readings in local temperature unit.
     * 
     * @param value value to format
     * @return formatted string
     */
    @SuppressLint({
        "DefaultLocale"
    })
    public String getFormattedReadings(float value) {
        return getFormattedReadings(value, 1, null);
    }

    /**
     * Formats readings with the given unit appended if passed, else without unit.
     * 
     * @param value value to format
     * @param precision decimal precision
     * @param unit temperature unit: kelvin, celsius, fahrenheit
     * @return formatted string
     */
    @SuppressLint({
        "DefaultLocale"
    })
    public String getFormattedReadings(float value, int precision, String unit) {
        String text_format = "%." + precision + "f";

        if (unit == null) {
            return String.format(text_format, value);
        } else {
            return String.format(text_format + " " + unit, value);
        }
    }

    /**
     * Gets the long version of the plotable elements name. This is used in the plotter legend.
     * 
     * @param context application context
     * @return name of plot element
     */
    @Override
    public String getFullChannelName(final Context context) {
        if (mType == MeasurementTypes.SPOT) {
            return getLogName();
        }

        switch (mPlotMaskType) {
            case MINIMUM:
                return getLogName() + " "
                        + mContext.getResources().getString(StringResources.meas_minimum);
            case MAXIMUM:
                return getLogName() + " "
                        + mContext.getResources().getString(StringResources.meas_maximum);
            case AVERAGE:
            default:
                return getLogName() + " "
                        + mContext.getResources().getString(StringResources.meas_average);
        }
    }

    /**
     * Gets measurement ID.
     * 
     * @return unique plotable measurement id of this plotable.
     */
    public int getID() {
        return mId;
    }

    public String getLabel(boolean hasNumber) {
        // This maps by ordinal, so the leading ToolLabels entries must stay in the same order as
        // MeasurementTypes.
        String label = ToolLabels.values()[mType.ordinal()].getName(mContext);
        if (hasNumber)
            label += " " + mId;

        return label;
    }

    public int getMask() {
        return mCalcMask;
    }

    /**
     * Retrieves the measure size.
     * 
     * @return the measure size
     */
    public int getMeasureSize() {
        int size = 0;
        if (mType == MeasurementTypes.PIP_WINDOW) {
            size = (int) ((mPosEndX - mPosX) * (mPosEndY - mPosY));
        } else if (mType == MeasurementTypes.CIRCLE) {
            // This is the ellipse area from width and height. For example, a 60 px diameter gives
            // (int) (3600 / 4 * π) = 2827.
            size = (int) (mWidth * mHeight / 4.0F * Math.PI);
        } else if (mType == MeasurementTypes.RECT) {
            size = (int) (mWidth * mHeight);
        }
        return size;
    }

    /**
     * Gets measurement path representation string.
     * 
     * @return measurement path
     */
    public String getPath() {
        return mType.getPath(mId);
    }

    /**
     * Plotable checksum retriever.
     * 
     * @return checksum measurement as integer
     */
    @Override
    public int getPlotableLogChecksum() {
        return 0;
    }

    /**
     * Gets value precision..
     * 
     * @return value precision
     */
    @Override
    public int getPrecision() {
        return 1;
    }

    /**
     * Gets measurement {@link EsQuantity} type.
     * 
     * @return quantity type of measurement
     */
    @Override
    public EsQuantity getQuantity() {
        return EsQuantity.ES_QUANTITY_TEMPERATURE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getRawValue() {
        return mTempAvg;
    }

    /**
     * Overridable label appended to the readings of the given function; empty by default.
     * 
     * @param mask the measurement function, or null for a spot value
     * @return the label to append
     */
    protected String getRemoteLabel(MeasurementFunctionMask mask) {
        return STRING_EMPTY;
    }

    public float getScale() {
        // This undoes SCALE_FACTOR, so the value returned is the uiScale that was last passed to
        // setScale.
        return mCurrentScale / SCALE_FACTOR;
    }

    /**
     * Gets short channel name.
     * 
     * @param context application context
     * @return the short channel name
     */
    @Override
    public String getShortChannelName(final Context context) {
        return getChannelName(context);
    }

    public float[] getState(float[] point) {
        // The caller's array is reused when it holds at least six floats; otherwise a new one is
        // returned. The order is x, y, width, height, endX, endY, the same order setState reads.
        if (point == null || point.length < 6)
            point = new float[6];

        point[0] = mPosX;
        point[1] = mPosY;
        point[2] = mWidth;
        point[3] = mHeight;
        point[4] = mPosEndX;
        point[5] = mPosEndY;

        return point;
    }

    /**
     * Gets the current system time.
     * 
     * @return the timestamp in milliseconds
     */
    @Override
    public long getTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Gets the plotted temperature value (minimum, maximum or average) in the local unit.
     * 
     * @return the translated temperature value
     */
    @Override
    public synchronized double getTranslatedValue(final Context context) {
        double value = mTempAvg;
        switch (mPlotMaskType) {
            case MINIMUM:
                value = mTempMin;
                break;
            case MAXIMUM:
                value = mTempMax;
                break;
        }
        // Any plot mask other than MINIMUM or MAXIMUM, including NONE, plots the average.
        value = EsQuantity.ES_QUANTITY_TEMPERATURE.getLocalizedValue(mContext, value, false);
        return value;
    }

    /**
     * Gets geometry type ({@link MeasurementTypes}) of measurement.
     * 
     * @return the measurement type
     */
    public MeasurementTypes getType() {
        return mType;
    }

    /**
     * Checks if tap is inside bounds of measurement. Instantly sets the movement mode to
     * a vertice if Circle or Rectangle edge is tapped, to Move if tapped in the interior. Can
     * delete measurement if initiated, if the Cross is tapped.
     * 
     * @param x tap point x
     * @param y tap point y
     * @return true, if tap is inside boundary
     */
    public boolean hit(float x, float y) {
        // A disabled PIP window ignores taps. The type check below uses the MeasurementTypes
        // declaration order, so only types declared up to LINE, plus PIP_WINDOW, can be hit.
        if (!mEnabled)
            return false;

        // only measurements up to LINE and the PIP window can be hit
        if (mType.compareTo(MeasurementTypes.LINE) > 0 && !mType.equals(MeasurementTypes.PIP_WINDOW))
            return false;

        mModified = false;
        // While in DELETE mode, a tap on the delete icon rectangle deletes the measurement. That
        // rectangle is the same one draw() paints the icon into.
        if (mEditMode.equals(EditMode.DELETE) && mDeleteTarget.contains((int) x, (int) y)) {
            this.delete();
            return true;
        }

        float centerX, centerY, len_a, len_b, len_c;
        float radius;

        switch (mType) {
            case CIRCLE:
                centerX = getCenterX();
                centerY = getCenterY();
                len_a = centerX - x;
                len_b = centerY - y;

                radius = mWidth / 2;
                len_c = len_a * len_a + len_b * len_b;
                float delta = Math.abs(len_c - radius * radius);

                // len_c is the squared distance from the tap to the center, so no square root is
                // needed. A tap counts as a radius grab when it lies beyond half the radius and
                // its squared distance is within 3 * cornerSize² of radius². For example, with
                // radius 60 and cornerSize 40, the squared distance must be above 900 and between
                // -1200 and 8400. Taps farther out than the radius miss the circle entirely.
                if (len_c > radius * radius / 4 && delta < mCornerSize * mCornerSize * 3) {
                    mEditMode = EditMode.RESIZE_RADIUS;
                    mTranslationX = x;
                    mTranslationY = y;
                    return true;
                } else if (len_c > radius * radius)
                    return false;
                break;

            case LINE:
                // A tap hits the line within cornerSize / 2 across it, using integer halving.
                // Position along the line is not checked, because the line spans the whole image.
                boolean lineHit = (mVertical) ? ((x > mPosX - mCornerSize / 2) && (x < mPosX
                        + mCornerSize / 2)) : ((y > mPosY - mCornerSize / 2) && (y < mPosY
                        + mCornerSize / 2));
                if (lineHit)
                    mEditMode = EditMode.MOVE;

                return lineHit;
            case PIP_WINDOW:
                mWidth = mPosEndX - mPosX;
                mHeight = mPosEndY - mPosY;
                break;
            case SPOT:
                // A spot's position is its center. Shifting the tap by cornerSize lets the box
                // test below check a 2 * cornerSize square centered on the spot. For example, with
                // mPosX 100 and cornerSize 40, taps with x between 60 and 140 hit.
                x = x + mCornerSize;
                y = y + mCornerSize;
                mWidth = mCornerSize * 2;
                mHeight = mCornerSize * 2;
                break;
        }

        boolean insideElement = ((x > mPosX) && (x < (mPosX + mWidth)) && (y > mPosY) && (y < (mPosY + mHeight)));

        if (insideElement) {
            mEditMode = EditMode.MOVE;
            if (mType.equals(MeasurementTypes.RECT) || mType.equals(MeasurementTypes.PIP_WINDOW)) {
                // PIP corner zones use the same width ratio as update(), so grab zones and resize
                // limits agree.
                float scale = (mType.equals(MeasurementTypes.PIP_WINDOW)) ?
                        ((float) VideoSize.LARGE.getWidth() / getImageSize()[0]) : 1;
                float size = mCornerSize / scale;
                boolean isLeft = (x < mPosX + size);
                boolean isRight = (x > (mPosX + mWidth - size));
                boolean isTop = (y < mPosY + size);
                boolean isBottom = (y > (mPosY + mHeight - size));

                // When the shape is narrower than two zones, a tap can count as both left and
                // right. The right-side mode is assigned last, so it wins. A tap outside the
                // corner zones stays in MOVE.
                if (isTop) {
                    if (isLeft)
                        mEditMode = EditMode.RESIZE_TL;
                    if (isRight)
                        mEditMode = EditMode.RESIZE_TR;
                } else if (isBottom) {
                    if (isLeft)
                        mEditMode = EditMode.RESIZE_BL;
                    if (isRight)
                        mEditMode = EditMode.RESIZE_BR;
                }

                // This stores the edge nearest the tap as the drag anchor.
                mTranslationX = isLeft ? mPosX : mPosX + mWidth;
                mTranslationY = isTop ? mPosY : mPosY + mHeight;
            }
        }

        return insideElement;
    }

    /**
     * Returns true when a calculated area is available and positive, so it can be shown.
     * 
     * @return true, if area calculation is valid
     */
    public boolean isAreaCalculationValid() {
        return mDimArea != null && mDimArea > 0;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    public boolean isGraph() {
        return mIsGraph;
    }

    /**
     * Returns true when a calculated length is available and positive, so it can be shown.
     * 
     * @return true, if length calculation is valid
     */
    public boolean isLengthCalculationValid() {
        return mDimLength != null && mDimLength > 0;
    }

    public boolean isModified() {
        return mModified;
    }

    @Override
    protected synchronized void plot() {
        if (mType.compareTo(MeasurementTypes.LINE) <= 0) {
            Plotter plotter = getPlotter();
            if (plotter != null)
                plotter.plot(this);
        }
    }

    /**
     * Sets a calculation function of the mask on or off.
     * 
     * @param flag function to change
     * @param isEnabled new state of the function
     */
    private void setMaskToValue(MeasurementFunctionMask flag, boolean isEnabled) {

        // XOR flips the bit, so it is only applied when the current state differs from the one
        // requested. Calling this twice with the same value leaves the mask unchanged.
        if (flag.isFlagSet(mCalcMask) != isEnabled)
            mCalcMask = mCalcMask ^ flag.getMask();
    }

    public void setPosition(float x, float y) {
        mPosX = x;
        mPosY = y;
    }

    public void setEnabled(boolean enable) {
        // Only the PIP window can be disabled. Disabling it also ends any edit in progress, so no
        // handles stay active.
        if (mType.equals(MeasurementTypes.PIP_WINDOW)) {
            mEnabled = enable;
            if (!mEnabled)
                releaseEdit();
        }
    }

    /**
     * Sets the scale. Creates a relative equal scale for any screen size.
     * 
     * @param uiScale the new scale
     * @param zoom the font scale factor
     */
    public void setScale(float uiScale, float zoom) {
        if (mCurrentScale != (uiScale * SCALE_FACTOR)) {
            mCurrentScale = uiScale * SCALE_FACTOR;
            // Handle and radius limits are stored in view units that shrink as the scale grows.
            // uiScale 1 gives mCurrentScale 0.5, a corner size of 40 and a minimum radius of 30.
            // init() rebuilds every paint and path, so it only runs when the scale actually
            // changes.
            mMinCircleRadius = (int) (DEFAULT_MIN_CIRCLE_RADIUS / mCurrentScale);
            mCornerSize = (int) (DEFAULT_CORNER_SIZE / mCurrentScale);
            init(zoom);
        }
    }

    public void setState(final float[] state) {
        // Any array that is not exactly six long is ignored, and the state stays unchanged.
        if (state == null || state.length != 6)
            return;

        mPosX = state[0];
        mPosY = state[1];
        mWidth = state[2];
        mHeight = state[3];
        mPosEndX = state[4];
        mPosEndY = state[5];
    }

    public void setTextScale(float scale, float zoom) {
        // Reading text follows the zoom; the id text does not.
        mPaintID.setTextSize(FONT_SIZE_DEFAULT / scale);
        mPaintReading.setTextSize(FONT_SIZE_READING / scale * zoom);
        mPaintReadingBold.setTextSize(FONT_SIZE_READING / scale * zoom);
    }

    // only for LINE measurement; changes align mode x-coordinate if vertical, y if horizontal
    public void setVertical(final boolean vertical) {

        if (mType.equals(MeasurementTypes.LINE)) {
            mVertical = vertical;
            if (mVertical) {
                // Snapping uses the current image size. A vertical line keeps its x and spans rows
                // 0 to height - 1. A horizontal line keeps its y and spans columns 0 to width - 1.
                int[] size = getImageSize();
                mPosY = 0;
                mPosEndY = size[1] - 1;
                mPosEndX = mPosX;
            } else {
                int[] size = getImageSize();
                mPosX = 0;
                mPosEndX = size[0] - 1;
                mPosEndY = mPosY;
            }
        }
    }

    @Override
    public String toString() {
        return "MeasureItem = [ mType = " + mType + ", mPosX = " + mPosX + ", mPosY = " + mPosY
                + ", mWidth = " + mWidth + ", mHeight = " + mHeight + ", mPosEndX = " + mPosEndX
                + ", mPosEndY = " + mPosEndY + " ]";
    }

    /**
     * Mutate the size and/or the delta position of the measurement.
     * 
     * @param deltaX delta x
     * @param deltaY delta y
     */
    public void update(float deltaX, float deltaY) {
        // make sure line movement is only vertical or horizontal
        if (mType.equals(MeasurementTypes.LINE)) {
            if (mVertical) {
                deltaY = 0;
            } else {
                deltaX = 0;
            }
        }

        // Image size comes from the subclass. It is read on every update so the clamps follow the
        // current image.
        int[] imgSize = getImageSize();
        final int width = imgSize[0];
        final int height = imgSize[1];
        mTranslationX = mTranslationX + deltaX;
        mTranslationY = mTranslationY + deltaY;

        // For the PIP window, the handle size is divided by the ratio of the VideoSize.LARGE width
        // to the image width. The same rule is used in hit(), so drag limits match the corner
        // zones that started the drag.
        float scale = (mType.equals(MeasurementTypes.PIP_WINDOW)) ?
                ((float) VideoSize.LARGE.getWidth() / width) : 1;
        float cornerSize = mCornerSize / scale;

        // adjust depending on movement mode
        switch (mEditMode) {
            case MOVE:
                mPosX += deltaX;
                mPosY += deltaY;
                mPosEndX += deltaX;
                mPosEndY += deltaY;
                if (mType == MeasurementTypes.LINE) {
                    if (mVertical)
                        mMinX = mMaxX = (int) mPosX;
                    else
                        mMinY = mMaxY = (int) mPosY;
                }
                break;
            case RESIZE_TL:
                mPosX += deltaX;
                mPosY += deltaY;
                mWidth -= deltaX;
                mHeight -= deltaY;

                // Width and height never drop below two handle sizes, so the corner handles cannot
                // overlap. On the top and left sides the start point moves back to keep the
                // opposite edge fixed. For example, a width of 70 with a minimum of 80 moves mPosX
                // back by 10.
                if (mWidth < cornerSize * 2) {
                    mPosX -= (cornerSize * 2 - mWidth);
                    mWidth = cornerSize * 2;
                }
                if (mHeight < cornerSize * 2) {
                    mPosY -= (cornerSize * 2 - mHeight);
                    mHeight = cornerSize * 2;
                }
                // prohibit left corner of the PIP window to be dragged 'through' the
                // right corner
                if (mType.equals(MeasurementTypes.PIP_WINDOW)) {
                    if (mPosX > mPosEndX - (cornerSize * 2)) {
                        mPosX = mPosEndX - (cornerSize * 2);
                    } else if (mPosY > mPosEndY - (cornerSize * 2)) {
                        mPosY = mPosEndY - (cornerSize * 2);
                    }
                }
                break;

            case RESIZE_TR:
                mPosEndX += deltaX;
                mPosY += deltaY;
                mWidth += deltaX;
                mHeight -= deltaY;

                if (mWidth < cornerSize * 2) {
                    // do not reduce start point
                    mWidth = cornerSize * 2;
                }
                if (mHeight < cornerSize * 2) {
                    mPosY -= (cornerSize * 2 - mHeight);
                    mHeight = cornerSize * 2;
                }
                // prohibit mPosEndX to move to the mPosX point, only hitTest
                // positive for top right
                if (mType.equals(MeasurementTypes.PIP_WINDOW)) {
                    if (mPosEndX < mPosX + (cornerSize * 2)) {
                        mPosEndX = mPosX + (cornerSize * 2);
                    } else if (mPosY > mPosEndY - (cornerSize * 2)) {
                        mPosY = mPosEndY - (cornerSize * 2);
                    }
                }
                break;

            case RESIZE_BL:
                mPosX += deltaX;
                mPosEndY += deltaY;
                mWidth -= deltaX;
                mHeight += deltaY;

                if (mWidth < cornerSize * 2) {
                    mPosX -= (cornerSize * 2 - mWidth);
                    mWidth = cornerSize * 2;
                }
                if (mHeight < cornerSize * 2) {
                    mHeight = cornerSize * 2;
                }
                // prohibit bottom left corner of the PIP window to be dragged 'through' the
                // right corner
                if (mType.equals(MeasurementTypes.PIP_WINDOW)) {
                    if (mPosX > mPosEndX - (cornerSize * 2)) {
                        mPosX = mPosEndX - (cornerSize * 2);
                    } else if (mPosEndY < mPosY + (cornerSize * 2)) {
                        mPosEndY = mPosY + (cornerSize * 2);
                    }
                }
                break;

            case RESIZE_BR:
                mPosEndX += deltaX;
                mPosEndY += deltaY;
                mWidth += deltaX;
                mHeight += deltaY;

                if (mWidth < cornerSize * 2) {
                    mWidth = cornerSize * 2;
                }
                if (mHeight < cornerSize * 2) {
                    mHeight = cornerSize * 2;
                }
                // prohibit bottom right corner of the PIP window to be dragged 'through' the
                // left corner
                if (mType.equals(MeasurementTypes.PIP_WINDOW)) {
                    if (mPosEndX < mPosX + (cornerSize * 2)) {
                        mPosEndX = mPosX + (cornerSize * 2);
                    } else if (mPosEndY < mPosY + (cornerSize * 2)) {
                        mPosEndY = mPosY + (cornerSize * 2);
                    }
                }
                break;

            case RESIZE_RADIUS:
                float centerX = getCenterX();
                float centerY = getCenterY();
                float a = centerX - mTranslationX;
                float b = centerY - mTranslationY;

                float newRadius = (float) Math.sqrt(a * a + b * b);
                // a and b point from the finger to the center. drawCircle uses this angle to place
                // the resize arrows on the rim, under the finger.
                mEditAngle = (float) Math.atan2(b, a);

                if (newRadius < mMinCircleRadius)
                    newRadius = mMinCircleRadius;

                // limit radius to be 'inside' of image bounds
                int maxRadius = (Math.min(width, height) / 2) - 1;
                if (newRadius > maxRadius) {
                    newRadius = maxRadius;
                }

                mPosX = centerX - newRadius;
                mPosY = centerY - newRadius;
                mWidth = newRadius * 2;
                mHeight = newRadius * 2;
                break;
        }
        // update() always passes zoom 1, so edits made through it are clamped to the full image
        // with no margin.
        validate(width, height, DEFAULT_ZOOM_FACTOR);
    }

    /**
     * Keeps the measurement inside the image bounds, reduced by the zoom margin.
     * 
     * @param width image width
     * @param height image height
     * @param zoom zoom factor; above 1 a border is excluded
     */
    protected void validate(int width, int height, float zoom) {
        int marginX = 0;
        int marginY;
        if (zoom > 1.0F) {
            // When zoomed, only the middle 1/zoom of the image is visible. border is the hidden
            // fraction on each side. For example, zoom 2 gives border 0.25, so a 320 px wide image
            // keeps an 80 px margin left and right.
            float border = (1.0F - 1.0F / zoom) / 2.0F;
            marginX = (int) (width * border);
            marginY = (int) (height * border);
        } else {
            marginY = 0;
        }

        // A move keeps the size and shifts the position back inside the bounds. Resize modes keep
        // the position and shrink the size instead.
        if (mEditMode.equals(EditMode.MOVE)) {
            if (!mType.equals(MeasurementTypes.PIP_WINDOW)) {
                if (mPosX < marginX)
                    mPosX = marginX;
                if (mPosY < marginY)
                    mPosY = marginY;
            }
            switch (mType) {
                case LINE: {
                    int maxX = width - marginX;
                    int maxY = height - marginY;
                    if (mPosX >= maxX)
                        mPosX = maxX - 1;
                    if (mPosY >= maxY)
                        mPosY = maxY - 1;
                    if (mPosEndX < marginX)
                        mPosEndX = marginX;
                    if (mPosEndY < marginY)
                        mPosEndY = marginY;
                    if (mPosEndX >= maxX)
                        mPosEndX = maxX - 1;
                    if (mPosEndY >= maxY)
                        mPosEndY = maxY - 1;
                    // realign the line if it is no longer straight
                    if (mVertical && mPosX != mPosEndX || !mVertical && mPosY != mPosEndY)
                        setVertical(mVertical);
                    break;
                }
                case SPOT: {
                    int maxX = width - marginX;
                    int maxY = height - marginY;
                    if (mPosX >= maxX)
                        mPosX = maxX - 1;
                    if (mPosY >= maxY)
                        mPosY = maxY - 1;
                    break;
                }
                case PIP_WINDOW: {
                    // The PIP window keeps its size while being pushed back inside the image, so
                    // both corners move together. No zoom margin applies to it.
                    float pipWidth = mPosEndX - mPosX;
                    float pipHeight = mPosEndY - mPosY;
                    if (mPosX < 0) {
                        mPosX = 0;
                        mPosEndX = pipWidth;
                    }
                    if (mPosY < 0) {
                        mPosY = 0;
                        mPosEndY = pipHeight;
                    }
                    if (mPosEndX > width) {
                        mPosX = width - pipWidth;
                        mPosEndX = width;
                    }
                    if (mPosEndY > height) {
                        mPosY = height - pipHeight;
                        mPosEndY = height;
                    }
                    break;
                }
                default: {
                    // The extra pixel keeps the far edge strictly inside maxX, so it never sits on
                    // the boundary.
                    float maxX = width - marginX;
                    if (mPosX + mWidth > maxX)
                        mPosX = maxX - mWidth - 1.0F;
                    float maxY = height - marginY;
                    if (mPosY + mHeight > maxY)
                        mPosY = maxY - mHeight - 1.0F;
                    break;
                }
            }
        } else {
            switch (mType) {
                case PIP_WINDOW: {
                    if (mPosX < 0) {
                        // A negative position means a dragged corner went past the image edge. The
                        // overshoot is removed from the size so the opposite edge stays where it
                        // was.
                        mWidth += mPosX;
                        mPosX = 0;
                    }
                    if (mPosY < 0) {
                        mHeight += mPosY;
                        mPosY = 0;
                    }
                    if (mPosX + mWidth > width)
                        mWidth = width - mPosX;
                    if (mPosY + mHeight > height)
                        mHeight = height - mPosY;
                    if (mPosEndX > width)
                        mPosEndX = width;
                    if (mPosEndY > height)
                        mPosEndY = height;
                    break;
                }
                case CIRCLE: {
                    float radius = mWidth / 2.0F;
                    // The diameter is capped to fit the visible area. With a 320x240 image and no
                    // margins, maxRadius is 120 and the diameter is at most 240. The circle is
                    // then pushed inside the bounds without changing its size.
                    float maxRadius = Math.min(width - marginX * 2, height - marginY * 2) / 2;
                    mHeight = mWidth = (radius > maxRadius ? maxRadius : radius) * 2.0F;
                    if (mPosX < marginX)
                        mPosX = marginX;
                    if (mPosY < marginY)
                        mPosY = marginY;
                    float maxX = width - marginX;
                    if (mPosX + mWidth >= maxX)
                        mPosX = maxX - mWidth - 1.0F;
                    float maxY = height - marginY;
                    if (mPosY + mHeight >= maxY)
                        mPosY = maxY - mHeight - 1.0F;
                    break;
                }
                default: {
                    // When the start edge is clamped, the size shrinks by the same amount so the
                    // far edge does not move.
                    if (mPosX < marginX) {
                        mWidth += mPosX - marginX;
                        mPosX = marginX;
                    }
                    if (mPosY < marginY) {
                        mHeight += mPosY - marginY;
                        mPosY = marginY;
                    }
                    float maxX = width - marginX;
                    if (mPosX + mWidth >= maxX)
                        mWidth = maxX - mPosX - 1.0F;
                    float maxY = height - marginY;
                    if (mPosY + mHeight >= maxY)
                        mHeight = maxY - mPosY - 1.0F;
                    break;
                }
            }
        }
    }

    public abstract void delete();

    /**
     * Draws the measurement and all other state related elements, such as editing lines, drawn onto
     * the Bitmap Canvas. So it is important that, when Editing modes are changed, thisMethod is
     * invoked, as it won't be invoked automatically.
     * 
     * @param canvas the canvas
     */
    public void draw(final Canvas canvas) {
        switch (mType) {
            case CIRCLE:
                drawCircle(canvas);
                break;

            case LINE:
                drawLine(canvas);
                break;

            case SPOT:
                drawMarker(canvas, mPosX, mPosY, mCornerSize * 2, !mEditMode.equals(EditMode.NONE));
                break;

            case PIP_WINDOW:
                drawPipWindow(canvas);
                break;

            case RECT:
                drawRectangle(canvas);
                break;

            default:
                return;
        }

        if (mType.compareTo(MeasurementTypes.RECT) >= 0
                && mType.compareTo(MeasurementTypes.LINE) <= 0) {

            // A coordinate of -1 means no min or max position is known. A marker needs both the
            // position flag and the matching value flag before it is drawn.
            boolean hasMin = mMinX != -1 && mMinY != -1;
            boolean hasMax = mMaxX != -1 && mMaxY != -1;

            if (hasMin && MeasurementFunctionMask.POSITION_MIN.isFlagSet(mCalcMask)) {
                if (MeasurementFunctionMask.MINIMUM.isFlagSet(mCalcMask))
                    drawMinMaxMarker(canvas, mMinX, mMinY, true);
            }

            if (hasMax && MeasurementFunctionMask.POSITION_MAX.isFlagSet(mCalcMask)) {
                if (MeasurementFunctionMask.MAXIMUM.isFlagSet(mCalcMask))
                    drawMinMaxMarker(canvas, mMaxX, mMaxY, false);
            }
        }

        // show the measurement id if it's not the PIP
        if (mType != MeasurementTypes.PIP_WINDOW) {
            float padding = mCornerSize * 0.25f;
            // drawText takes the text baseline. Adding the text size puts the id inside the
            // top-left corner instead of above it.
            canvas.drawText(String.valueOf(mId), mPosX + padding, mPosY + mPaintID.getTextSize() + padding, mPaintID);
        }

        // in delete mode the delete bitmap is shown
        if (mEditMode.equals(EditMode.DELETE)) {
            // The delete icon is loaded once and cached. It is only read when the mode is first
            // shown as DELETE.
            if (mToDelete == null) {
                Drawable drawable = mContext.getResources().getDrawable(
                        AppResources.DrawableIds.delete_large);
                if (drawable instanceof BitmapDrawable) {
                    final BitmapDrawable delete = (BitmapDrawable) drawable;
                    mToDelete = delete.getBitmap();
                    mDeleteSrc = new Rect(0, 0, mToDelete.getWidth(), mToDelete.getHeight());
                }
            }
            int iconX = (int) getCenterX();
            int iconY = (int) getCenterY();
            mDeleteTarget.set(iconX - mCornerSize, iconY - mCornerSize, iconX + mCornerSize,
                    iconY + mCornerSize);
            canvas.drawBitmap(mToDelete, mDeleteSrc, mDeleteTarget, mPaintIcon);
        }
    }

    /**
     * Draw the measurement text in the top left of canvas, both on screen and image export.
     * 
     * @param canvas the canvas to draw onto, on screen
     * @param offset y offset in pixels to indicate the correct placement to leave room for IP and
     *            Color scale.
     * @param hasNumber if true, show id, eg. "Temperature 1"
     * @return the updated offset, after each measurement output
     */
    public float drawMeasurement(final Canvas canvas, float offset, final boolean hasNumber) {
        String label = STRING_EMPTY;

        float fontPadded = mPaintReading.getTextSize();
        float indentLeft = fontPadded * 0.2f;
        float indentCamera = fontPadded * INDENT_CAMERA;
        float indentRight = (int) (fontPadded * 0.7f);

        String text = STRING_EMPTY;
        String value;
        // Readings loaded as invalid get the "~ " prefix on every value line below.
        if (!mIsMeasurementValid)
            text = STRING_INVALID_MEASUREMENT;

        switch (mType) {
            case RECT:
            case LINE:
            case CIRCLE:
            	
                label = ToolLabels.values()[mType.ordinal()].getName(mContext);
                if (hasNumber) {
                    label += " " + mId;
                }
                // drawText places text by its baseline, so the offset moves down one line before
                // each row is drawn. The returned offset is where the next measurement should
                // start.
                offset += fontPadded;

                canvas.drawText(label, indentLeft, offset, mPaintReading);

                if (MeasurementFunctionMask.MAXIMUM.isFlagSet(mCalcMask)) {
                    label = ToolLabels.MAX.getName(mContext);
                    // The remote label is added only when a matching validity string was loaded.
                    if (mTempMaxValid != null && mTempMaxValid.length() > 0)
                        label += " " + getRemoteLabel(MeasurementFunctionMask.MAXIMUM);

                    offset += fontPadded;
                    canvas.drawText(label, indentRight, offset, mPaintReading);
                    value = text + getFormattedReadings(getTemperature(mTempMax));
                    // mPaintReadingBold is right-aligned, so every value ends at indentCamera and
                    // the columns line up.
                    canvas.drawText(value, indentCamera, offset, mPaintReadingBold);
                }

                if (MeasurementFunctionMask.MINIMUM.isFlagSet(mCalcMask)) {
                    label = ToolLabels.MIN.getName(mContext);
                    if (mTempMinValid != null && mTempMinValid.length() > 0)
                        label += " " + getRemoteLabel(MeasurementFunctionMask.MINIMUM);

                    offset += fontPadded;
                    canvas.drawText(label, indentRight, offset, mPaintReading);
                    value = text + getFormattedReadings(getTemperature(mTempMin));
                    canvas.drawText(value, indentCamera, offset, mPaintReadingBold);
                }

                if (MeasurementFunctionMask.AVERAGE.isFlagSet(mCalcMask)) {
                    label = ToolLabels.AVG.getName(mContext);
                    if (mTempAvgValid != null && mTempAvgValid.length() > 0)
                        label += " " + getRemoteLabel(MeasurementFunctionMask.AVERAGE);

                    offset += fontPadded;
                    canvas.drawText(label, indentRight, offset, mPaintReading);
                    value = text + getFormattedReadings(getTemperature(mTempAvg));
                    canvas.drawText(value, indentCamera, offset, mPaintReadingBold);
                }

                if (MeasurementFunctionMask.AREA.isFlagSet(mCalcMask)) {
                    if (mType == MeasurementTypes.LINE) {
                        // The AREA flag shows length for a line and area for the other shapes.
                        // When no positive value is available, "-" is shown.
                        label = ToolLabels.LENGTH.getName(mContext);
                        value = (!isLengthCalculationValid()) ? "-" : getFormattedDimensionReadings(mDimLength,
                                ToolLabels.LENGTH, 3);
                    } else {
                        label = ToolLabels.AREA.getName(mContext);
                        value = (!isAreaCalculationValid()) ? "-" : getFormattedDimensionReadings(mDimArea,
                                ToolLabels.AREA, 3);
                    }
                    if (value != null) {
                        offset += fontPadded;
                        canvas.drawText(label, indentRight, offset, mPaintReading);
                        value = text + value;
                        canvas.drawText(value, indentCamera, offset, mPaintReadingBold);
                    }
                }

                break;

            case SPOT:
                label = ToolLabels.SPOT.getName(mContext);
                if (mTempValid != null && mTempValid.length() > 0)
                    label += STRING_SPACE + getRemoteLabel(null);
                if (hasNumber)
                    label += " " + mId;

                offset += fontPadded;
                canvas.drawText(label, indentLeft, offset, mPaintReading);
                value = text + getFormattedReadings(getTemperature(mTempAvg));
                canvas.drawText(value, indentCamera, offset, mPaintReadingBold);

                break;

            default:
                Log.w(TAG, "Unimplemented function!");
                break;
        }
        return offset;
    }

    /**
     * Draw unit of the item (related to measurement) 
     * @param canvas to draw on.
     */
    public void drawMeasurementUnit(final Canvas canvas) {
        float fontPadded = mPaintReading.getTextSize();
        float indentCamera = fontPadded * INDENT_CAMERA;
        
        // The bold paint is shared with drawMeasurement, which needs RIGHT alignment. It is set to
        // LEFT only for this call and then restored.
        mPaintReadingBold.setTextAlign(Align.LEFT);
        canvas.drawText(STRING_SPACE
                + EsQuantity.ES_QUANTITY_TEMPERATURE.getLocalizedUnit(mContext),
                indentCamera, fontPadded, mPaintReadingBold);
        mPaintReadingBold.setTextAlign(Align.RIGHT);
    }

    /**
     * Edits the specified measurement mode and set its new state 
     * @param mode plotter checkbox value to edit.
     * @param isEnabled flag set for toggle value
     */
    public void edit(MeasureMode mode, boolean isEnabled) {
        MeasurementFunctionMask function = null;
        switch (mode) {
            case MIN:
                function = MeasurementFunctionMask.MINIMUM;
                break;
            case MAX:
                function = MeasurementFunctionMask.MAXIMUM;
                break;
            case AVERAGE:
                function = MeasurementFunctionMask.AVERAGE;
                break;
            case AREA:
                function = MeasurementFunctionMask.AREA;
                break;
            case MARKERS:
                // MARKERS controls both position flags together. POSITION_MAX is set here, and
                // POSITION_MIN is set by the shared call below.
                setMaskToValue(MeasurementFunctionMask.POSITION_MAX, isEnabled);
                function = MeasurementFunctionMask.POSITION_MIN;
                break;
            default:
                return;
        }
        
        setMaskToValue(function, isEnabled);
    }

    /**
     * Sets the average temperature from a spot value, logs it and plots it.
     */
    public void forceSetAvgTemp(final float spotTemp) {
        // A spot value is stored as the average. It is logged before plotting, so the log and the
        // plot use the same reading.
        mHasSpotValue = true;
        mTempAvg = spotTemp;
        mLogValueAverage.addLogValue(mTempAvg);
        plot(MeasurementFunctionMask.AVERAGE);
    }

    public float getCenterX() {
        if (mType == MeasurementTypes.LINE) {
            // A line has no width or height set, so its center is the midpoint of its two end
            // points.
            return ((mPosX + mPosEndX) / 2);
        } else {
            return mPosX + (mWidth / 2); // valid also for circle...
        }
    }

    public float getCenterY() {
        if (mType == MeasurementTypes.LINE) {
            return ((mPosY + mPosEndY) / 2);
        } else {
            return mPosY + (mHeight / 2);
        }
    }

    public abstract int[] getImageSize();

    protected String getLogName() {
        // Uses the same ordinal mapping as getLabel(). The id is always appended, so names such as
        // log and plot entries stay distinct.
        return ToolLabels.values()[mType.ordinal()].getName(mContext) + " " + mId;
    }

    /**
     * Adds the labels and formatted readings of this measurement to the given list.
     * 
     * @param items list to fill
     * @param hasNumber if true, the label contains the id
     */
    public void getMeasurement(Vector<String> items, boolean hasNumber) {
        String label = getLabel(hasNumber);
        switch (mType) {
            case RECT:
            case LINE:
            case CIRCLE:
                items.add(label);
                {
                    String temp = STRING_EMPTY;
                    if (MeasurementFunctionMask.MAXIMUM.isFlagSet(mCalcMask)) {
                        temp = mContext.getString(StringResources.ReportMeasurementValueTypeMax)
                                + getRemoteLabel(MeasurementFunctionMask.MAXIMUM);
                    }

                    // Report rows come in groups of three: a label or an empty spacer, a function
                    // name, and a value. The max group is always added, with empty strings when
                    // max is off, so the first group always has the same slots.
                    items.add(temp);
                    temp = (MeasurementFunctionMask.MAXIMUM.isFlagSet(mCalcMask)) ? getFormattedReadings(mTempMax)
                            : STRING_EMPTY;
                    items.add(temp);
                }

                if (MeasurementFunctionMask.MINIMUM.isFlagSet(mCalcMask)) {
                    items.add(STRING_EMPTY);
                    items.add(mContext.getString(StringResources.ReportMeasurementValueTypeMin)
                            + getRemoteLabel(MeasurementFunctionMask.MINIMUM));
                    items.add(getFormattedReadings(mTempMin));
                }

                if (MeasurementFunctionMask.AVERAGE.isFlagSet(mCalcMask)) {
                    items.add(STRING_EMPTY);
                    items.add(mContext.getString(StringResources.ReportMeasurementValueTypeAverage)
                            + getRemoteLabel(MeasurementFunctionMask.AVERAGE));
                    items.add(getFormattedReadings(mTempAvg));
                }

                if (MeasurementFunctionMask.AREA.isFlagSet(mCalcMask)) {
                    int dimName;
                    float dimValue;
                    ToolLabels dimLabel;
                    if (mType == MeasurementTypes.RECT || mType == MeasurementTypes.CIRCLE) {

                        // If the area or length is not available, no dimension rows are added.
                        // This group is the last one, so returning early drops nothing else.
                        if (!isAreaCalculationValid())
                            return;

                        dimName = StringResources.MeasurementValueTypeArea;
                        dimValue = mDimArea;
                        dimLabel = ToolLabels.AREA;
                    } else {
                        if (mType == MeasurementTypes.LINE) {

                            if (!isLengthCalculationValid())
                                return;

                            dimName = StringResources.MeasurementValueTypeLength;
                            dimValue = mDimLength;
                            dimLabel = ToolLabels.LENGTH;
                        } else {
                            return;
                        }
                    }

                    items.add(STRING_EMPTY);
                    items.add(mContext.getString(dimName));
                    items.add(getFormattedDimensionReadings(dimValue, dimLabel, 3));
                }
                break;
            case SPOT:
                label += getRemoteLabel(null);
                items.add(label);
                items.add(STRING_EMPTY); // empty label space for 1 value 
                // A spot has one value. The empty string fills the function-name slot in the group
                // of three.
                items.add(getFormattedReadings(mTempAvg));
                break;
            case ISOTHERM:
                items.add(label);
                // A non-zero average selects the single level row. Otherwise max and min rows are
                // added, separated by an empty spacer.
                if (mTempAvg != 0) {
                    items.add(mContext.getString(StringResources.MeasurementValueTypeLevel));
                    items.add(getFormattedReadings(mTempAvg));
                } else {
                    items.add(mContext.getString(StringResources.ReportMeasurementValueTypeMax));
                    items.add(getFormattedReadings(mTempMax));
                    items.add("");
                    items.add(mContext.getString(StringResources.ReportMeasurementValueTypeMin));
                    items.add(getFormattedReadings(mTempMin));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Overridable hook to plot the given calculation mask type; does nothing by default.
     */
    protected void plot(MeasurementFunctionMask plotType) {
    }

    public void releaseEdit() {
        mEditMode = EditMode.NONE;
    }

    /**
     * Switches the edit mode to parameter editing.
     */
    public void releaseParameters() {
        mEditMode = EditMode.PARAMS;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setColor(int color) {
        switch (mPlotMaskType) {
            case MINIMUM:
                mMinPlotColor = color;
                break;
            case MAXIMUM:
                mMaxPlotColor = color;
                break;
            case AVERAGE:
                mAvgPlotColor = color;
                break;
            default:
                super.setColor(color);
                break;
        }
    }

    public void setContext(Context context) {
        // A context that is already set is never replaced.
        if (mContext == null)
            mContext = context;
    }

    /**
     * Flags the measurement as 'to-be-deleted'.
     */
    public void setDeleted() {
        mIsDeleted = true;
    }

    public void setIsEditing() {
        mIsEditing = true;
    }

    protected abstract float getTemperature(float value);

    /**
     * This function is used to draw circle measurements.
     * 
     * @param canvas the canvas
     */
    private void drawCircle(final Canvas canvas) {
        // stroke width offsets the inner dark circle
        float strokeSize = mPaintDark.getStrokeWidth();

        // draw the contents of the circle
        if (mEditMode.equals(EditMode.DELETE)) {
            // Fill layers are drawn first, so the dark and light outlines stay on top. The dark
            // circle sits one stroke inside the light one, so each outline shows against the
            // other.
            canvas.drawCircle((mPosX + (mWidth / 2)), (mPosY + (mHeight / 2)),
                    ((mWidth / 2) - strokeSize), mPaintDeleteFill);
        }

        if (!mEditMode.equals(EditMode.NONE)) {
            canvas.drawCircle((mPosX + (mWidth / 2)), (mPosY + (mHeight / 2)),
                    ((mWidth / 2) - strokeSize), mPaintTranspCircle);
        }

        canvas.drawCircle((mPosX + (mWidth / 2)), (mPosY + (mHeight / 2)), ((mWidth / 2) - strokeSize), mPaintDark);
        canvas.drawCircle((mPosX + (mWidth / 2)), (mPosY + (mHeight / 2)), (mWidth / 2), mPaintLight);

        if ((!mEditMode.equals(EditMode.NONE)) && (mEditMode.equals(EditMode.RESIZE_RADIUS))) {
            float radius = mWidth / 2;
            double dAngle = mEditAngle;
            
            // Subtracting along the stored angle moves from the center toward the finger, which
            // puts the arrows on the rim where the user is dragging.
            double centerX = getCenterX() - (radius * Math.cos(dAngle));
            double centerY = getCenterY() - (radius * Math.sin(dAngle));

            // draw triangles for resizing aim
            drawTriangles(canvas, (float) centerX, (float) centerY, (float) (mEditAngle * 180 / Math.PI));
        }
    }

    private void drawLine(final Canvas canvas) {
        // stroke width offsets the dark line
        float strokeSize = mPaintDark.getStrokeWidth();

        float centerX = getCenterX();
        float centerY = getCenterY();

        // draw the contents of the line 
        canvas.drawLine(mPosX, mPosY, mPosEndX, mPosEndY, mPaintLight);
        // The dark line is offset by one stroke across the line direction, so it runs alongside
        // the white one.
        float left = (mVertical) ? mPosX + strokeSize : mPosX;
        float top = (mVertical) ? mPosY : mPosY + strokeSize;
        float right = (mVertical) ? mPosEndX + strokeSize : mPosEndX;
        float bottom = (mVertical) ? mPosEndY : mPosEndY + strokeSize;
        canvas.drawLine(left, top, right, bottom, mPaintDark);

        // draw arrows for moving aim
        if (!mEditMode.equals(EditMode.NONE)) {
            drawTriangles(canvas, centerX, centerY, mVertical);
        }

        // draw temperatures graph on top of it
        if (mIsGraph && mGraphData != null && mGraphLength > 0) {

            int[] imgSize = getImageSize();
            int width = imgSize[0];
            int height = imgSize[1];
            int endX = width - 1;
            int endY = height - 1;

            int tempInt;
            int min = 65535, max = 0, range;
            int end = mGraphLength;
            // Sample values are scaled into a band of DEFAULT_CORNER_SIZE * 2 dp converted to
            // pixels. The lowest sample lands on the line and the highest lands that far away from
            // it.
            int scale = Utils.dip2pix(mContext, DEFAULT_CORNER_SIZE * 2.0F);
            float priorX = -1;
            float priorY = 0;

            // find the range of the valid values; the first non-positive value ends the data
            for (int i = 0; i < mGraphLength; i++) {

                // The samples are shorts, so the mask reads them as unsigned 0..65535. Without it,
                // values above 32767 would turn negative and end the data early. The first zero
                // sample counts as the end of valid data, and only the samples before it set min
                // and max. For example, data {500, 700, 0, 900} gives end = 2, min = 500, max =
                // 700.
                tempInt = mGraphData[i] & 0xFFFF;
                if (tempInt <= 0) {
                    end = i;
                    break;
                }

                max = Math.max(tempInt, max);
                min = Math.min(tempInt, min);
            }
            range = max - min;
            // If every valid sample has the same value, range would be 0. Forcing it to 1 prevents
            // a divide by zero in the scaling below, and the flat trace then sits on the line
            // itself.
            if (range == 0)
                range = 1;

            int length = mGraphData.length;
            // The buffer is kept between draws and only grows. Four floats per sample cover the
            // largest possible size, which is min(length, image size), so no index below can run
            // past it.
            if (mGraphPoints == null || mGraphPoints.length < length * 4) {
                mGraphPoints = new float[length * 4];
            }

            if (mVertical) {

                float valueX, valueY;
                int size = Math.min(length, height);
                for (int k = 0; k < size; k++) {
                    // This spreads the valid samples across the drawn points. With end = 120 and
                    // size = 240, idx = k * 120 / 240, so each sample is drawn twice. idx stays
                    // below end, so samples at or after the end marker are never plotted. If the
                    // first sample is zero, end is 0 and every point uses sample 0.
                    int idx = k * end / size;
                    tempInt = (mGraphData[idx] & 0xFFFF) - min;
                    // For a vertical line the trace leans to the right of the center x. The sample
                    // index is stretched over the full image height.
                    valueX = (tempInt * scale) / range + centerX;
                    valueY = (k * height) / size;
                    mGraphPoints[4 * k] = priorX;
                    mGraphPoints[4 * k + 1] = priorY;
                    mGraphPoints[4 * k + 2] = valueX;
                    mGraphPoints[4 * k + 3] = valueY;

                    priorX = valueX;
                    priorY = valueY;
                }

                // Each point fills four floats: the previous point, then this one. That makes a
                // line segment per point for drawLines. The first segment starts at the
                // placeholder (-1, 0), so the float offset of 4 skips it.
                canvas.drawLines(mGraphPoints, 4, (4 * endY), mGraphPaint);
            } else {

                float valueX, valueY;
                int size = Math.min(length, width);
                for (int m = 0; m < size; m++) {
                    int idx = m * end / size;
                    tempInt = (mGraphData[idx] & 0xFFFF) - min;
                    // For a horizontal line the sample index is stretched over the full image
                    // width. Higher values are drawn above the center y, because canvas y grows
                    // downward.
                    valueX = (m * width) / size;
                    valueY = centerY - (tempInt * scale) / range;
                    mGraphPoints[4 * m] = priorX;
                    mGraphPoints[4 * m + 1] = priorY;
                    mGraphPoints[4 * m + 2] = valueX;
                    mGraphPoints[4 * m + 3] = valueY;

                    priorX = valueX;
                    priorY = valueY;
                }

                canvas.drawLines(mGraphPoints, 4, (4 * endX), mGraphPaint);
            }
        }
    }

    /**
     * This function is used to draw the spot showing on the screen
     * 
     * @param canvas the canvas
     * @param x the x-coordinate
     * @param y the y-coordinate
     * @param size the size
     * @param arrows the arrows
     */
    private void drawMarker(final Canvas canvas, float x, float y, float size, boolean arrows) {
        float strokeSize = mPaintDark.getStrokeWidth();
        // The cross has an empty center 4 strokes wide on each side. For example, a stroke of 2
        // leaves a gap of 8, and the white bars are 6 thick under the black lines.
        float offset = strokeSize * 4f;
        float size2 = size / 2f;
        float offset2 = strokeSize * 1.5f;

        // Draw white rectangles (all four)
        canvas.drawRect(x - size2, y - offset2, x - offset, y + offset2, mPaintLightFill);
        canvas.drawRect(x + offset, y - offset2, x + size2, y + offset2, mPaintLightFill);
        canvas.drawRect(x - offset2, y - size2, x + offset2, y - offset, mPaintLightFill);
        canvas.drawRect(x - offset2, y + offset, x + offset2, y + size2, mPaintLightFill);

        // Draw black lines (all four)
        canvas.drawLine(x - size2, y, x - offset, y, mPaintDark);
        canvas.drawLine(x + offset, y, x + size2, y, mPaintDark);
        canvas.drawLine(x, y - size2, x, y - offset, mPaintDark);
        canvas.drawLine(x, y + offset, x, y + size2, mPaintDark);

        // draw corner indicator when in edit mode
        if (arrows) {
            canvas.drawRect(x - mCornerSize / 2, y - mCornerSize / 2, x + mCornerSize / 2, y + mCornerSize / 2,
                    mPaintTransp);
        }
    }

    /**
     * Draw minimum or maximum marker on plot.
     * 
     * @param canvas the canvas
     * @param x the x
     * @param y the y
     * @param isMin the min
     */
    private void drawMinMaxMarker(final Canvas canvas, final int x, final int y,
            boolean isMin) {

        // draw triangle for min or max marker
        canvas.save();
        canvas.translate(x, y);
        canvas.drawPath(mMinMaxMarkerPath, isMin ? mPaintMin : mPaintMax);
        canvas.restore();

        // draw actual temp location identifier
        int cornerSize = (mCornerSize * 2) / 3;
        drawMarker(canvas, x, y, cornerSize, false);

    }

    /**
     * Draw a PIP rectangle.
     * 
     * @param canvas the canvas
     */
    private void drawPipWindow(final Canvas canvas) {
        // only draw when the PIP window is enabled and being edited
        if (mEnabled && !mEditMode.equals(EditMode.NONE)) {
            // Center points
            float cpX, cpY;
            Paint cornerPaint;
            // Top Left
            cpX = mPosX;
            cpY = mPosY;
            cornerPaint = (mEditMode.equals(EditMode.RESIZE_TL)) ? mPaintEdit : mPaintTransp;
            canvas.drawRect(cpX, cpY, cpX + mCornerSize, cpY + mCornerSize, cornerPaint);
            // Top Right
            cpX = mPosEndX;
            cpY = mPosY;
            cornerPaint = (mEditMode.equals(EditMode.RESIZE_TR)) ? mPaintEdit : mPaintTransp;
            canvas.drawRect(cpX - mCornerSize, cpY, cpX, cpY + mCornerSize, cornerPaint);
            // Bottom Left
            cpX = mPosX;
            cpY = mPosEndY;
            cornerPaint = (mEditMode.equals(EditMode.RESIZE_BL)) ? mPaintEdit : mPaintTransp;
            canvas.drawRect(cpX, cpY - mCornerSize, cpX + mCornerSize, cpY, cornerPaint);
            // Bottom Right
            cpX = mPosEndX;
            cpY = mPosEndY;
            cornerPaint = (mEditMode.equals(EditMode.RESIZE_BR)) ? mPaintEdit : mPaintTransp;
            canvas.drawRect(cpX - mCornerSize, cpY - mCornerSize, cpX, cpY, cornerPaint);

            // draw a indicator box to indicate the bounds
            // draw the movement indicator
            float yOffset, strokeSize = mPaintDark.getStrokeWidth();
            // Each edge gets brackets two handle sizes long at both ends. Dark lines sit one
            // stroke inside the white edge lines.
            float cornerSize = mCornerSize * 2f;
            mPaintDark.setStrokeWidth(strokeSize); 
            mPaintLight.setStrokeWidth(strokeSize);

            // Top
            yOffset = mPosY + strokeSize;
            canvas.drawLine(mPosX,  // first top horizontal line
                            yOffset, mPosX + cornerSize, yOffset, mPaintDark);
            canvas.drawLine(mPosEndX - cornerSize, // second top horizontal line  
                            yOffset, mPosEndX, yOffset, mPaintDark);
            
            // Bottom
            yOffset = mPosEndY - strokeSize;
            canvas.drawLine(mPosX,  // first bottom horizontal line 
                            yOffset, mPosX + cornerSize, yOffset, mPaintDark);
            canvas.drawLine(mPosEndX - cornerSize, // second bottom horizontal line 
                            yOffset, mPosEndX, yOffset, mPaintDark);
            
            // Left
            float xOffset = mPosX + strokeSize;
            canvas.drawLine(xOffset, mPosY, // first left vertical line 
                            xOffset, mPosY + cornerSize, mPaintDark);
            canvas.drawLine(xOffset, mPosEndY - cornerSize, // second left vertical line 
                            xOffset, mPosEndY, mPaintDark);

            // Right
            xOffset = mPosEndX - strokeSize;
            canvas.drawLine(xOffset, mPosY, // first right vertical line 
                            xOffset, mPosY + cornerSize, mPaintDark);
            canvas.drawLine(xOffset, mPosEndY - cornerSize, // second right vertical line
                            xOffset, mPosEndY, mPaintDark);

            // Full white contour lines
            // Top
            yOffset = mPosY;
            canvas.drawLine(mPosX, yOffset, mPosX + cornerSize, yOffset, mPaintLight);
            canvas.drawLine(mPosEndX - cornerSize, yOffset, mPosEndX, yOffset, mPaintLight);
            // Bottom
            yOffset = mPosEndY;
            canvas.drawLine(mPosX, yOffset, mPosX + cornerSize, yOffset, mPaintLight);
            canvas.drawLine(mPosEndX - cornerSize, yOffset, mPosEndX, yOffset, mPaintLight);
            // Left
            xOffset = mPosX;
            canvas.drawLine(xOffset, mPosY, xOffset, mPosY + cornerSize, mPaintLight);
            canvas.drawLine(xOffset, mPosEndY - cornerSize, xOffset, mPosEndY, mPaintLight);
            // Right
            xOffset = mPosEndX;
            canvas.drawLine(xOffset, mPosY, xOffset, mPosY + cornerSize, mPaintLight);
            canvas.drawLine(xOffset, mPosEndY - cornerSize, xOffset, mPosEndY, mPaintLight);

            mPaintDark.setStrokeWidth(strokeSize);
            mPaintLight.setStrokeWidth(strokeSize);
        }
    }

    /**
     * Draw a rectangle.
     * 
     * @param canvas the canvas
     */
    private void drawRectangle(final Canvas canvas) {
        if (!mEditMode.equals(EditMode.NONE)) {
            // Top Left
            canvas.drawRect(mPosX, mPosY, mPosX + mCornerSize, mPosY + mCornerSize,
                    mEditMode.equals(EditMode.RESIZE_TL) ? mPaintEdit : mPaintTransp);
            // Top Right
            canvas.drawRect(mPosX + mWidth - mCornerSize, mPosY, mPosX + mWidth, mPosY
                    + mCornerSize, mEditMode.equals(EditMode.RESIZE_TR) ? mPaintEdit
                    : mPaintTransp);
            // Bottom Left
            canvas.drawRect(mPosX, mPosY + mHeight - mCornerSize, mPosX + mCornerSize,
                    mPosY + mHeight, mEditMode.equals(EditMode.RESIZE_BL) ? mPaintEdit
                            : mPaintTransp);
            // Bottom Right
            canvas.drawRect(mPosX + mWidth - mCornerSize, mPosY + mHeight - mCornerSize,
                    mPosX + mWidth, mPosY + mHeight, mEditMode.equals(EditMode.RESIZE_BR) ? mPaintEdit
                            : mPaintTransp);
        }

        float strokeSize = mPaintDark.getStrokeWidth();

        // remaining fill color
        if (mEditMode.equals(EditMode.DELETE)) {
            // The delete tint is inset by the stroke width so it does not cover the outlines drawn
            // after it.
            canvas.drawRect(mPosX + strokeSize, mPosY + strokeSize, (mPosX + mWidth) - strokeSize,
                    (mPosY + mHeight) - strokeSize, mPaintDeleteFill);
        }

        // remaining fill color
        canvas.drawRect(mPosX + strokeSize, mPosY + strokeSize, (mPosX + mWidth) - strokeSize,
                (mPosY + mHeight) - strokeSize, mPaintDark);
        canvas.drawRect(mPosX, mPosY, mPosX + mWidth, mPosY + mHeight, mPaintLight);
    }

    /**
     * Draw arrow graphics on resizable views.
     * 
     * @param canvas the canvas
     * @param x the x
     * @param y the y
     * @param angle the angle
     */
    private void drawTriangles(final Canvas canvas, float x, float y, final float angle) {
        // rotate the arrow path and translate the canvas so that the draw coordinate
        // is the center of the arrow.
        Matrix matrix = new Matrix();
        // This rotates mPath itself, not a copy. The three rotations below add up to angle + 180 +
        // (180 - angle) = 360 degrees, which returns the shared path to its starting orientation
        // for the next call. All three transforms must stay together.
        matrix.setRotate(angle);
        mPath.transform(matrix);

        // save current canvas state, 
        canvas.save();
        // translate canvas to left below point of arrow,
        canvas.translate(x, y);
        // draw arrow
        canvas.drawPath(mPath, mPaintTransp);
        // restore canvas state (back to original position)
        canvas.restore();

        // now rotate arrow 180 degrees
        matrix.setRotate(180);
        mPath.transform(matrix);

        // save current canvas state, 
        canvas.save();
        // translate canvas to left below point of arrow,
        canvas.translate(x, y);
        // draw arrow
        canvas.drawPath(mPath, mPaintTransp);
        // restore canvas state (back to original position)
        canvas.restore();

        // Now rotate arrow back to original position
        matrix.setRotate(180 - angle);
        mPath.transform(matrix);
    }

    /**
     * Draw arrow graphics on resizable views.
     * 
     * @param canvas the canvas
     * @param x the x
     * @param y the y
     * @param isVertical determines if arrows draw on left and right or top and bottom.
     */
    private void drawTriangles(final Canvas canvas, float x, float y, boolean isVertical) {
        // 0 degrees keeps the arrows pointing left and right for a vertical line. 90 degrees turns
        // them up and down for a horizontal line.
        int angle = (isVertical) ? 0 : 90;
        drawTriangles(canvas, x, y, angle);
    }

    /**
     * Initialization function to recreate default paths, paint colors and fonts, based on the
     * current scale.
     * 
     * @param fontScale scale factor for the reading font
     */
    private void init(float fontScale) {
        // Create path for drawing arrowhead.
        mPath = new Path();
        // This is the arrowhead triangle, built around the origin and pointing left. With
        // mCornerSize 40 the integer math gives a tip at (-30, 0) and a base at x = -6, y = about
        // ±17. The gap from the origin keeps two mirrored arrows from overlapping at the center.
        mPath.moveTo(-mCornerSize * 5 / 4 * 0.6f, 0);
        mPath.lineTo(-mCornerSize / 4 * 0.6f, -(mCornerSize / 1.41f * 0.6f));
        mPath.lineTo(-mCornerSize / 4 * 0.6f, (mCornerSize / 1.41f * 0.6f));
        mPath.close();

        mMinMaxMarkerPath = new Path();
        mMinMaxMarkerPath.moveTo(0, 0);
        // This triangle has its apex at the origin and opens downward. With mCornerSize 40, the
        // base lies at about y = 17 and spans x = -12..12. drawMinMaxMarker translates the canvas,
        // so the apex lands on the min or max pixel.
        mMinMaxMarkerPath.lineTo(-mCornerSize / 2 * 0.6f, (mCornerSize / 1.41f * 0.6f));
        mMinMaxMarkerPath.lineTo(mCornerSize / 2 * 0.6f, (mCornerSize / 1.41f * 0.6f));
        mMinMaxMarkerPath.close();

        // Paints
        mPaintLight = new Paint();
        mPaintLight.setAntiAlias(true);
        mPaintLight.setColor(Color.WHITE);
        mPaintLight.setStyle(Style.STROKE);
        // Stroke width is divided by mCurrentScale, so uiScale 1 gives a 2 px line. Paints made
        // below with the copy constructor inherit this width and anti-aliasing.
        mPaintLight.setStrokeWidth(1f / mCurrentScale); // - base 1 pixel mod on
                                                        // scale

        mPaintLightFill = new Paint(mPaintLight);
        mPaintLightFill.setStyle(Paint.Style.FILL);
        mPaintDeleteFill = new Paint(mPaintLightFill);
        mPaintDeleteFill.setColor(0x80FF8080);

        mPaintDark = new Paint(mPaintLight);
        mPaintDark.setColor(Color.BLACK);

        mPaintTransp = new Paint(mPaintLightFill);
        mPaintTransp.setColor(0x80FFFFFF);

        mPaintTranspCircle = new Paint(mPaintTransp);
        mPaintTranspCircle.setColor(0x80FFFFFF);
        mPaintTranspCircle.setStyle(Style.STROKE);
        // The editing ring is two thirds of a handle size wide. The alpha of 0x80 makes it about
        // half transparent.
        mPaintTranspCircle.setStrokeWidth(mCornerSize * 2 / 3);

        mPaintEdit = new Paint(mPaintTransp);
        mPaintEdit.setColor(0x80FF8080);

        mPaintID = new Paint();
        mPaintID.setColor(Color.WHITE);
        
        mPaintID.setTextSize(FONT_SIZE_DEFAULT / mCurrentScale);
        mPaintID.setTypeface(Typeface.DEFAULT);
        mPaintID.setAntiAlias(true);
        mPaintID.setTextAlign(Align.LEFT);
        mPaintID.setShadowLayer(1.5f, 0f, 0f, Color.BLACK);

        mPaintReading = new Paint();
        mPaintReading.setColor(Color.WHITE);
        mPaintReading.setTextSize(FONT_SIZE_READING / mCurrentScale * fontScale); // Set
                                                                                  // scalable
                                                                                  // font
        mPaintReading.setTypeface(Typeface.DEFAULT);
        mPaintReading.setAntiAlias(true);
        mPaintReading.setTextAlign(Align.LEFT);
        mPaintReading.setShadowLayer(1.5f, 0f, 0f, Color.BLACK);

        mPaintReadingBold = new Paint(mPaintReading);
        mPaintReadingBold.setTypeface(Typeface.DEFAULT_BOLD);
        // Values are drawn right-aligned against indentCamera. drawMeasurementUnit depends on this
        // alignment being restored.
        mPaintReadingBold.setTextAlign(Align.RIGHT);

        mPaintIcon = new Paint();
        mPaintIcon.setFilterBitmap(true);

        mPaintMin = new Paint(mPaintLightFill);
        mPaintMin.setColor(0xFF0000FF);
        mPaintMax = new Paint(mPaintLightFill);
        mPaintMax.setColor(0xFFFF0000);

        mGraphPaint = new Paint();
        mGraphPaint.setColor(Color.WHITE);
        mGraphPaint.setAntiAlias(true);
        mGraphPaint.setStyle(Style.STROKE);
        mGraphPaint.setStrokeWidth(1f / mCurrentScale); // - 1 pixel mod on scale
        mGraphPaint.setStrokeCap(Paint.Cap.ROUND);
    }

}
