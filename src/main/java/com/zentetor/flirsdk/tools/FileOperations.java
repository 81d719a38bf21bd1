package com.zentetor.flirsdk.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * File and bitmap helpers: decoding scaled images and thumbnails, EXIF, moving and deleting.
 */
public class FileOperations {

    /**
     * The image database of the working folder; never to be overwritten by a saved log.
     */
    public static final String FILE_SYSTEM_DATABASE = "flir.db";

    private static final int THUMBNAIL_WIDTH = 160;
    private static final int THUMBNAIL_HEIGHT = 120;

    public static Bitmap loadBitmap(Context context, String path, BitmapFactory.Options options) {
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return null;
        }
    }

    public static Point getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        loadBitmap(null, path, options);
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * @return the EXIF orientation tag (1 = normal), 0 when the file has none.
     */
    public static int getExifRotation(String path) {
        try {
            return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        } catch (IOException e) {
            return 0;
        }
    }

    public static Bitmap getExifThumbnail(String path) {
        try {
            return new ExifInterface(path).getThumbnailBitmap();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Decodes the file subsampled to about width x height, then scales it down to fit that size,
     * keeping its aspect ratio.
     */
    public static Bitmap getScaledBitmap(Context context, String path, int width, int height) {
        Point size = getImageSize(path);
        if (size.x <= 0 || size.y <= 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (size.x / (options.inSampleSize * 2) >= width && size.y / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = loadBitmap(context, path, options);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale >= 1) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    public static Bitmap getThumbnail(String path) {
        Bitmap bitmap = getExifThumbnail(path);
        return bitmap != null ? bitmap : getScaledBitmap(null, path, THUMBNAIL_WIDTH, THUMBNAIL_HEIGHT);
    }

    /**
     * @return the image scaled to fit the screen.
     */
    public static Bitmap getReasonablySizedImage(Context context, String path) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return getScaledBitmap(context, path, metrics.widthPixels, metrics.heightPixels);
    }

    public static boolean moveFileOrDir(File source, File target) {
        if (target.getParentFile() != null) {
            target.getParentFile().mkdirs();
        }
        return source.renameTo(target);
    }

    public static boolean deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        return file.delete();
    }
}
