/*
 * Keeps one loaded image at a time in instance state (its file, the radiometric data or a decoded
 * plain photo, the temperature span, the palette and a list of measurement shapes), and each load
 * first clears that state through deinit, so earlier measurements and photo never carry over.
 * Rendering maps the Kelvin matrix through the span and palette, then blends in the visual photo
 * according to the fusion mode and overlays the sketch, both read from the image's parameters.
 * Measurement statistics are computed from the pixels under each shape, and results go back to the
 * Java objects through reflective calls matched by method name and argument count. Storing writes
 * the current span and measurement list back into the parameters before the file is written.
 */
package com.zentetor.engine;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native image library behind com.zentetor.viewer.SystemImage: one "loaded
 * image" (a stand-in radiometric JPEG, a plain photo or a frame of a .csq sequence) and what is
 * computed from it. ShadowSystemImage forwards the natives here; up-calls go to the Java objects
 * by reflection (they are private JNI callbacks).
 */
public class ImageEngine {

    private static final int MAX_DESCRIPTION = 512;
    // MeasurementTypes ordinals
    private static final int SPOT = 1, RECT = 2, CIRCLE = 3, LINE = 4, DIFFERENCE = 8, PIP_WINDOW = 9;
    // DifferenceFunction ordinals
    private static final int TEMP_MAX = 2, TEMP_MIN = 4;
    // FusionMode ordinals
    private static final int NONE = 0, FUSION = 1, PIP = 2, MSX = 3, DIGITAL = 4, BLENDING = 6;
    private static final int ES_QUANTITY_TEMPERATURE = 13;

    private String mFile;
    /** null while a plain photo is loaded */
    private RadiometricJpeg mImage;
    /** the visual photo (or the plain photo) as {w, h, pixels...}, or null */
    private int[] mPhoto;
    private double mSpanMin;
    private double mSpanMax;
    private int mFrequency;
    private final List<int[]> mMeasures = new ArrayList<>();

    public void deinit() {
        mFile = null;
        mImage = null;
        mPhoto = null;
        mMeasures.clear();
    }

    // ---- loading

    public void load(String file) {
        deinit();
        mFrequency = 0;
        if (file == null) {
            return;
        }
        if (Sequence.header(file) != null) {
            loadFrame(file, 0);
            return;
        }
        try {
            byte[] bytes = Files.readAllBytes(new File(file).toPath());
            mFile = file;
            setImage(RadiometricJpeg.read(bytes), bytes);
        } catch (IOException e) {
            mFile = null;
        }
    }

    private void setImage(RadiometricJpeg image, byte[] fileBytes) {
        mImage = image;
        mMeasures.clear();
        if (image == null) {
            mPhoto = RadiometricJpeg.decode(fileBytes);
            return;
        }
        mPhoto = image.visual == null ? null : RadiometricJpeg.decode(image.visual);
        double min = image.number("span.min");
        double max = image.number("span.max");
        if (Double.isNaN(min) || Double.isNaN(max)) {
            autoAdjust();
        } else {
            mSpanMin = min;
            mSpanMax = max;
        }
        for (String key : new java.util.TreeSet<>(image.params.stringPropertyNames())) {
            if (!key.startsWith("measure.")) {
                continue;
            }
            String[] f = image.params.getProperty(key).split(",");
            int[] m = new int[7];
            for (int i = 0; i < 7; i++) {
                m[i] = Integer.parseInt(f[i].trim());
            }
            mMeasures.add(m);
        }
    }

    private boolean loadFrame(String file, int frameNo) {
        int[] header = Sequence.header(file);
        byte[] bytes = Sequence.frame(file, frameNo);
        RadiometricJpeg image = bytes == null ? null : RadiometricJpeg.read(bytes);
        if (header == null || image == null) {
            return false;
        }
        mFile = file;
        mFrequency = header[1];
        setImage(image, bytes);
        return true;
    }

    public int frameCount(String file) {
        int[] header = Sequence.header(file);
        return header == null ? -1 : header[0];
    }

    public Bitmap loadVideo(String file, int frameNo, Bitmap target) {
        if (!loadFrame(file, frameNo)) {
            return null;
        }
        return render(target, false);
    }

    /** A raw live frame: w*h float Kelvin, row by row, in the buffer's byte order. */
    public int loadSnapshot(ByteBuffer frame, int w, int h, String path) {
        if (w <= 0 || h <= 0 || frame.capacity() < w * h * 4) {
            return -1;
        }
        float[] k = new float[w * h];
        ByteBuffer b = frame.duplicate().order(frame.order());
        b.rewind();
        b.asFloatBuffer().get(k);
        RadiometricJpeg image = new RadiometricJpeg(w, h, k);
        image.params.setProperty("date", Long.toString(System.currentTimeMillis() / 1000));
        try {
            image.write(new File(path), Render.gray(image));
        } catch (IOException e) {
            return -1;
        }
        load(path);
        return mImage == null ? -1 : 0;
    }

    public boolean isIR(String file) {
        return file != null && new File(file).isFile() && RadiometricJpeg.isRadiometric(new File(file));
    }

    public boolean isFusion(String file) {
        RadiometricJpeg image = file == null ? null : RadiometricJpeg.read(new File(file));
        return image != null && image.visual != null;
    }

    public int width() {
        return mImage != null ? mImage.width : mPhoto != null ? mPhoto[0] : 0;
    }

    public int height() {
        return mImage != null ? mImage.height : mPhoto != null ? mPhoto[1] : 0;
    }

    public boolean isLoadedFusion() {
        return mImage != null && mPhoto != null;
    }

    public int frequency() {
        return mFrequency;
    }

    // ---- rendering

    private Bitmap toBitmap(int[] argb, int w, int h, Bitmap target) {
        Bitmap bmp = target;
        if (bmp == null || bmp.isRecycled() || !bmp.isMutable() || bmp.getWidth() != w || bmp.getHeight() != h) {
            bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        bmp.setPixels(argb, 0, w, 0, 0, w, h);
        return bmp;
    }

    /** @param noFusion true: the visual photo of a fusion image, else the thermal picture */
    public Bitmap render(Bitmap target, boolean noFusion) {
        int w = width();
        int h = height();
        if (w == 0 || h == 0) {
            return null;
        }
        if (mImage == null) {
            return toBitmap(Render.scale(mPhoto, w, h), w, h, target);
        }
        int mode = mode();
        if (mPhoto != null && (noFusion || mode == DIGITAL)) {
            return toBitmap(Render.scale(mPhoto, w, h), w, h, target);
        }
        int[] px = Render.thermal(mImage.kelvin, mSpanMin, mSpanMax, mImage.palette, false);
        if (mPhoto != null) {
            int[] photo = Render.scale(mPhoto, w, h);
            if (mode == FUSION) {
                // thermal only where the temperature lies inside the span
                for (int i = 0; i < px.length; i++) {
                    if (mImage.kelvin[i] < mSpanMin || mImage.kelvin[i] > mSpanMax) {
                        px[i] = photo[i];
                    }
                }
            } else if (mode == PIP) {
                int[] box = pip();
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        if (x < box[0] || x >= box[1] || y < box[2] || y >= box[3]) {
                            px[y * w + x] = photo[y * w + x];
                        }
                    }
                }
            } else if (mode == MSX) {
                px = Render.msx(px, photo, w, h, (float) mImage.number("fusion.msxAlpha", 1));
            } else if (mode == BLENDING) {
                float blend = (float) mImage.number("fusion.blend", 0.5);
                for (int i = 0; i < px.length; i++) {
                    px[i] = Render.mix(photo[i], px[i], blend);
                }
            }
        }
        if (isSketchVisible(false) && mImage.sketchIr != null) {
            int[] sketch = RadiometricJpeg.decode(mImage.sketchIr);
            if (sketch != null) {
                int[] s = Render.scale(sketch, w, h);
                for (int i = 0; i < px.length; i++) {
                    px[i] = Render.mix(px[i], s[i], (s[i] >>> 24) / 255f);
                }
            }
        }
        return toBitmap(px, w, h, target);
    }

    /** Fills the column (top = hottest) with the palette. */
    public void spanColors(int height, Bitmap column) {
        if (column == null || mImage == null) {
            return;
        }
        int h = column.getHeight();
        int w = column.getWidth();
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            int c = mImage.palette[h == 1 ? 255 : 255 - y * 255 / (h - 1)];
            for (int x = 0; x < w; x++) {
                px[y * w + x] = c;
            }
        }
        column.setPixels(px, 0, w, 0, 0, w, h);
    }

    public void autoAdjust() {
        if (mImage != null) {
            float[] mm = Render.minMax(mImage.kelvin);
            mSpanMin = mm[0];
            mSpanMax = mm[1];
        }
    }

    public double spanMin(int unit) {
        return mImage == null ? Double.NaN : toUnit(mSpanMin, unit);
    }

    public double spanMax(int unit) {
        return mImage == null ? Double.NaN : toUnit(mSpanMax, unit);
    }

    public void setSpan(double minK, double maxK) {
        mSpanMin = Math.min(minK, maxK);
        mSpanMax = Math.max(minK, maxK);
    }

    public String paletteName() {
        return mImage == null ? "" : mImage.params.getProperty("palette", "bw.pal");
    }

    public void setPalette(String path, String name) {
        int[] p = Palettes.read(new File(path));
        if (p != null && mImage != null) {
            mImage.palette = p;
            mImage.params.setProperty("palette", name);
        }
    }

    public void reversePalette() {
        if (mImage != null) {
            int[] p = mImage.palette;
            for (int i = 0; i < 128; i++) {
                int t = p[i];
                p[i] = p[255 - i];
                p[255 - i] = t;
            }
        }
    }

    // ---- fusion

    public int mode() {
        return mImage == null ? (mPhoto != null ? DIGITAL : NONE) : (int) mImage.number("fusion", NONE);
    }

    public void setMode(int mode) {
        if (mImage != null) {
            mImage.params.setProperty("fusion", Integer.toString(mode));
        }
    }

    public float number(String key, float fallback) {
        return mImage == null ? fallback : (float) mImage.number(key, fallback);
    }

    public void setNumber(String key, double value) {
        if (mImage != null) {
            mImage.setNumber(key, value);
        }
    }

    /** @return {left, right, top, bottom}; zeros when none is stored */
    public int[] pip() {
        int[] box = new int[4];
        String v = mImage == null ? null : mImage.params.getProperty("pip");
        if (v != null) {
            String[] f = v.split(",");
            for (int i = 0; i < 4; i++) {
                box[i] = Integer.parseInt(f[i].trim());
            }
        }
        return box;
    }

    public void setPip(int left, int right, int top, int bottom) {
        if (mImage != null) {
            mImage.params.setProperty("pip", left + "," + right + "," + top + "," + bottom);
        }
    }

    // ---- sketch

    private String sketchKey(boolean photo) {
        return photo ? "sketch.photo.visible" : "sketch.ir.visible";
    }

    public boolean isSketchInImage(boolean photo) {
        return mImage != null && (photo ? mImage.sketchPhoto : mImage.sketchIr) != null;
    }

    public boolean isSketchVisible(boolean photo) {
        return isSketchInImage(photo) && Boolean.parseBoolean(mImage.params.getProperty(sketchKey(photo), "true"));
    }

    public void setSketchVisible(boolean photo, boolean visible) {
        if (mImage != null) {
            mImage.params.setProperty(sketchKey(photo), Boolean.toString(visible));
        }
    }

    public byte[] sketch(boolean photo) {
        return mImage == null ? null : photo ? mImage.sketchPhoto : mImage.sketchIr;
    }

    // ---- parameters

    /** Temperature from Kelvin into a Units.TemperatureUnit ordinal (2 Celsius, 3 Fahrenheit). */
    static double toUnit(double kelvin, int unit) {
        if (unit == 2) {
            return kelvin - 273.15;
        }
        if (unit == 3) {
            return kelvin * 9 / 5 - 459.67;
        }
        return kelvin;
    }

    private static String numericKey(int key) {
        switch (key) {
        case 11: return "emissivity";
        case 12: return "reflTemp";
        case 13: return "distance";
        case 14: return "humidity";
        case 15: return "atmTemp";
        case 16: return "transmission";
        case 17: return "irWindowTemp";
        case 18: return "irWindowTransmission";
        case 24: return "compass";
        case 25: return "indoorTemp";
        case 26: return "outdoorTemp";
        default: return null;
        }
    }

    public double numericInfo(int key, int unit) {
        if (mImage == null) {
            return Double.NaN;
        }
        if (key == 1) {
            return mImage.number("date");
        }
        if (key == 22) {
            return voiceFile() != null ? 1 : Double.NaN;
        }
        String name = numericKey(key);
        double v = name == null ? Double.NaN : mImage.number(name);
        switch (key) {
        case 12: case 15: case 17: case 25: case 26:
            return toUnit(v, unit);
        case 13:
            return unit == 2 ? v / 0.3048 : v;
        case 14:
            return v * 100;
        default:
            return v;
        }
    }

    public void setNumericInfo(int key, double value) {
        String name = numericKey(key);
        if (name != null) {
            setNumber(name, value);
        }
    }

    public byte[] stringInfo(int key) {
        if (mImage == null) {
            return null;
        }
        String v;
        switch (key) {
        case 2: v = mImage.width + " x " + mImage.height; break;
        case 3: v = mImage.params.getProperty("camera"); break;
        case 4: v = mImage.params.getProperty("lens"); break;
        case 23: v = mImage.params.getProperty("cameraSN"); break;
        case 21:
            v = mImage.params.getProperty("description");
            return v == null ? null : v.getBytes(Charset.forName("UTF-32LE"));
        default: v = null;
        }
        return v == null ? null : v.getBytes(StandardCharsets.UTF_8);
    }

    public void setDescription(byte[] utf32le) {
        if (mImage != null && utf32le != null) {
            String d = new String(utf32le, Charset.forName("UTF-32LE"));
            mImage.params.setProperty("description", d.length() > MAX_DESCRIPTION ? d.substring(0, MAX_DESCRIPTION) : d);
        }
    }

    public int maxDescription() {
        return MAX_DESCRIPTION;
    }

    public int date() {
        return mImage == null ? 0 : (int) mImage.number("date", 0);
    }

    public int dateOffset() {
        return mImage == null ? 0 : (int) mImage.number("dateOffsetMs", 0);
    }

    public float zoom() {
        return Math.max(1f, number("zoom", 1));
    }

    public int errorStatus() {
        return (int) number("errorStatus", 0);
    }

    // ---- annotations

    public boolean annotations(Object receiver) {
        boolean any = false;
        for (int n = 1; mImage != null && mImage.params.getProperty("annotation." + n + ".label") != null; n++) {
            byte[] label = mImage.params.getProperty("annotation." + n + ".label").getBytes(StandardCharsets.UTF_8);
            byte[] value = mImage.params.getProperty("annotation." + n + ".value", "").getBytes(StandardCharsets.UTF_8);
            call(receiver, "jReturnAnnotation", n, label, value);
            any = true;
        }
        return any;
    }

    public void saveAnnotation(int id, String label, String value) {
        if (mImage != null && id > 0) {
            mImage.params.setProperty("annotation." + id + ".label", label == null ? "" : label);
            mImage.params.setProperty("annotation." + id + ".value", value == null ? "" : value);
        }
    }

    private File voiceFile() {
        String v = mImage == null ? null : mImage.params.getProperty("voice");
        if (v == null || mFile == null) {
            return null;
        }
        File f = new File(v);
        if (!f.isAbsolute()) {
            f = new File(new File(mFile).getParentFile(), v);
        }
        return f.isFile() ? f : null;
    }

    public int storeVoice(String path) {
        File voice = voiceFile();
        try {
            if (voice != null) {
                Files.copy(voice.toPath(), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
                return 0;
            }
        } catch (IOException e) {
            // reported below
        }
        return -1;
    }

    // ---- measurements

    /** Index of the stored measurement {type, id, x, y, w|x2, h|y2, mask}, or -1. */
    private int find(int type, int id) {
        for (int i = 0; i < mMeasures.size(); i++) {
            if (mMeasures.get(i)[0] == type && mMeasures.get(i)[1] == id) {
                return i;
            }
        }
        return -1;
    }

    /** Creates the Java item through SystemImage.jCreateMeasureItem for a stored measurement. */
    private Object create(Object systemImage, Object manager, int[] m) {
        int x = m[2], y = m[3], w = m[4], h = m[5];
        if (m[0] == CIRCLE) {
            // the Java side takes a circle as centre and diameter
            x += w / 2;
            y += h / 2;
        }
        return call(systemImage, "jCreateMeasureItem", manager, m[0], m[1], x, y, w, h, m[6]);
    }

    public void showMeasureItems(Object systemImage, Object manager) {
        for (int[] m : new ArrayList<>(mMeasures)) {
            if (m[0] != PIP_WINDOW) {
                create(systemImage, manager, m);
            }
        }
    }

    public Object createMeasureItem(Object systemImage, Object manager, int type, int x, int y) {
        if (mImage == null) {
            return null;
        }
        int id = 1;
        for (int[] m : mMeasures) {
            if (m[0] == type) {
                id = Math.max(id, m[1] + 1);
            }
        }
        int s = Math.max(2, Math.min(mImage.width, mImage.height) / 4);
        int[] m;
        if (type == LINE) {
            m = new int[] { type, id, x - s / 2, y, x + s / 2, y, 4 | 16 | 64 };
        } else if (type == SPOT) {
            m = new int[] { type, id, x, y, 0, 0, 2 };
        } else {
            m = new int[] { type, id, x - s / 2, y - s / 2, s, s, 4 | 16 | 64 };
        }
        mMeasures.add(m);
        return create(systemImage, manager, m);
    }

    public void updateMeasureItem(Object item, int type, int id, int x, int y, int x2, int y2, int unit) {
        int i = find(type, id);
        if (type == DIFFERENCE) {
            // a difference keeps the operands it was stored with
            if (i >= 0) {
                measure(item, mMeasures.get(i), unit);
            }
            return;
        }
        int mask = i < 0 ? (type == SPOT ? 2 : 4 | 16 | 64) : mMeasures.get(i)[6];
        int[] m = { type, id, x, y, x2, y2, mask };
        if (i < 0) {
            mMeasures.add(m);
        } else {
            mMeasures.set(i, m);
        }
        measure(item, m, unit);
    }

    public void deleteMeasureItem(int type, int id) {
        int i = find(type, id);
        if (i >= 0) {
            mMeasures.remove(i);
        }
    }

    public void setCalcMask(Object item, int type, int id, int mask, int unit) {
        int i = find(type, id);
        if (i >= 0) {
            mMeasures.get(i)[6] = mask;
            measure(item, mMeasures.get(i), unit);
        }
    }

    /** min/max/avg of the matrix under the shape, to MeasureItem.jUpdateMeasureItem(...). */
    private void measure(Object item, int[] m, int unit) {
        if (mImage == null || item == null) {
            return;
        }
        if (m[0] == DIFFERENCE) {
            // {DIFFERENCE, id, type1, id1, type2, id2, function1 << 16 | function2}
            int i1 = find(m[2], m[3]);
            int i2 = find(m[4], m[5]);
            float[] s1 = i1 < 0 ? null : stats(mMeasures.get(i1));
            float[] s2 = i2 < 0 ? null : stats(mMeasures.get(i2));
            if (s1 != null && s2 != null) {
                double d = function(s1, m[6] >> 16) - function(s2, m[6] & 0xFFFF);
                float diff = (float) (unit == 3 ? d * 9 / 5 : d);
                call(item, "jUpdateMeasureItem", diff, diff, diff, 0, 0, 0, 0);
            }
            return;
        }
        float[] v = stats(m);
        if (v != null) {
            call(item, "jUpdateMeasureItem", (float) toUnit(v[0], unit), (float) toUnit(v[1], unit), (float) toUnit(v[2], unit),
                    (int) v[3], (int) v[4], (int) v[5], (int) v[6]);
            call(item, "jUpdateMeasureItemAreaDimensions", v[7], v[8], v[9], v[10], v[11]);
        }
    }

    private static float function(float[] stats, int function) {
        return function == TEMP_MAX ? stats[0] : function == TEMP_MIN ? stats[1] : stats[2];
    }

    /**
     * @return {max, min, avg (K), minX, minY, maxX, maxY, area, width, height, radius, length}
     *         of the shape (sizes in pixels), or null when it lies outside the image
     */
    private float[] stats(int[] m) {
        int w = mImage.width, h = mImage.height;
        List<int[]> pixels = new ArrayList<>();
        float area, dimW = 0, dimH = 0, radius = 0, length = 0;
        if (m[0] == SPOT) {
            pixels.add(new int[] { m[2], m[3] });
            area = 0;
        } else if (m[0] == LINE) {
            int x0 = m[2], y0 = m[3], x1 = m[4], y1 = m[5];
            int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
            for (int s = 0; s <= steps; s++) {
                pixels.add(new int[] { x0 + (steps == 0 ? 0 : Math.round((x1 - x0) * s / (float) steps)),
                        y0 + (steps == 0 ? 0 : Math.round((y1 - y0) * s / (float) steps)) });
            }
            length = (float) Math.hypot(x1 - x0, y1 - y0);
            area = 0;
        } else {
            dimW = m[4];
            dimH = m[5];
            double cx = m[2] + m[4] / 2.0, cy = m[3] + m[5] / 2.0, rx = m[4] / 2.0, ry = m[5] / 2.0;
            for (int y = m[3]; y < m[3] + Math.max(1, m[5]); y++) {
                for (int x = m[2]; x < m[2] + Math.max(1, m[4]); x++) {
                    if (m[0] != CIRCLE || rx == 0 || ry == 0
                            || Math.pow((x + 0.5 - cx) / rx, 2) + Math.pow((y + 0.5 - cy) / ry, 2) <= 1) {
                        pixels.add(new int[] { x, y });
                    }
                }
            }
            if (m[0] == CIRCLE) {
                radius = (float) rx;
                area = (float) (Math.PI * rx * ry);
            } else {
                area = dimW * dimH;
            }
        }
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        double sum = 0;
        int n = 0, minX = 0, minY = 0, maxX = 0, maxY = 0;
        for (int[] p : pixels) {
            if (p[0] < 0 || p[1] < 0 || p[0] >= w || p[1] >= h) {
                continue;
            }
            float k = mImage.kelvin[p[1] * w + p[0]];
            if (k < min) {
                min = k;
                minX = p[0];
                minY = p[1];
            }
            if (k > max) {
                max = k;
                maxX = p[0];
                maxY = p[1];
            }
            sum += k;
            n++;
        }
        if (n == 0) {
            return null;
        }
        return new float[] { max, min, (float) (sum / n), minX, minY, maxX, maxY, area, dimW, dimH, radius, length };
    }

    // ---- external sensors, file info

    public void showExternalSensors(Object systemImage, int unit) {
        for (int n = 1; mImage != null && mImage.params.getProperty("es." + n) != null; n++) {
            String[] f = mImage.params.getProperty("es." + n).split(",", -1);
            int quantity = Integer.parseInt(f[0]);
            double value = Double.parseDouble(f[2]);
            String unitName = f[4];
            if (quantity == ES_QUANTITY_TEMPERATURE) {
                value = toUnit(value, unit);
                unitName = unit == 2 ? "\u00B0C" : unit == 3 ? "\u00B0F" : "K";
            }
            call(systemImage, "jSetESValue", quantity, Integer.parseInt(f[1]), value, Boolean.parseBoolean(f[3]), unitName,
                    f[5], f[6].isEmpty() ? null : f[6], Integer.parseInt(f[7]));
        }
    }

    // ---- store, photos

    /** Writes the loaded image with bmp as visible picture to file, or back into the loaded file. */
    public void store(String file, Bitmap bmp) {
        String target = file != null ? file : mFile;
        if (target == null || Sequence.header(target) != null) {
            // a frame is stored into an image file, never back into its sequence
            return;
        }
        Bitmap picture = bmp != null ? bmp : render(null, false);
        if (picture == null) {
            return;
        }
        int w = picture.getWidth();
        int h = picture.getHeight();
        int[] px = new int[w * h];
        picture.getPixels(px, 0, w, 0, 0, w, h);
        try {
            if (mImage == null) {
                Files.write(new File(target).toPath(), RadiometricJpeg.encodeJpeg(px, w, h));
                return;
            }
            mImage.setNumber("span.min", mSpanMin);
            mImage.setNumber("span.max", mSpanMax);
            for (String key : mImage.params.stringPropertyNames()) {
                if (key.startsWith("measure.")) {
                    mImage.params.remove(key);
                }
            }
            int n = 1;
            for (int[] m : mMeasures) {
                if (m[0] != PIP_WINDOW) {
                    mImage.params.setProperty("measure." + n++, m[0] + "," + m[1] + "," + m[2] + "," + m[3] + "," + m[4] + ","
                            + m[5] + "," + m[6]);
                }
            }
            mImage.write(new File(target), px, w, h);
        } catch (IOException e) {
            // nothing written
        }
    }

    private Bitmap photoBitmap(int[] photo, int w, int h) {
        if (photo == null) {
            return null;
        }
        if (w <= 0 || h <= 0) {
            w = photo[0];
            h = photo[1];
        }
        return toBitmap(Render.scale(photo, w, h), w, h, null);
    }

    /** The visual photo of a file (its own picture when it has none), scaled to w x h if given. */
    public Bitmap jpeg(String file, int w, int h) {
        try {
            byte[] bytes = Files.readAllBytes(new File(file).toPath());
            RadiometricJpeg image = RadiometricJpeg.read(bytes);
            return photoBitmap(RadiometricJpeg.decode(image != null && image.visual != null ? image.visual : bytes), w, h);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public Bitmap rawJpeg() {
        return mFile == null ? null : photoBitmap(mPhoto != null ? mPhoto : jpegOfLoaded(), 0, 0);
    }

    private int[] jpegOfLoaded() {
        try {
            return RadiometricJpeg.decode(Files.readAllBytes(new File(mFile).toPath()));
        } catch (IOException e) {
            return null;
        }
    }

    // ---- up-calls

    /** Calls the (possibly private) method of that name and arity on target. */
    static Object call(Object target, String name, Object... args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(name, e);
                    }
                }
            }
        }
        for (Class<?> i : target.getClass().getInterfaces()) {
            for (Method m : i.getMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        return m.invoke(target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(name, e);
                    }
                }
            }
        }
        throw new IllegalStateException("no method " + name);
    }
}
