package com.zentetor.camera;

import com.zentetor.engine.Palettes;
import com.zentetor.engine.RadiometricJpeg;
import com.zentetor.engine.Render;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in cameras (Wi-Fi and USB): the resource tree a camera keeps, as the native
 * camera library reads and writes it. Paths start with a dot (".image.state.channel"); a value is
 * a Boolean, Integer, Double, String or byte[] (a transparent value) and keeps its type when it is
 * written. The camera computes from the Scene what it measures: the span (highT/lowT, in Kelvin,
 * while the adjust mode is "auto"), each active measurement function (spot valueT; box, circle and
 * line minT/maxT/avgT with their positions; a line's signalArray, little-endian int16 samples of
 * tenths of a Kelvin), the battery; it applies what is written to it (channel commit, palette file,
 * focus), and stores the image it shows, in the image engine's stand-in radiometric format, in
 * its storage folder (store commit, or its own button: store()). Subscriptions collect the ids of
 * the paths that changed until the client polls them.
 */
public class CameraResources {

    /** Size of the camera's thermal image. */
    public static final int WIDTH = 320;
    public static final int HEIGHT = 240;

    private static final String FUNCS = ".image.sysimg.measureFuncs.";
    private static final String[] FUNCTIONS = { "spot", "mbox", "mcircle", "mline" };

    private final Map<String, Object> mValues = new LinkedHashMap<>();
    private final Map<Integer, String> mSubscriptions = new HashMap<>();
    private final Set<Integer> mChanged = new LinkedHashSet<>();
    private final File mStorage;
    private int mNextId = 1;
    private float[] mKelvin = new float[WIDTH * HEIGHT];
    private int[] mPalette = Palettes.gray();
    private long mStarted = System.currentTimeMillis();

    /**
     * @param storage the camera's storage folder, the root of the paths it stores to; its palette
     *        files (*.pal) are in FlashFS/system/
     */
    public CameraResources(String productName, String osImageName, File storage) {
        mStorage = storage;
        put(".version.product.name", productName);
        put(".version.product.serial", "49001234");
        put(".version.product.article", "T199000");
        put(".version.kits.osimgkit.name", osImageName);
        put(".image.state.channel", "IR");
        put(".image.services.channel.active", "IR");
        put(".image.services.channel.commit", false);
        put(".image.services.channel.stage.end", "IR");
        // FusionMode ordinals: NONE, FUSION, PIP, MSX
        put(".image.sysimg.fusion.fusionData.fusionMode", 0);
        put(".image.sysimg.fusion.fusionData.validModes", 1 << 1 | 1 << 2 | 1 << 3);
        put(".image.sysimg.fusion.fusionData.useLevelSpan", 0);
        put(".image.sysimg.fusion.fusionData.firstFusionX", WIDTH / 4);
        put(".image.sysimg.fusion.fusionData.firstFusionY", HEIGHT / 4);
        put(".image.sysimg.fusion.fusionData.lastFusionX", WIDTH * 3 / 4);
        put(".image.sysimg.fusion.fusionData.lastFusionY", HEIGHT * 3 / 4);
        put(".image.sysimg.fusion.extraInfo.fusionHighT", 0.0);
        put(".image.sysimg.fusion.extraInfo.fusionLowT", 0.0);
        put(".image.sysimg.basicImgData.extraInfo.highT", 0.0);
        put(".image.sysimg.basicImgData.extraInfo.lowT", 0.0);
        put(".image.sysimg.basicImgData.extraInfo.levelT", 0.0);
        put(".image.sysimg.basicImgData.extraInfo.spanT", 0.0);
        put(".image.sysimg.basicImgData.objectParams.emissivity", 0.95);
        put(".image.sysimg.basicImgData.objectParams.ambTemp", 293.15);
        put(".image.sysimg.basicImgData.objectParams.objectDistance", 1.0);
        put(".image.sysimg.basicImgData.objectParams.relHum", 0.5);
        put(".image.sysimg.basicImgData.objectParams.atmTemp", 293.15);
        put(".image.contadj.adjMode", "auto");
        put(".image.ccase.ccase", ".calib.ccase.0");
        put(".calib.ccase.0.TMin", 253.15);
        put(".calib.ccase.0.TMax", 423.15);
        put(".appl.paths.binary", "/FlashFS/system/");
        put(".image.sysimg.palette.readFile", "/FlashFS/system/iron.pal");
        put(".image.sysimg.palette.paletteData.reversed", 0);
        put(".image.sysimg.palette.paletteData.colors", new byte[0]);
        put(".image.sysimg.measureFuncs.isotherm.1.active", false);
        put(".image.services.nuc.commit", false);
        put(".image.services.nuc.status", 0);
        put(".tcomp.services.autoNuc.active", true);
        put(".caps.config.image.framegrab.fusion.hcf.enabled", false);
        put(".ui.setup.fusion.fusionAlways", false);
        put(".ui.userSettings.hideGraphics", false);
        put(".gui.system.hideGraphics", false);
        put(".ui.userSettings.lineProfileEnabled", false);
        put(".image.sysimg.basicImgData.calibInfo.lensFovPresent", "25");
        put(".system.vcam.torch", false);
        put(".ui.userSettings.simultaneousSaveSupported", true);
        put(".ui.userSettings.simultaneousSave", "$OFF");
        put(".services.net.name", productName);
        put(".power.values.remaining", 80);
        put(".power.states.AC", false);
        put(".system.focus.mode", "normal");
        put(".system.focus.speed", 0);
        put(".system.focus.autofull", false);
        put(".system.focus.position", 500);
        put(".system.time.control", "SET");
        for (String field : new String[] { "year", "month", "day", "hour", "min", "sec" }) {
            put(".system.time." + field, 0);
        }
        put(".system.time.tz", 0.0);
        put(".rtp.frequency", 9.0);
        // the images go to volume 0, its folder FlashFS/DCIM/100_FLIR
        put(".services.store.volume", "0");
        put(".services.volumes.0.path", "/FlashFS");
        put(".services.volumes.0.directory", "DCIM/100_FLIR");
        put(".services.volumes.0.kBytesFree", storage == null ? 0 : (int) Math.min(Integer.MAX_VALUE, storage.getUsableSpace() / 1024));
        put(".services.store.fileCount", 0);
        put(".services.store.lastFile", "");
        for (String field : new String[] { "format", "createIIG", "filename", "comboVisualFilename", "completeStatus", "dbFile" }) {
            put(".image.services.store." + field, "");
        }
        put(".image.services.store.commit", false);
        put(".image.services.store.bgStoreNow", false);
        put(".image.services.store.stage.end", false);
        for (String function : FUNCTIONS) {
            for (int n = 1; n <= (function.equals("mline") ? 1 : 3); n++) {
                addFunction(FUNCS + function + "." + n + ".", function, n);
            }
        }
        readPalette("iron.pal");
        tick(mStarted);
    }

    private void addFunction(String at, String function, int n) {
        put(at + "active", false);
        if (function.equals("mline")) {
            put(at + "x1", 0);
            put(at + "y1", HEIGHT / 2);
            put(at + "x2", WIDTH - 1);
            put(at + "y2", HEIGHT / 2);
            put(at + "signalArray", new byte[0]);
        } else {
            put(at + "x", WIDTH * n / 4);
            put(at + "y", HEIGHT / 2);
        }
        if (function.equals("spot")) {
            put(at + "valueT", 0.0);
            put(at + "valueValid", "=");
            return;
        }
        if (function.equals("mbox")) {
            put(at + "width", 80);
            put(at + "height", 60);
            put(at + "dimArea", 0.0);
        } else if (function.equals("mcircle")) {
            put(at + "radius", 30);
        }
        // maximum, minimum and average (MeasurementFunctionMask 4 | 16 | 64)
        put(at + "calcMask", 84);
        for (String value : new String[] { "avgT", "minT", "maxT" }) {
            put(at + value, 0.0);
        }
        for (String value : new String[] { "maxX", "maxY", "minX", "minY" }) {
            put(at + value, 0);
        }
        for (String value : new String[] { "maxValid", "minValid", "avgValid" }) {
            put(at + value, "=");
        }
    }

    /** Adds a resource, e.g. a volume of the camera's storage. */
    public synchronized void put(String path, Object value) {
        if (!value.equals(mValues.put(path, value)) || value instanceof byte[]) {
            for (Map.Entry<Integer, String> subscription : mSubscriptions.entrySet()) {
                if (subscription.getValue().equals(path)) {
                    mChanged.add(subscription.getKey());
                }
            }
        }
    }

    public synchronized boolean exists(String path) {
        return mValues.containsKey(path);
    }

    /** @return the value, null for a path the camera does not have */
    public synchronized Object get(String path) {
        return mValues.get(path);
    }

    public synchronized String getString(String path) {
        Object value = mValues.get(path);
        return value == null || value instanceof byte[] ? null : String.valueOf(value);
    }

    public synchronized double getDouble(String path) {
        Object value = mValues.get(path);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        try {
            return value instanceof String ? Double.parseDouble((String) value) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getInt(String path) {
        return (int) Math.round(getDouble(path));
    }

    public boolean getBool(String path) {
        return getDouble(path) != 0 || "true".equals(getString(path));
    }

    /**
     * Writes a value in the type the resource has and does what the camera does on it. A path the
     * camera does not have is not written.
     *
     * @return false for such a path
     */
    public synchronized boolean set(String path, Object value) {
        Object old = mValues.get(path);
        if (old == null) {
            return false;
        }
        if (old instanceof Boolean) {
            value = value instanceof Boolean ? value : Double.valueOf(String.valueOf(value)) != 0;
        } else if (old instanceof Integer) {
            value = value instanceof Boolean ? ((Boolean) value ? 1 : 0) : (int) Math.round(Double.parseDouble(String.valueOf(value)));
        } else if (old instanceof Double) {
            value = value instanceof Boolean ? ((Boolean) value ? 1.0 : 0.0) : Double.parseDouble(String.valueOf(value));
        } else if (old instanceof String) {
            value = String.valueOf(value);
        }
        put(path, value);
        applied(path, value);
        return true;
    }

    /** What the camera does when a resource is written. */
    private void applied(String path, Object value) {
        if (path.equals(".image.services.channel.commit") && Boolean.TRUE.equals(value)) {
            String channel = getString(".image.services.channel.active");
            put(".image.state.channel", channel);
            put(".image.services.channel.stage.end", channel + " " + System.currentTimeMillis());
        } else if (path.equals(".image.services.store.commit") && Boolean.TRUE.equals(value)) {
            put(path, false);
            final String name = getString(".image.services.store.filename");
            // The camera takes a moment to store, and tells its end after the write has returned.
            new Thread("camera store") {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (CameraResources.this) {
                        store(name);
                    }
                }
            }.start();
        } else if (path.equals(".image.sysimg.palette.readFile")) {
            readPalette(String.valueOf(value));
        } else if (path.equals(".system.focus.autofull") && Boolean.TRUE.equals(value)) {
            put(".system.focus.position", 500);
            put(path, false);
        } else if (path.equals(".system.focus.speed")) {
            put(".system.focus.position", Math.max(0, Math.min(1000, getInt(".system.focus.position") + 50 * (Integer) value)));
        } else if (path.equals(".image.services.nuc.commit") && Boolean.TRUE.equals(value)) {
            put(".image.services.nuc.status", getInt(".image.services.nuc.status") + 1);
            put(path, false);
        } else if (path.equals(".image.sysimg.basicImgData.extraInfo.levelT")) {
            double half = (getDouble(".image.sysimg.basicImgData.extraInfo.highT") - getDouble(".image.sysimg.basicImgData.extraInfo.lowT")) / 2;
            put(".image.sysimg.basicImgData.extraInfo.lowT", (Double) value - half);
            put(".image.sysimg.basicImgData.extraInfo.highT", (Double) value + half);
        }
        if (path.startsWith(FUNCS)) {
            measure();
        }
    }

    /** Reads a palette file of the camera's palette folder (a path keeps its file name only). */
    private void readPalette(String name) {
        int[] palette = Palettes.read(new File(mStorage, "FlashFS/system/" + new File(name.replace('\\', '/')).getName()));
        if (palette != null) {
            mPalette = palette;
            put(".image.sysimg.palette.paletteData.colors", yuv(palette));
        }
    }

    /** @return the colours as the camera sends them: Y, U, V triplets (video range) */
    public static byte[] yuv(int[] palette) {
        byte[] yuv = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            int r = (palette[i] >> 16) & 0xFF, g = (palette[i] >> 8) & 0xFF, b = palette[i] & 0xFF;
            yuv[i * 3] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            yuv[i * 3 + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            yuv[i * 3 + 2] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
        }
        return yuv;
    }

    /**
     * The camera looks at the scene at this time: its image, the span while adjusting
     * automatically, the measurements; the battery runs down a percent a minute down to 5 %.
     */
    public synchronized void tick(long millis) {
        mKelvin = Scene.kelvin(WIDTH, HEIGHT, millis);
        if ("auto".equals(getString(".image.contadj.adjMode"))) {
            float[] minMax = Render.minMax(mKelvin);
            put(".image.sysimg.basicImgData.extraInfo.lowT", (double) minMax[0]);
            put(".image.sysimg.basicImgData.extraInfo.highT", (double) minMax[1]);
        }
        double high = getDouble(".image.sysimg.basicImgData.extraInfo.highT");
        double low = getDouble(".image.sysimg.basicImgData.extraInfo.lowT");
        put(".image.sysimg.basicImgData.extraInfo.spanT", high - low);
        put(".image.sysimg.basicImgData.extraInfo.levelT", (high + low) / 2);
        put(".power.values.remaining", (int) Math.max(5, 80 - (millis - mStarted) / 60000));
        measure();
    }

    /**
     * The camera's own button: stores the image as the next IR_NNNN.jpg of its images folder.
     *
     * @return the camera's path of the stored image
     */
    public synchronized String store() {
        int count = getInt(".services.store.fileCount") + 1;
        put(".services.store.fileCount", count);
        String name = String.format("%s/%s/IR_%04d.jpg", getString(".services.volumes.0.path"), getString(".services.volumes.0.directory"), count);
        store(name);
        return name;
    }

    /**
     * Stores the image the camera shows, with its temperatures, parameters and palette, at the
     * camera's path (under its storage folder); tells it as the last file and the end of a store.
     */
    private void store(String name) {
        File file = new File(mStorage, name.replace('\\', '/'));
        file.getParentFile().mkdirs();
        RadiometricJpeg image = new RadiometricJpeg(WIDTH, HEIGHT, mKelvin.clone());
        String params = ".image.sysimg.basicImgData.objectParams.";
        image.setNumber("emissivity", getDouble(params + "emissivity"));
        image.setNumber("reflTemp", getDouble(params + "ambTemp"));
        image.setNumber("distance", getDouble(params + "objectDistance"));
        image.setNumber("humidity", getDouble(params + "relHum"));
        image.setNumber("atmTemp", getDouble(params + "atmTemp"));
        image.setNumber("span.min", getDouble(".image.sysimg.basicImgData.extraInfo.lowT"));
        image.setNumber("span.max", getDouble(".image.sysimg.basicImgData.extraInfo.highT"));
        image.setNumber("date", System.currentTimeMillis() / 1000);
        image.params.setProperty("camera", getString(".version.product.name"));
        image.params.setProperty("cameraSN", getString(".version.product.serial"));
        image.params.setProperty("palette", new File(getString(".image.sysimg.palette.readFile")).getName().replace(".pal", ""));
        image.palette = mPalette;
        try {
            image.write(file, render(WIDTH, HEIGHT));
        } catch (IOException e) {
            put(".image.services.store.completeStatus", "");
            return;
        }
        put(".services.store.lastFile", name);
        put(".image.services.store.filename", name);
        put(".image.services.store.completeStatus", file.getName());
        put(".image.services.store.stage.end", !getBool(".image.services.store.stage.end"));
    }

    /** The temperatures the camera sees, in Kelvin, row by row. */
    public synchronized float[] kelvin() {
        return mKelvin.clone();
    }

    /**
     * @return the image in ARGB, of the given size, through the palette over the span; the visual
     *         channel is a gray photo of the scene, the fusion modes PIP (the thermal image in the
     *         fusion window of the photo) and MSX (the photo's edges on the thermal image) mix
     *         the two
     */
    public synchronized int[] render(int width, int height) {
        double low = getDouble(".image.sysimg.basicImgData.extraInfo.lowT");
        double high = getDouble(".image.sysimg.basicImgData.extraInfo.highT");
        int[] photo = Render.thermal(mKelvin, 273.15, 333.15, Palettes.gray(), false);
        int[] argb = Render.thermal(mKelvin, low, high, mPalette, getInt(".image.sysimg.palette.paletteData.reversed") != 0);
        String channel = getString(".image.state.channel");
        int fusion = getInt(".image.sysimg.fusion.fusionData.fusionMode");
        if ("VISUAL".equals(channel)) {
            argb = photo;
        } else if ("FUSION".equals(channel) && fusion == 3) {
            argb = Render.msx(argb, photo, WIDTH, HEIGHT, 1);
        } else if ("FUSION".equals(channel) && fusion == 2) {
            String at = ".image.sysimg.fusion.fusionData.";
            for (int i = 0; i < argb.length; i++) {
                int x = i % WIDTH, y = i / WIDTH;
                if (x < getInt(at + "firstFusionX") || x >= getInt(at + "lastFusionX") || y < getInt(at + "firstFusionY") || y >= getInt(at + "lastFusionY")) {
                    argb[i] = photo[i];
                }
            }
        }
        return Render.scale(argb, WIDTH, HEIGHT, width, height);
    }

    /** The palette the image is shown in, 256 ARGB colours, coldest first. */
    public synchronized int[] palette() {
        return mPalette.clone();
    }

    private void measure() {
        for (String function : FUNCTIONS) {
            for (int n = 1; exists(FUNCS + function + "." + n + ".active"); n++) {
                String at = FUNCS + function + "." + n + ".";
                if (getBool(at + "active")) {
                    measure(at, function);
                }
            }
        }
    }

    /** Measures the pixels of one function: min, max and their places, average. */
    private void measure(String at, String function) {
        if (function.equals("spot")) {
            put(at + "valueT", (double) mKelvin[clamp(getInt(at + "y"), HEIGHT) * WIDTH + clamp(getInt(at + "x"), WIDTH)]);
            return;
        }
        List<Integer> pixels = new ArrayList<>();
        if (function.equals("mline")) {
            int x1 = getInt(at + "x1"), y1 = getInt(at + "y1"), x2 = getInt(at + "x2"), y2 = getInt(at + "y2");
            int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
            for (int i = 0; i <= steps; i++) {
                pixels.add(clamp(y1 + (y2 - y1) * i / Math.max(1, steps), HEIGHT) * WIDTH + clamp(x1 + (x2 - x1) * i / Math.max(1, steps), WIDTH));
            }
            byte[] signal = new byte[pixels.size() * 2];
            for (int i = 0; i < pixels.size(); i++) {
                int tenths = Math.round(mKelvin[pixels.get(i)] * 10);
                signal[i * 2] = (byte) tenths;
                signal[i * 2 + 1] = (byte) (tenths >> 8);
            }
            put(at + "signalArray", signal);
        } else {
            int x = getInt(at + "x"), y = getInt(at + "y");
            int r = getInt(at + "radius");
            int left = function.equals("mbox") ? x : x - r, top = function.equals("mbox") ? y : y - r;
            int right = function.equals("mbox") ? x + getInt(at + "width") : x + r;
            int bottom = function.equals("mbox") ? y + getInt(at + "height") : y + r;
            for (int py = Math.max(0, top); py < Math.min(HEIGHT, bottom); py++) {
                for (int px = Math.max(0, left); px < Math.min(WIDTH, right); px++) {
                    if (function.equals("mbox") || (px - x) * (px - x) + (py - y) * (py - y) <= r * r) {
                        pixels.add(py * WIDTH + px);
                    }
                }
            }
            if (function.equals("mbox")) {
                put(at + "dimArea", (double) pixels.size());
            }
        }
        if (pixels.isEmpty()) {
            return;
        }
        int min = pixels.get(0), max = min;
        double sum = 0;
        for (int i : pixels) {
            min = mKelvin[i] < mKelvin[min] ? i : min;
            max = mKelvin[i] > mKelvin[max] ? i : max;
            sum += mKelvin[i];
        }
        put(at + "minT", (double) mKelvin[min]);
        put(at + "maxT", (double) mKelvin[max]);
        put(at + "avgT", sum / pixels.size());
        put(at + "minX", min % WIDTH);
        put(at + "minY", min / WIDTH);
        put(at + "maxX", max % WIDTH);
        put(at + "maxY", max / WIDTH);
    }

    private static int clamp(int v, int size) {
        return Math.max(0, Math.min(size - 1, v));
    }

    /** @return the id of a new subscription to the path */
    public synchronized int subscribe(String path) {
        mSubscriptions.put(mNextId, path);
        return mNextId++;
    }

    public synchronized boolean unsubscribe(int id) {
        mChanged.remove(id);
        return mSubscriptions.remove(id) != null;
    }

    /** Ends every subscription, as a closed session does. */
    public synchronized void unsubscribeAll() {
        mSubscriptions.clear();
        mChanged.clear();
    }

    /** @return the subscription ids with their paths whose values changed since the last call */
    public synchronized Map<Integer, String> changed() {
        Map<Integer, String> changed = new LinkedHashMap<>();
        for (int id : mChanged) {
            changed.put(id, mSubscriptions.get(id));
        }
        mChanged.clear();
        return changed;
    }
}
