package com.zentetor.atlas.image;

import android.net.Uri;

import com.zentetor.atlas.log.AtlasLog;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class ThermalImageFile extends ThermalImage {

    private static final String TAG = ThermalImageFile.class.getSimpleName();

    /**
     * Descriptions cross the native boundary as UTF-32LE bytes, four per code point with no
     * byte-order mark. For example, "A" becomes 41 00 00 00.
     */
    private static final String IMAGE_DESCRIPTION_STRING_ENCODING = "UTF-32LE";

    private long mNativeObjectPointer = 0;

    ThermalImageFile(String path) {
        // The file is opened at construction. The buffer returned by openNative is discarded.
        open(path);
    }

    private void open(String path) {

        openNative(path);

    }

    private native JavaImageBuffer openNative(String path);

    private native void closeNative();

    /**
     * Saves the thermal image file into local file system.
     */
    public void save() {
        // Every save overload ends in saveNative, with null standing for an argument that was not
        // given.
        saveNative(null, null);

    }

    public void save(String path, JavaImageBuffer image) {
        saveNative(path, image);
    }

    /**
     * Saves the thermal image file into given location in local file system.
     * 
     * @param path
     *            is location where image is saved including file name
     */
    public void save(String path) {
        saveNative(path, null);

    }

    /**
     * Saves the thermal image file into the path of the given android.net.Uri.
     * 
     * @param uri
     */

    public void save(Uri uri) {
        // Only the Uri's path is used; scheme and authority are dropped.
        saveNative(uri.getPath(), null);
    }

    public void save(JavaImageBuffer image) {
        saveNative(null, image);
    }

    private native void saveNative(String path, JavaImageBuffer image);

    public native String getFileName();

    /**
     * Gets the description of the thermal image file.
     * 
     * @return Description of the thermal image file.
     */
    public String getDescription() {
        try {
            // On UnsupportedEncodingException the error is logged and null is returned.
            return new String(getDescriptionNative(), IMAGE_DESCRIPTION_STRING_ENCODING);
        } catch (UnsupportedEncodingException e) {
            AtlasLog.e(TAG, "getDescription() caused UnsupportedEncodingException: " + e.getMessage());
            return null;
        }
    }

    private native byte[] getDescriptionNative();

    /**
     * Sets a new description for the thermal image file to be saved.
     * 
     * @param description
     *            Description of the thermal image file.
     */
    public void setDescription(String description) {
        try {
            // A null description throws NullPointerException. On an encoding failure nothing is
            // sent to native code and the error is only logged.
            setDescriptionNative(description.getBytes(IMAGE_DESCRIPTION_STRING_ENCODING));
        } catch (UnsupportedEncodingException e) {
            AtlasLog.e(TAG, "setDescription() caused UnsupportedEncodingException: " + e.getMessage());
        }
    }

    private native void setDescriptionNative(byte[] description);

    /**
     * Returns text annotations that are attached to the thermal image file.
     * 
     * @return Map of text annotations.
     */
    HashMap<String, String> getTextAnnotations() {
        String[] textAnnotationsArray = getTextAnnotationsNative();
        if (textAnnotationsArray == null) {
            return null;
        }

        // Next, re-create hash table out of string array
        HashMap<String, String> textAnnotation = new HashMap<String, String>();
        // The native array holds flat key/value pairs: {"a","1","b","2"} gives {a=1, b=2}. An odd
        // length throws ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
        for (int i = 0; i < textAnnotationsArray.length; i += 2) {
            textAnnotation.put(textAnnotationsArray[i], textAnnotationsArray[i + 1]);
        }
        return textAnnotation;
    }

    private native String[] getTextAnnotationsNative();

    /**
     * Sets text annotations that will be attached to the thermal image file.
     * 
     * @param textAnnotations
     *            Map of text annotations.
     */
    void setTextAnnotations(HashMap<String, String> textAnnotations) {
        // A null map sends nothing to native code.
        if (textAnnotations == null) {
            return;
        }

        // Create arrays for the annotations and their content
        String[] annotationNames = new String[textAnnotations.size()];
        String[] annotationContent = new String[textAnnotations.size()];

        // Names and contents share one index, so position i in both arrays is the same annotation.
        // The order follows HashMap iteration.
        int i = 0;
        // Loop through each entry in the hash table storing each entry in a
        // separate array
        for (Map.Entry<String, String> entry : textAnnotations.entrySet()) {
            annotationNames[i] = entry.getKey();
            annotationContent[i] = entry.getValue();
            i++;
        }
        setTextAnnotationsNative(annotationNames, annotationContent);
    }

    private native void setTextAnnotationsNative(String[] textAnnotationsNames, String[] textAnnotationsContent);

    public native String getAbsolutePath();

    native String getTitle();

    native void setTitle(String title);

    native boolean containsUltraMax();

    native void convertToUltraMax();

    @Override
    public ImageType getType() {
        return ImageType.THERMAL_IMAGE_FILE;
    }

    native VoiceAnnotation getVoiceAnnotation();

    native void setVoiceAnnotation(VoiceAnnotation voice);

    public void close() {
        closeNative();
        // Reset after closing so the field no longer refers to the closed native object.
        mNativeObjectPointer = 0;

    }

}
