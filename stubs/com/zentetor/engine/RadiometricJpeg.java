package com.zentetor.engine;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.imageio.ImageIO;

/**
 * Stand-in for the radiometric JPEG of the native image library (no registry serves that
 * library): reads and writes one plain stand-in format.
 *
 * <p>Layout. A baseline JPEG file: {@code FF D8} (and the JFIF APP0 segment, if any), then one
 * or more APP9 segments ({@code FF E9}, 2-byte big-endian length) whose data is {@code "ZTIR\0"},
 * a chunk index byte, a chunk count byte and a part of the payload, then the rest of the JPEG
 * (the visible image, usually the rendered thermal picture). The payload is the parts joined in
 * index order; a JPEG without such a segment is a plain photo. Payload (DataOutputStream,
 * big-endian):
 * <pre>
 *   int   0x5A545231 ("ZTR1")
 *   int n, n bytes    parameters: java.util.Properties text in UTF-8 (keys below)
 *   int w, int h      size of the temperature matrix
 *   w*h float         temperatures in Kelvin, row by row
 *   int n, n bytes    visual photo, a JPEG (n = 0: none)
 *   int n, n bytes    sketch drawn over the thermal image, a PNG (n = 0: none)
 *   int n, n bytes    sketch drawn over the visual photo, a PNG (n = 0: none)
 *   768 bytes         palette: 256 RGB triples, coldest first
 * </pre>
 * Parameter keys (absent key = absent value; temperatures in K, distance in m, humidity as a
 * 0..1 fraction, dates in seconds since 1970): emissivity, reflTemp, distance, humidity, atmTemp,
 * transmission, irWindowTemp, irWindowTransmission, indoorTemp, outdoorTemp, description, camera,
 * cameraSN, lens, date, dateOffsetMs, compass (degrees), gps.lat, gps.lon, voice (file name of
 * the voice annotation, relative to the image's folder or absolute), palette (palette name),
 * span.min, span.max (K), zoom, fusion (FusionMode ordinal), fusion.blend, fusion.msxAlpha,
 * pip (left,right,top,bottom in matrix pixels), sketch.ir.visible, sketch.photo.visible (true or
 * false), errorStatus (ImageMaskErrorStatus bits), related (comma-separated file names in the
 * same folder that belong to this image's group, e.g. its photo), annotation.N.label,
 * annotation.N.value (text annotations, N = 1, 2, ...), measure.N = type,id,x,y,w,h,mask
 * (MeasurementTypes ordinal; a line's w,h are its end point; a circle's x,y,w,h its bounding
 * box; a difference's are type1,id1,type2,id2,function1 << 16 | function2), es.N =
 * quantity,index,value,useFactor,unit,name,format,decimals (external sensor; EsQuantity ordinal,
 * a temperature in K).
 */
public class RadiometricJpeg {

    private static final int MAGIC = 0x5A545231;
    private static final byte[] ID = { 'Z', 'T', 'I', 'R', 0 };
    private static final int APP9 = 0xE9;
    private static final int CHUNK = 65000;

    public final Properties params = new Properties();
    public int width;
    public int height;
    public float[] kelvin;
    public byte[] visual;
    public byte[] sketchIr;
    public byte[] sketchPhoto;
    public int[] palette = Palettes.gray();

    public RadiometricJpeg(int width, int height, float[] kelvin) {
        this.width = width;
        this.height = height;
        this.kelvin = kelvin;
    }

    /**
     * Writes a stand-in IR image: the matrix in Kelvin (row by row) and a gray picture of it as
     * the visible JPEG. For tests and stand-in cameras.
     */
    public static void create(String path, int width, int height, float[] kelvin) throws IOException {
        RadiometricJpeg image = new RadiometricJpeg(width, height, kelvin);
        image.params.setProperty("date", Long.toString(System.currentTimeMillis() / 1000));
        image.write(new File(path), Render.gray(image));
    }

    /** @return the image in the file, or null when the file is no stand-in radiometric JPEG */
    public static RadiometricJpeg read(File file) {
        try {
            return read(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return null;
        }
    }

    /** @return the image in the bytes of a file, or null when they hold no stand-in segment */
    public static RadiometricJpeg read(byte[] jpeg) {
        try {
            byte[] payload = payload(jpeg);
            return payload == null ? null : parse(payload);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static boolean isRadiometric(File file) {
        try {
            return payload(Files.readAllBytes(file.toPath())) != null;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** Joined payload of the ZTIR segments, or null when there are none. */
    static byte[] payload(byte[] jpeg) {
        if (jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            return null;
        }
        byte[][] parts = null;
        int pos = 2;
        while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xFF) == 0xFF) {
            int marker = jpeg[pos + 1] & 0xFF;
            if (marker == 0xDA || marker == 0xD9) {
                break;
            }
            int len = ((jpeg[pos + 2] & 0xFF) << 8) | (jpeg[pos + 3] & 0xFF);
            int data = pos + 4;
            if (marker == APP9 && len >= 9 && matchesId(jpeg, data)) {
                int index = jpeg[data + 5] & 0xFF;
                int count = jpeg[data + 6] & 0xFF;
                if (parts == null) {
                    parts = new byte[count][];
                }
                byte[] part = new byte[len - 2 - 7];
                System.arraycopy(jpeg, data + 7, part, 0, part.length);
                parts[index] = part;
            }
            pos += 2 + len;
        }
        if (parts == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    private static boolean matchesId(byte[] jpeg, int pos) {
        for (int i = 0; i < ID.length; i++) {
            if (jpeg[pos + i] != ID[i]) {
                return false;
            }
        }
        return true;
    }

    private static RadiometricJpeg parse(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        if (in.readInt() != MAGIC) {
            return null;
        }
        byte[] text = block(in);
        int w = in.readInt();
        int h = in.readInt();
        float[] k = new float[w * h];
        for (int i = 0; i < k.length; i++) {
            k[i] = in.readFloat();
        }
        RadiometricJpeg image = new RadiometricJpeg(w, h, k);
        image.params.load(new InputStreamReader(new ByteArrayInputStream(text), StandardCharsets.UTF_8));
        image.visual = block(in);
        image.sketchIr = block(in);
        image.sketchPhoto = block(in);
        for (int i = 0; i < 256; i++) {
            image.palette[i] = 0xFF000000 | (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
        }
        return image;
    }

    private static byte[] block(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n == 0) {
            return null;
        }
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    private static void block(DataOutputStream out, byte[] b) throws IOException {
        out.writeInt(b == null ? 0 : b.length);
        if (b != null) {
            out.write(b);
        }
    }

    /** Writes the file: the segments, then the visible picture (ARGB pixels, w*h) as JPEG. */
    public void write(File file, int[] argb, int w, int h) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeInt(MAGIC);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        params.store(new OutputStreamWriter(text, StandardCharsets.UTF_8), null);
        block(out, text.toByteArray());
        out.writeInt(width);
        out.writeInt(height);
        for (float v : kelvin) {
            out.writeFloat(v);
        }
        block(out, visual);
        block(out, sketchIr);
        block(out, sketchPhoto);
        for (int c : palette) {
            out.writeByte(c >> 16);
            out.writeByte(c >> 8);
            out.writeByte(c);
        }
        out.flush();
        writeJpeg(file, body.toByteArray(), encodeJpeg(argb, w, h));
    }

    public void write(File file, int[] argbSameSize) throws IOException {
        write(file, argbSameSize, width, height);
    }

    private static void writeJpeg(File file, byte[] payload, byte[] jpeg) throws IOException {
        // The segments go after SOI and the JFIF APP0 segment (readers want APP0 first).
        int head = 2;
        if ((jpeg[2] & 0xFF) == 0xFF && (jpeg[3] & 0xFF) == 0xE0) {
            head = 4 + (((jpeg[4] & 0xFF) << 8) | (jpeg[5] & 0xFF));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg, 0, head);
            int count = (payload.length + CHUNK - 1) / CHUNK;
            for (int i = 0; i < count; i++) {
                int off = i * CHUNK;
                int n = Math.min(CHUNK, payload.length - off);
                int len = 2 + ID.length + 2 + n;
                out.write(new byte[] { (byte) 0xFF, (byte) APP9, (byte) (len >> 8), (byte) len });
                out.write(ID);
                out.write(new byte[] { (byte) i, (byte) count });
                out.write(payload, off, n);
            }
            out.write(jpeg, head, jpeg.length - head);
        }
    }

    public static byte[] encodeJpeg(int[] argb, int w, int h) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, w, h, argb, 0, w);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** @return {width, height, ARGB pixels...} of a JPEG (or any image ImageIO reads), or null */
    public static int[] decode(byte[] bytes) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null) {
                return null;
            }
            int w = image.getWidth();
            int h = image.getHeight();
            int[] result = new int[w * h + 2];
            result[0] = w;
            result[1] = h;
            image.getRGB(0, 0, w, h, result, 2, w);
            return result;
        } catch (IOException e) {
            return null;
        }
    }

    public double number(String key) {
        String v = params.getProperty(key);
        return v == null ? Double.NaN : Double.parseDouble(v);
    }

    public double number(String key, double fallback) {
        double v = number(key);
        return Double.isNaN(v) ? fallback : v;
    }

    public void setNumber(String key, double value) {
        params.setProperty(key, Double.toString(value));
    }
}
