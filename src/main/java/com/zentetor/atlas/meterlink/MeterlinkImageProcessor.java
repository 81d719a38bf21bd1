package com.zentetor.atlas.meterlink;

import com.zentetor.atlas.AtlasSdk;
import com.zentetor.atlas.log.AtlasLog;
import com.zentetor.atlas.utils.FileUtils;

import java.io.File;

/**
 * A helper processor for meterlink image.
 * Saves the received data (jpg image) into a file.
 */
@SuppressWarnings("WeakerAccess")
public class MeterlinkImageProcessor {

    private static final String TAG = MeterlinkImageProcessor.class.getSimpleName();

    /**
     * The prefix for image file names.
     */
    private static final String METERLINK_IMAGE_FILE_NAME_PREFIX = "Img_";

    /**
     * The extension for image file names.
     */
    private static final String METERLINK_IMAGE_FILE_NAME_EXTENSION = ".jpg";

    /**
     * The directory that contains the image files.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static final String FLIR_DIRECTORY_PATH = AtlasSdk.getFilesystemRootPath() + File.separator + "FLIR" + File.separator + "Meterlink";

    /**
     * Saves the received data (jpg image) into a file.
     * The generated fileName will contain the prefix "Img_" and extension ".jpg".
     * The file is placed in "FLIR/Meterlink" under the SDK filesystem root path.
     *
     * @param data the bytes to be saved to the file.
     * @return true if data was successfully written to the file
     * false otherwise.
     */
    public boolean processImageData(byte[] data) {
        // The default directory is built once, when the class loads, from
        // AtlasSdk.getFilesystemRootPath().
        return processImageData(data, FLIR_DIRECTORY_PATH);
    }

    /**
     * Saves the received data (jpg image) into a file.
     * The generated fileName will contain the prefix "Img_" and extension ".jpg".
     *
     * @param data               the bytes to be saved to the file.
     * @param outputFileLocation the directory in which the file will be created.
     * @return true if data was successfully written to the file
     * false otherwise.
     */
    public boolean processImageData(byte[] data, String outputFileLocation) {
        return processImageData(data, outputFileLocation, null);
    }

    /**
     * Saves the received data (jpg image) into a file.
     * If the parameter outputFileName is null, then the generated fileName will contain the prefix "Img_" and extension ".jpg".
     *
     * @param data               the bytes to be saved to the file.
     * @param outputFileLocation the directory in which the file will be created.
     * @param outputFileName     the name for of the file.
     * @return true if data was successfully written to the file
     * false otherwise.
     */
    public boolean processImageData(byte[] data, String outputFileLocation, String outputFileName) {

        // data must be non-null, since its length is logged before saving.
        AtlasLog.d(TAG, "processImageData() len=" + data.length + "bytes, outputDir=" + outputFileLocation + ", outputFile=" + outputFileName);

        // A given outputFileName is placed in outputFileLocation. prepareUniqueFileName builds
        // generated names from the directory, prefix and extension.
        return FileUtils.saveToFile(
                outputFileName == null ? FileUtils.prepareUniqueFileName(outputFileLocation, METERLINK_IMAGE_FILE_NAME_PREFIX, METERLINK_IMAGE_FILE_NAME_EXTENSION) : new File(outputFileLocation, outputFileName).getPath(),
                data
        );
    }
}
