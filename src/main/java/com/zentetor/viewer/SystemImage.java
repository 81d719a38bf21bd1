/*
 * Wraps a native image engine through JNI as a process-wide singleton: it loads thermal images,
 * video frames and snapshots, renders them into bitmaps, and reads and writes image metadata,
 * fusion settings, palettes, measurements and annotations. The constructor sets up storage paths
 * and native resources once, and free() tears them down and clears the singleton so the next
 * getInstance builds a new one. Loading, rendering and fusion-mode requests check mIsInitialized
 * and are dropped with a warning when it is false. Native code calls back into the private j*
 * methods to create measure items, add data items to the hosting MainActivity's active dataset,
 * collect external-sensor text into ESValues and record a GPS position.
 */
package com.zentetor.viewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.instrument.interfaces.FusionMode;
import com.zentetor.flirsdk.instrument.interfaces.Units;
import com.zentetor.flirsdk.instrument.interfaces.ValueFactor;
import com.zentetor.flirsdk.measurement.MeasurementTypes;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.fragment.ImageEditorActivity;
import com.zentetor.viewer.interfaces.AnnotationReceiver;
import com.zentetor.viewer.interfaces.DataItemSubtype;
import com.zentetor.viewer.interfaces.DataItemType;
import com.zentetor.viewer.interfaces.ImageInformationType;
import com.zentetor.viewer.interfaces.ImageMaskErrorStatus;
import com.zentetor.viewer.interfaces.MeasureManagerInterface;
import com.zentetor.viewer.manager.data.Dataset;
import com.zentetor.viewer.manager.data.DatasetDataItem;
import com.zentetor.viewer.manager.data.MeasureItem;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Vector;

public class SystemImage {

    private final static String TAG = SystemImage.class.getSimpleName();

    /**
     * Created lazily by getInstance and set back to null by free; the JNI callbacks reach the
     * stored context through it by calling getInstance(null).
     */
    private static SystemImage instance;

    /**
     * Set only after native init in the constructor and cleared in free; loadImage, renderImage
     * and setFusionMode ignore requests while it is false.
     */
    private boolean mIsInitialized = false;

    /**
     * Image descriptions travel to and from native code as UTF-32LE bytes, while every other
     * string info is decoded as UTF-8.
     */
    private final static String IMAGE_DESCRIPTION_STRING_ENCODING = "UTF-32LE";

    public static final float LEVEL_MSX_ALPHA_MAX = 6f;
    public static final float LEVEL_BLEND_MAX = 1f;

    /**
     * Side channel from getPrefix: it holds the magnitude prefix of the value getPrefix last
     * scaled, and jSetESValue reads it right after that call.
     */
    private String mFormatedPrefix = "";

    private Context mContext;

    /**
     * Flat list of label/value pairs, two entries per jSetESValue call; cleared by resetLoaded, so
     * it holds only the sensors of the current image.
     */
    private final Vector<String> ESValues = new Vector<String>();

    /**
     * NaN (set by resetPosition) means the loaded file carried no position; getPosition checks
     * only this field.
     */
    private double mLatitude;
    
    private double mLongitude;

    /**
     * Paths are set up only when SDManager has none yet; native init runs before the remote
     * resources, and the position starts as NaN.
     */
    private SystemImage(Context context) {
        if (SDManager.pathDB == null) {
            SDManager.setupPaths(context);
        }
        this.init(SDManager.pathDB, SDManager.sysPath, SDManager.tmpPath);
        this.initRemoteResources();

        mIsInitialized = true;
        mContext = context;
        resetPosition();
    }

    /**
     * Clears the flag before native teardown so that guarded calls made afterwards are ignored; a
     * later getInstance runs the constructor, and so native init, again.
     */
    public synchronized void free() {
        if (instance != null) {
            mIsInitialized = false;
            instance.deinit();
            instance.deinitRemoteResources();
            instance = null;
        }
    }

    /**
     * Not synchronized. A null context is fine once the instance exists; a later non-null context
     * fills a missing one but never replaces an existing one.
     */
    public static SystemImage getInstance(Context context) {
        if (instance == null) instance = new SystemImage(context);

        if(instance.mContext == null && context != null) instance.mContext = context;

        return instance;
    }


    private synchronized native void init(String dbPath, String pathSysImg, String pathTmp);

    private synchronized native void initRemoteResources();

    private synchronized native void deinitRemoteResources();

    private synchronized native void deinit();

    public native void dumpDBSmart(String dumpPath);

    private native void loadImageNative(String sFile);

    public native Bitmap loadVideoNative(String sFile, int frameNo, Bitmap target);

    public native int readNumberOfFramesNative(String file);

    private native int loadSnapshot(ByteBuffer vidBuff, int frameNo, int size,
            String pathTmp);

    private native Bitmap renderImageNative(Bitmap inBmp, boolean resize);

    public native boolean isImageIR(String fileName);

    public native boolean isImageFusion(String fileName);

    public native void storeImage(String fileName, Bitmap bmp);

    public native void getFileInfo(String filename);


    private native double getNumericImageInfo(int key, int units);

    /**
     * The enum key is sent as its numeric type id and the unit as its ordinal, so the native side
     * depends on the declaration order of the Units enum.
     */
    public double getNumericImageInfo(ImageInformationType key, Units.UnitInterface units) {
        return this.getNumericImageInfo(key.getTypeId(), units.ordinal());
    }

    public native int getMaxSystemImageDescriptionLength();

    /**
     * The image counts as invalid when either the UNSTABLE or the NONMEASURABLE bit is set in the
     * native error status word.
     */
    public boolean isImageInvalid() {
        int errorStatus = getErrorStatus();
        return ImageMaskErrorStatus.UNSTABLE.isSetForCode(errorStatus)
                || ImageMaskErrorStatus.NONMEASURABLE.isSetForCode(errorStatus);
    }

    public native void autoAdjust(boolean doLevel, boolean doAlpha);

    public native String getPaletteName();

    public native int getSequenceFrequency();

    public native float getZoomFactor();

    public native void showMeasureItems(MeasureManagerInterface title);

    public native MeasureItem createMeasureItem(MeasureManagerInterface mmi, int type, int x, int y);

    public native void updateMeasureItem(MeasureItem item, int type, int x,
            int y, int x2, int y2, int param1, int param2);

    public native void deleteMeasureItem(int type, int id);

    /**
     * JNI callback method
     * 
     * @param mmi parent
     * @param type
     * @param x
     * @param y
     * @param x2
     * @param y2
     * @param param1
     * @param param2
     * @return created element
     */
    private MeasureItem jCreateMeasureItem(MeasureManagerInterface mmi, int type, int x, int y,
            int x2, int y2, int param1, int param2) {
        // The native type code indexes MeasurementTypes.values(), so a code outside its range
        // throws; the item is registered with its manager before it is handed back to native code.
        MeasureItem mi = new MeasureItem(mmi, MeasurementTypes.values()[type], x, y, x2, y2, param1, param2);
        mmi.addMeasurement(mi);
        return mi;
    }

    public native void setCalcMask(MeasureItem item, int left, int top, int right, int bottom);

    public native void getSpanColors(int fromIndex, Bitmap bitmap);

    public native double getTemperatureMinValue(int fromIndex);

    public native double getTemperatureMaxValue(int fromIndex);

    public native void setTemperature(double minTemp, double maxTemp);

    public native boolean getAnnotations(AnnotationReceiver receiver);

    public native void saveAnnotation(int type, String ptr, String voicePath);

    public native int storeVoiceAnnotation(String directory);

    public native void reversePalette();

    public native void setFusionBlend(float fblend);

    public native void setFusionMsxAlpha(float fmsxalpha);

    public native float getFusionMsxAlpha();

    public native float getFusionBlend();

    public native void setSketchVisible(boolean visible, boolean send);

    public native boolean isSketchVisible(boolean visible);

    public native boolean isSketchInImage(boolean visible);

    public native byte[] getSketchOverlay(boolean visible);

    public native void recalcMeasure();

    public native void removeEmptyIIGs();

    public native Bitmap getJPEG(String filename, int width, int height);

    public native Bitmap getRawJPEG();

    private native int getImageCreationDateInfo();

    private native int getImageTimestampOffset();

    public native int getLoadedImageWidth();

    public native int getLoadedImageHeight();

    public long getImageCreationDateString() {
        // Seconds are widened to long by the 1000L factor; with int arithmetic, 3,000,000 s times
        // 1000 would exceed Integer.MAX_VALUE (2,147,483,647) and wrap.
        int lDate = getImageCreationDateInfo();
        return lDate * 1000L;
    }

    public long getImageTimestamp() {
        long lDate = getImageCreationDateInfo() * 1000L;
        // The native offset is added as milliseconds: a creation time of 100 s with an offset of
        // 250 yields 100,250 ms.
        int mil = getImageTimestampOffset();

        return lDate + mil;
    }

    private native byte[] getStringImageInfo(int key, int units);

    private native void setNumericImageInfo(int key, double value);

    public String getStringImageInfo(ImageInformationType key, Units.UnitInterface units) {
        try {
            // Returns null when native code returns no bytes or when the encoding is unsupported.
            byte[] bytes = this.getStringImageInfo(key.getTypeId(), units.ordinal());
            if (bytes != null) {
                String enc = "UTF-8";
                if(ImageInformationType.DESCRIPTION.equals(key)) enc = IMAGE_DESCRIPTION_STRING_ENCODING;

                return new String(bytes, enc);
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "getStringImageInfo() caused UnsupportedEncodingException: " + e.getMessage());
        }
        return null;
    }

    public void setDescription(String description) {
        try {
            // The description must be non-null, since getBytes is called on it before any native
            // call.
            this.setDescriptionNative(description.getBytes(IMAGE_DESCRIPTION_STRING_ENCODING));
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "setDescription() caused UnsupportedEncodingException: " + e.getMessage());
        }
    }

    public native void setDescriptionNative(byte[] bytes);

    public void setNumericImageInfo(ImageInformationType key, double value) {
        this.setNumericImageInfo(key.getTypeId(), value);
    }

    public native void setPalette(String palettePath, String name);

    /**
     * JNI callback adding a data item to the active dataset
     */
    private void jSetDataItem(int category, String id, String name, String path, String folder, int date) {

        try {
            // The low byte of category carries the item type id and the bits above it the subtype:
            // 0x0302 gives type id 2 and subtype 3. The shift is arithmetic, so a negative
            // category yields a negative subtype.
            DataItemType type = DataItemType.getItemById(category & 0x000000FF);
            int subTypeID = category >> (Byte.SIZE);

            if (type != null) {

                // Image items are skipped when their file is missing
                if (type.equals(DataItemType.IMAGE)) {
                    // Image paths arrive relative to the system image directory and are made
                    // absolute here before the existence check.
                    path = SDManager.getSysPath() + path;
                    if (!(new File(path).exists())) {
                        Log.i(TAG, "FLIR: Group member image missing");
                        return;
                    }
                }

                // Date is given in seconds; convert it to milliseconds.
                long dateL = (date == 0 ? 0 : ((long) date) * 1000L);

                // Requires the stored context to be a MainActivity; any other context throws a
                // ClassCastException, which the handler below logs.
                Dataset dataset = ((MainActivity) getInstance(null).mContext).getActiveDataset();

                switch (type) {
                case GROUP:
                    dataset.add(new DatasetDataItem(id, path, dateL));
                    break;
                case IMAGE:
                    DatasetDataItem imageItem = new DatasetDataItem(type, DataItemSubtype.getById(subTypeID), name, path, dateL);
                    // The group with this id must have been added earlier by a GROUP callback; if
                    // getByID finds none, the resulting NullPointerException is logged and the
                    // image is added neither to the group nor to the dataset.
                    DatasetDataItem groupItem = dataset.getByID(id);
                    groupItem.addItemToGroup(imageItem);
                    dataset.add(imageItem);
                    break;
                case FORM:
                    // Form data is attached to an existing group item as well, so the GROUP
                    // callback for the same id must come first.
                    dataset.getByID(id).getForm().setFormData(path, folder);
                    break;
                default:
                    Log.d(TAG, "Unexpected item type: " + type);
                }
            }
        } catch (Throwable t) {
            // Catching Throwable keeps any failure in this callback from propagating back into the
            // native caller; the item is just skipped.
            Log.e(TAG, "Error, when processing data item", t);
        }
    }

    /**
     * Update database for incoming data items
     */
    public void updateDB(String pathFiledb, String pathWorkdir) {
        // rename all png files to tmp
        renameFiles(pathFiledb, ".png", ".png_tmp");

        // The two renames bracket the native update; if updateDatabase throws, the second rename
        // never runs and the files keep the .png_tmp ending.
        updateDatabase(pathFiledb, pathWorkdir);

        // rename all png files back
        renameFiles(pathFiledb, ".png_tmp", ".png");
    }

    /**
     * Rename all files in the path ending with oldExtension to end with newExtension
     */
    private void renameFiles(String path, String oldExtension, String newExtension) {
        // Only files directly in the directory are renamed, not those in subdirectories.
        File dir = new File(path);
        for (File f : dir.listFiles()) {
            if (f.getName().endsWith(oldExtension)) {
                String name = f.getAbsolutePath();
                // The old ending is cut off by its length and the new one appended: "a.png" loses
                // 4 characters and becomes "a.png_tmp".
                f.renameTo(new File(name.substring(0, name.length() - oldExtension.length()) + newExtension));
            }
        }
    }

    private native void updateDatabase(String pathFileDb, String pathWorkDir);

    public synchronized void loadImage(String sFile) {
        
        if(mIsInitialized) {
            this.loadImageNative(sFile);
        } else {
            Log.w(TAG, "loadImage() request ignored");
        }
    }

    public synchronized Point loadImage(String sFile, ImageEditorActivity activity) {
        if (mIsInitialized) {
            // Sensor values of the previous image are cleared before the new load, so callbacks
            // during loading fill ESValues afresh; the native dimensions are then read and
            // reported to the activity.
            if(sFile == null) return null;

            resetLoaded();
            this.loadImageNative(sFile);
            int w = this.getLoadedImageWidth();
            int h = this.getLoadedImageHeight();
            if (activity != null)
                activity.setImageDimensions(w, h);

            return new Point(w, h);
        }
        Log.w(TAG, "loadImage() request was ignored");
        return null;
    }

    /**
     * Returns the native snapshot result, or -1 when the engine is not initialized or the buffer
     * or temp path is null.
     */
    public int loadImage(ByteBuffer tmp, int fileNo, int bufLen, String sPathTmp) {
        if (mIsInitialized) {
            if (tmp != null && sPathTmp != null)
                return loadSnapshot(tmp, fileNo, bufLen, sPathTmp);
        }
        return -1;
    }

    private native int getErrorStatus();

    public native boolean isLoadedImageFusion();

    public Bitmap renderImage(Bitmap target) {
        // Renders with the flag false; the flag is passed through unchanged to the native
        // renderer.
        return this.renderImage(target, false);
    }

    public synchronized Bitmap renderImage(Bitmap target, boolean noFusion) {
        if (mIsInitialized) {
            return this.renderImageNative(target, noFusion);
        }
        Log.w(TAG, "renderImage() request was ignored");
        return null;
    }

    /**
     * @return the fusion mode of the loaded image
     */
    public FusionMode getFusionMode() {
        return FusionMode.getModeById(this.getFusionModeNative());
    }

    /**
     * Passes the ordinal of the given FusionMode to the native layer.
     */
    public synchronized void setFusionMode(FusionMode mode) {

        // A null mode is ignored without any log message.
        if (mode != null) {
            if (mIsInitialized) {
                setFusionMode(mode.ordinal());
            } else {
                Log.w(TAG, "setFusionMode() request ignored");
            }
        }
    }

    private native int getFusionModeNative();

    private native void setFusionMode(int mode);

    public native void setFusionPIP(int left, int right, int top, int bottom);

    private native int getFusionPIP(int idx);

    /**
     * The PIP indices follow setFusionPIP's argument order: 0 left, 1 right, 2 top, 3 bottom. Each
     * edge is clamped into the image before the box is built.
     */
    public Rect getFusionPIPBox() {

        int imageWidth = getLoadedImageWidth();
        int imageHeight = getLoadedImageHeight();

        // In case of invalid picture in image editor, some values may be incorrect
        Rect rect = new Rect(getValidPipDimension(getFusionPIP(0), imageWidth),
                getValidPipDimension(getFusionPIP(2), imageHeight),
                getValidPipDimension(getFusionPIP(1), imageWidth),
                getValidPipDimension(getFusionPIP(3), imageHeight));

        // In case values are invalid, then dimensions equal to 0. PicP in center
        if(rect.left == rect.right) {
            // Clamping can make both edges equal, so a collapsed side is replaced by the middle
            // half: for a width of 320, left becomes 80 and right 240.
            rect.left = imageWidth / 4;
            rect.right = (imageWidth * 3) / 4;
        }

        if(rect.top == rect.bottom) {
            rect.top = imageHeight / 4;
            rect.bottom = (imageHeight * 3) / 4;
        }
        return rect;
    }

    /**
     * Clamps to the range 1 to max-1: with max 240, -5 becomes 1, 300 becomes 239 and 100 stays
     * 100.
     */
    private int getValidPipDimension(int val, int max) {
        if(val <= 0) return 1;
        if(val >= max) return max - 1;

        return val;
    }

    public void resetLoaded() {
        // currently only external sensors added to SystemImage
        ESValues.clear();
    }

    /**
     * Needs mContext to be set, because the distance unit preference is read through it.
     */
    public void showExternalSensors(int dispDegrees) {
        // native code needs to know whether distances are metric
        showExternalSensors(dispDegrees,
                Units.isMetric(mContext, mContext.getString(AppResources.StringResources.key_default_unit_preference)));
    }

    private native void showExternalSensors(int dispDegrees, boolean metric);

    /**
     * JNI callback building one label/value line for an external sensor. Codes strictly between
     * ES_QUANTITY_INVALID and ES_QUANTITY_LAST select a quantity, and all others give
     * ES_QUANTITY_INVALID. For code -1 the native name stays the label with no suffix; otherwise
     * the quantity's short name becomes the label and the native name moves into the suffix.
     */
    private void jSetESValue(int quantityCode, int index, double val, boolean useFactor, String unit, String name, String format, int dialect) {
        EsQuantity quantity = EsQuantity.ES_QUANTITY_INVALID;

        if(quantityCode > EsQuantity.ES_QUANTITY_INVALID.ordinal() &&
           quantityCode < EsQuantity.ES_QUANTITY_LAST.ordinal())
           quantity = EsQuantity.values()[quantityCode];

        final int NOT_ANALYZABLE_CODE = -1;

        SystemImage si = SystemImage.getInstance(null);
        Context context = si.mContext;

        String quantityName = quantity.getShortName(context);
        String suffix;

        if(quantityCode == NOT_ANALYZABLE_CODE) {
            suffix = "";
        } else {
            suffix = name;
            name = quantityName;
        }

        String resultString;

        if (EsQuantity.ES_QUANTITY_DISTANCE.equals(quantity)) {
            // Distances are converted into the user's preferred unit, and its unit text replaces
            // the native one.
            Units.DistanceUnit prefUnit = (Units.DistanceUnit) quantity.getDefaultUnit(context);
            val = prefUnit.getValue(val);
            unit = prefUnit.getUnit();
        }

        if (index > 0)
            name += " " + index;

        // A NaN value is shown as "---", without prefix, unit, suffix or format.
        if (Double.isNaN(val)) {
            resultString = "---";
        } else {
            String prefix = ""; // To have a units prefix, e.g. k
            if (useFactor) {
                val = getPrefix(val); // Get the right prefix and divide value
                prefix += mFormatedPrefix;
            }
            // dialect sets the number of decimals: val 21.456, dialect 2, unit "°C" and an empty
            // suffix give "21.46 °C". String.format uses the default locale, so the decimal
            // separator can be a comma.
            resultString = String.format("%s %s%s", String.format("%." + dialect + "f", val), prefix, unit);
            if (suffix != null)
                resultString += suffix;
            if (format != null)
                resultString += format;
        }

        Log.i(TAG, "FLIR: jSetESValue resultLine: " + name + " " + resultString);

        // Label and value are appended as two consecutive entries, so readers must take ESValues
        // in pairs.
        ESValues.add(name);
        ESValues.add(resultString);
    }

    /**
     * Zero passes through unscaled with an empty prefix; the magnitude is chosen from the absolute
     * value, so a negative value gets the same prefix as its positive counterpart.
     */
    private double getPrefix(double value) {
        mFormatedPrefix = ""; // clear old value
        if (value != 0) {
            ValueFactor factor = ValueFactor.getValueMagnitude(Math.abs(value));
            value /= factor.getValueDivider();
            mFormatedPrefix = factor.getMagnitudeFactor();
        }
        return value;
    }

    public double[] getPosition() {
        // A new array is returned on each call; only the latitude decides between returning the
        // pair and returning null.
        if (!Double.isNaN(mLatitude))
            return new double[] { mLatitude, mLongitude };

        return null;
    }

    /**
     * Stores the coordinates reported by native code; getPosition returns them until resetPosition
     * sets both back to NaN.
     */
    private void jGotFileInfo(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public void resetPosition() {
        mLatitude = Double.NaN;
        mLongitude = Double.NaN;
    }

    public Vector<String> getExternalSensorValues() {
        // Returns the live vector, not a copy, so the caller sees later additions and the clearing
        // done by resetLoaded.
        return ESValues;
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }
}
