package com.zentetor.viewer.manager.data;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.instrument.Instrument;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.measurement.MeasureMode;
import com.zentetor.flirsdk.measurement.Measurement;
import com.zentetor.flirsdk.measurement.MeasurementTypes;
import com.zentetor.flirsdk.measurement.ToolLabels;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.SystemImage;
import com.zentetor.viewer.fragment.ImageEditorActivity;
import com.zentetor.viewer.interfaces.MeasureManagerInterface;

import java.util.Vector;

/**
 * Container class for any measurement object
 */
public class MeasureItem extends Measurement {

    /**
     * Measure item tag
     */
    private static final String TAG = "MeasureItem";

    /**
     * Instance of MeasureManager interface which provides callbacks for this class.
     */
    private MeasureManagerInterface mParent;
    /**
     * Type of first measurement.
     */
    private MeasurementTypes mDiffType1;
    /**
     * ID of first measurement.
     */
    private int mDiffID1;
    /**
     * Type of second measurement.
     */
    private MeasurementTypes mDiffType2;
    /**
     * ID of second measurement.
     */
    private int mDiffID2;
    /**
     * Difference function 1 used at first measurement.
     */
    private DifferenceFunction mDiffFunc1;
    /**
     * Difference function 2 used at second measurement.
     */
    private DifferenceFunction mDiffFunc2;

    /**
     * Create a new measurement item
     *
     * <ul>
     * <li>Calculation mask might be adjusted later on with {@link #edit(MeasureMode, boolean)}
     * </ul>
     *
     * @param pMgr           Instance of MeasureManager interface which provides callbacks for this class.
     * @param pType          The measurement item's type
     * @param pID            The measurement's item ID
     * @param pLocX          Passed to the base measurement; for a difference, the ordinal of the first measurement type
     * @param pLocY          Passed to the base measurement; for a difference, the ID of the first measurement
     * @param pCalcType      Passed to the base measurement; for a difference, the ordinal of the second measurement type
     * @param pColor         Passed to the base measurement; for a difference, the ID of the second measurement
     * @param pDiffFunctions Passed to the base measurement; for a difference, the first function in the upper and the second in the lower 16 bits
     */
    public MeasureItem(MeasureManagerInterface pMgr, MeasurementTypes pType, int pID, int pLocX, int pLocY, int pCalcType, int pColor,
            int pDiffFunctions) {
        // The application context is passed on, so the measurement does not hold on to an activity
        // context.
        super(pMgr.getContext().getApplicationContext(), pType, pID, pLocX, pLocY, pCalcType, pColor, pDiffFunctions);
        mParent = pMgr;
        // For a difference, the location, calc-type and color arguments carry the two operands.
        // Out-of-range values throw ArrayIndexOutOfBoundsException.
        if (mType.equals(MeasurementTypes.DIFFERENCE)) {
            mDiffType1 = MeasurementTypes.values()[pLocX];
            mDiffID1 = pLocY;
            mDiffType2 = MeasurementTypes.values()[pCalcType];
            mDiffID2 = pColor;
            // 0x00020004 decodes to TEMP_MAX (ordinal 2) for the first operand and TEMP_MIN
            // (ordinal 4) for the second. The shift is signed, so a negative value gives a
            // negative index.
            mDiffFunc1 = DifferenceFunction.values()[pDiffFunctions >> 16];
            mDiffFunc2 = DifferenceFunction.values()[pDiffFunctions & 0xFFFF];
        }
        // mParent must already be assigned here, because update() asks it for the current
        // difference.
        update();
    }

    /**
     * This is meaningful only on a difference item. It uses the function of whichever operand
     * matches item; if both match, the second wins.
     */
    private boolean isMeasuring(MeasureItem item, MeasureMode mode) {
        if (contains(item)) {
            DifferenceFunction func = mDiffFunc1;
            if (mDiffType2.equals(item.mType) && item.mId == mDiffID2) {
                func = mDiffFunc2;
            }
            // Only the MAX, MIN and AVERAGE modes can count as measured; any other mode returns
            // false.
            if (MeasureMode.MAX.equals(mode) && DifferenceFunction.TEMP_MAX.equals(func)) {
                return true;
            }
            if (MeasureMode.MIN.equals(mode) && DifferenceFunction.TEMP_MIN.equals(func)) {
                return true;
            }
            if (MeasureMode.AVERAGE.equals(mode) && DifferenceFunction.TEMP_AVERAGE.equals(func)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Updates the measurement item's specific values. Added as general interface to native code.
     *
     * @param pTMax          New maximum temperature reading
     * @param pTMin          New minimum temperature reading
     * @param pTAvg          New average temperature reading
     * @param pMinX          X coordinate to put a minimum marker on
     * @param pMinY          Y coordinate to put a minimum marker on
     * @param pMaxX          X coordinate to put a maximum marker on
     * @param pMaxY          Y coordinate to put a maximum marker on
     */
    private void jUpdateMeasureItem(float pTMax, float pTMin, float pTAvg, int pMinX, int pMinY, int pMaxX, int pMaxY) {
        mTempMax = pTMax;
        mTempMin = pTMin;
        mTempAvg = pTAvg;
        mMinX = pMinX;
        mMinY = pMinY;
        mMaxX = pMaxX;
        mMaxY = pMaxY;
    }

    /**
     * Update the measurement's dimensions using the library
     *
     * @param pDimArea   The dimension area
     * @param pDimWidth  The dimension width
     * @param pDimHeight The dimension height
     * @param pDimRadius The dimension radius
     * @param pDimLength The dimension length
     */
    private void jUpdateMeasureItemAreaDimensions(float pDimArea, float pDimWidth, float pDimHeight, float pDimRadius, float pDimLength) {
        Log.d(TAG, "jUpdateMeasureItemAreaDimensions(): type=" + mType + ", pDimArea=" + pDimArea + ", pDimWidth=" + pDimWidth
                + ", pDimHeight=" + pDimHeight + ", pDimRadius=" + pDimRadius + ", pDimLength=" + pDimLength);
        mDimArea = pDimArea;
        mDimWidth = pDimWidth;
        mDimHeight = pDimHeight;
        mDimRadius = pDimRadius;
        mDimLength = pDimLength;
    }

    /**
     * Does this measurement contain a given measurement?
     *
     * @param pItem The measurement to be checked
     * @return (boolean)  True if the given measurement is part of this one, False if not
     */
    public boolean contains(MeasureItem pItem) {
        // Only a difference can contain another item. Candidates must have a type between SPOT and
        // LINE in MeasurementTypes declaration order, so reordering that enum changes the result.
        // A null item returns false.
        if (mType.equals(MeasurementTypes.DIFFERENCE) && (pItem != null) && (pItem.mType.compareTo(MeasurementTypes.SPOT) >= 0) && (pItem.mType.compareTo(MeasurementTypes.LINE) <= 0)) {
            if (mDiffType1.equals(pItem.mType) && mDiffID1 == pItem.mId) {
                return true;
            } else if (mDiffType2.equals(pItem.mType) && mDiffID2 == pItem.mId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Delete this measurement point
     */
    @Override
    public void delete() {
        // The manager is told first, and only then is the item flagged as deleted.
        mParent.deleteMeasurePoint(this);
        mIsDeleted = true;
    }

    /**
     * Draw two lines of text containing the image label and the current readings.
     *
     * @param pCanvas       The Android {@link Canvas} to draw on
     * @param pOffset       The y coordinate below which the label should be drawn
     * @param pHasNumber    Passed on to the base implementation
     * @return The y coordinate of the last line drawn
     */
    @Override
    public float drawMeasurement(Canvas pCanvas, float pOffset, boolean pHasNumber) {
        if (mType.equals(MeasurementTypes.DIFFERENCE)) {
            Paint[] lTextPaint = getFontPaints();
            float lFontHeightF = lTextPaint[0].getTextSize();
            // The reading column starts 8.5 font heights in. With a text size of 20, the label
            // sits at x 4, the second line at x 14 and the reading at x 170.
            float lReadingX = INDENT_CAMERA * lFontHeightF;
            float lLabelX = lFontHeightF * 0.2f;

            int lTextX = (int) (0.7f * lFontHeightF);

            // Labels are looked up by MeasurementTypes ordinal, so ToolLabels must list its
            // entries in the same order.
            String lLabel = ToolLabels.values()[mDiffType1.ordinal()].getName(mContext) + mDiffID1;
            String lFuncName = mDiffFunc1.getDiffFuncName(mContext);
            lLabel = lFuncName == null ? lLabel : lLabel + lFuncName;

            lLabel += "-" + ToolLabels.values()[mDiffType2.ordinal()].getName(mContext) + mDiffID2;
            lFuncName = mDiffFunc2.getDiffFuncName(mContext);
            lLabel = lFuncName == null ? lLabel : lLabel + lFuncName;

            // Each of the two lines moves the baseline down by one font height. The last baseline
            // is returned.
            pOffset += lFontHeightF;
            pCanvas.drawText(lLabel, lLabelX, pOffset, lTextPaint[0]);
            lLabel = mContext.getString(AppResources.StringResources.MeasurementLabelDifference);
            // A "~ " prefix marks readings taken while the image was reported invalid.
            String lInvalid = mIsMeasurementValid ? "" : "~ ";
            pOffset += lFontHeightF;
            pCanvas.drawText(lLabel, lTextX, pOffset, lTextPaint[0]);
            pCanvas.drawText(lInvalid + getFormattedReadings(mTempAvg), lReadingX, pOffset, lTextPaint[1]);

        } else {
            return super.drawMeasurement(pCanvas, pOffset, pHasNumber);
        }
        return pOffset;
    }

    /**
     * Edit this measurement object.
     * @param pMode         The measure mode to edit
     * @param pEnabled      Passed on to the base implementation; if false, a difference measuring this item in the given mode is deleted when the mask changes
     */
    @Override
    public void edit(MeasureMode pMode, boolean pEnabled) {
        // The mask is captured before the base edit so that a real change can be detected. Nothing
        // is pushed or marked modified if the mask is unchanged.
        int lOldMask = mCalcMask;
        super.edit(pMode, pEnabled);

        if (lOldMask != mCalcMask) {
            MeasureItem diff = mParent.getDiff();
            // A difference that reads this item in the edited mode is removed, because its operand
            // function no longer applies.
            if (diff != null && !pEnabled && diff.isMeasuring(this, pMode)) {
                mParent.deleteMeasurePoint(diff);
            }
            SystemImage systemImage = SystemImage.getInstance(mContext);
            systemImage.setCalcMask(this, mType.ordinal(), mId, mCalcMask, EsQuantity.ES_QUANTITY_TEMPERATURE.getDefaultUnit(mContext).ordinal());
            if (mParent instanceof ImageEditorActivity) {
                ((ImageEditorActivity) mParent).invalidateEditImageView();
                ((ImageEditorActivity) mParent).setModified(true);
            }
        }
    }

    /**
     * Get the current image size
     *
     * @return The current image size
     */
    @Override
    public int[] getImageSize() {
        return new int[]{mParent.getImageWidth(), mParent.getImageHeight()};
    }

    /**
     * Get the label which is displayed on the render canvas. Subclasses may override.
     *
     * @param pHasNumber Passed on to the base implementation, which adds the item's number when true.
     * @return The label for this object
     */
    @Override
    public String getLabel(boolean pHasNumber) {
        if (mType.equals(MeasurementTypes.DIFFERENCE)) {
            return mContext.getString(AppResources.StringResources.MeasurementLabelDifference) + " " + ToolLabels.values()[mDiffType1.ordinal()].getName(mContext) + ", "
                    + ToolLabels.values()[mDiffType2.ordinal()].getName(mContext);
        } else {
            return super.getLabel(pHasNumber);
        }
    }

    /**
     * Get this measurement's readings as strings.
     *
     * @param pResults     The vector the readings are added to, one reading per element.
     * @param pHasNumber   Passed on to the base implementation.
     */
    @Override
    public void getMeasurement(Vector<String> pResults, boolean pHasNumber) {
        if (mType.equals(MeasurementTypes.DIFFERENCE)) {
            // Always adds six elements: title, two blanks, a blank, the operand label, then the
            // reading.
            pResults.add(mContext.getString(AppResources.StringResources.MeasurementLabelDifference));
            pResults.add("");
            pResults.add("");
            // Spot operands get no function suffix.
            String lDiffFunc1 = mDiffType1.equals(MeasurementTypes.SPOT) ? "" : mDiffFunc1.getDiffFuncName(mContext);
            String lDiffFunc2 = mDiffType2.equals(MeasurementTypes.SPOT) ? "" : mDiffFunc2.getDiffFuncName(mContext);
            String lLabel = ToolLabels.values()[mDiffType1.ordinal()].getName(mContext) + mDiffID1 + lDiffFunc1;
            lLabel += "-" + ToolLabels.values()[mDiffType2.ordinal()].getName(mContext) + mDiffID2 + lDiffFunc2;
            pResults.add("");
            pResults.add(lLabel);
            pResults.add(getFormattedReadings(mTempAvg));
        } else {
            super.getMeasurement(pResults, pHasNumber);
        }
    }

    @Override
    public Instrument getParentInstrument() {
        return null;
    }

    /**
     * Get the corresponding representation in Celsius
     *
     * @param pTRef Reference temperature, obtained from base instrument (non-calibrated, non-offset)
     * @return The corresponding temperature in Celsius
     */
    @Override
    protected float getTemperature(float pTRef) {
        // No need to return a calibrated value
        return pTRef;
    }

    /**
     * Set the calculation mask.
     *
     * @param pMask The new calculation mask
     */
    public void setCalcMask(int pMask) {
        this.mCalcMask = pMask;
    }

    /**
     * Release the current measurement's edit mode to MOVE, unless it is NONE or DELETE.
     */
    public void softReleaseEdit() {
        // A measurement in NONE or DELETE is left untouched.
        if (!mEditMode.equals(EditMode.NONE) && !mEditMode.equals(EditMode.DELETE)) {
            mEditMode = EditMode.MOVE;
            mIsEditing = false;
        }
    }

    /**
     * Toggle the measurement point from vertical to horizontal and vice versa and set the point's new position
     *
     * @param pPosX The new X coordinate
     * @param pPosY The new Y coordinate
     */
    public void toggleVertical(float pPosX, float pPosY) {
        // The position is stored before flipping orientation, so update() sends the new
        // coordinates.
        mPosX = pPosX;
        mPosY = pPosY;
        setVertical(!mVertical);
        update();
    }

    /**
     * Update the current label to match with the recent changes.
     */
    public void update() {
        SystemImage systemImage = SystemImage.getInstance(null);
        // A picture-in-picture window only moves the fusion window and re-renders; it has no
        // readings or validity.
        if (mType.equals(MeasurementTypes.PIP_WINDOW)) {
            systemImage.setFusionPIP((int) mPosX, (int) (mPosX + mWidth), (int) mPosY, (int) (mPosY + mHeight));
            if (mParent instanceof ImageEditorActivity) {
                (((ImageEditorActivity) mParent)).renderImage();
            }
        } else {
            int lUnitID = EsQuantity.ES_QUANTITY_TEMPERATURE.getDefaultUnit(mContext).ordinal();
            // Lines send their end point, while other types send width and height.
            if (mType.equals(MeasurementTypes.LINE)) {
                systemImage.updateMeasureItem(this, mType.ordinal(), mId, (int) mPosX, (int) mPosY, (int) mPosEndX, (int) mPosEndY, lUnitID);
            } else {
                systemImage.updateMeasureItem(this, mType.ordinal(), mId, (int) mPosX, (int) mPosY, (int) mWidth, (int) mHeight, lUnitID);
            }

            // A difference using this item is refreshed before validity is read, so its reading
            // follows the new position.
            MeasureItem lDiff = mParent.getDiff();
            if (lDiff != null && lDiff.contains(this)) {
                lDiff.update();
            }

            mIsMeasurementValid = !systemImage.isImageInvalid();

        }
    }

    /**
     * Updates the current measurement's position. Causes an update of the current measurement.
     *
     * @param pDeltaX The change of the X coordinate
     * @param pDeltaY The change of the Y coordinate
     */
    @Override
    public void update(float pDeltaX, float pDeltaY) {
        // The base class moves the item first, then the new position is pushed to the system
        // image.
        super.update(pDeltaX, pDeltaY);
        update();
    }

    @Override
    protected void validate(int pMaxPosX, int pMaxPosY, float pBaseSize) {
        // The base-size argument is ignored and replaced by the parent's current zoom factor.
        super.validate(pMaxPosX, pMaxPosY, this.mParent.getZoomFactor());
    }
}
