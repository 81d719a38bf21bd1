/*
 * Builds timestamped file paths that do not clash with files already in a directory, and writes
 * text or bytes to a path. prepareUniqueFileName validates its arguments, creates the directory if
 * needed, lists existing files with the same extension and passes their names to findUniqueName,
 * which appends a numeric suffix until the name is free. The save methods share one pattern:
 * create or truncate the file, write, and turn any IOException into a logged false.
 */
package com.zentetor.atlas.utils;

import android.text.format.DateFormat;

import com.zentetor.atlas.log.AtlasLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;

public class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Precondition: every entry in fileList ends with extension, because the filter in
     * prepareUniqueFileName guarantees it; the substring then strips it for comparison. A null
     * list, which dir.list gives when the directory cannot be read, counts as empty.
     */
    private static String findUniqueName(String[] fileList, String baseName, String extension) {
        if (fileList == null || fileList.length == 0) {
            return baseName;
        }
        int i = 1;
        int index = 0;
        while (index < fileList.length) {
            if (fileList[index].substring(0, fileList[index].length() - extension.length()).equals(baseName)) {
                if (i == 1) {
                    baseName = baseName + "-" + i;
                } else {
                    // Replaces the previous numeric suffix with the next one. Example: with
                    // log.txt and log-1.txt present, log becomes log-1, then strips the one-digit
                    // 1 to give log-2. At i == 11 the name ends in the two-digit 10, so two
                    // characters are removed to give log-11.
                    baseName = baseName.substring(0, baseName.length() - (i > 10 ? 2 : 1)) + i;
                }
                i++;
                // re-check all entries against the new name
                index = 0;
                continue;
            }
            index++;
        }
        return baseName;
    }

    public static String prepareUniqueFileName(String directoryPath, String prefix, String extension) {
        File dir = new File(directoryPath);
        if (dir.exists() && !dir.isDirectory()) {
            throw new IllegalArgumentException("Given path does not point to a directory: " + directoryPath);
        }
        if (prefix == null) {
            throw new IllegalArgumentException("File prefix cannot be null! It may be empty instead.");
        }
        if (extension == null || extension.isEmpty() || !extension.startsWith(".")) {
            throw new IllegalArgumentException("File extension cannot be null or empty and must start with dot.");
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // In Android's DateFormat, hh is the 12-hour field, so the same clock time in the morning
        // and the evening gives the same base name; findUniqueName then adds a suffix to tell them
        // apart.
        String baseName = prefix + DateFormat.format("dd_MM_yyyy_hh-mm-ss", new Date()).toString();
        String fileName = findUniqueName(dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String name) {
                return name.endsWith(extension);
            }
        }), baseName, extension);
        return directoryPath + File.separator + fileName + extension;
    }

    public static boolean saveToFile(String filePath, String content) {
        try {
            File targetFile = new File(filePath);
            // createNewFile returns false when the file already exists; FileOutputStream then
            // truncates it, so an existing file is overwritten, not appended to.
            targetFile.createNewFile();
            // No charset is passed, so the text is encoded with the platform default charset.
            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(targetFile))) {
                writer.write(content);
                writer.flush();
                writer.close();
            }
            return true;
        } catch (IOException e) {
            AtlasLog.e(TAG, "IOException: saveToFile() failed: " + e.toString());
            return false;
        }
    }

    public static boolean saveToFile(String filePath, byte[] content) {
        try {
            File targetFile = new File(filePath);
            targetFile.createNewFile();
            try (FileOutputStream writer = new FileOutputStream(targetFile)) {
                writer.write(content);
                writer.flush();
                writer.close();
            }
            return true;
        } catch (IOException e) {
            AtlasLog.e(TAG, "IOException: saveToFile() failed: " + e.toString());
            return false;
        }
    }
}
