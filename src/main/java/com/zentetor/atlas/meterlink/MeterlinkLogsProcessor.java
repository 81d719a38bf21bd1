package com.zentetor.atlas.meterlink;

import com.zentetor.atlas.AtlasSdk;
import com.zentetor.atlas.log.AtlasLog;
import com.zentetor.atlas.meterlink.model.DataReading;
import com.zentetor.atlas.utils.FileUtils;

import java.io.File;

/**
 * A helper processor for Meterlink logs (reading measurements).
 * Writes the received data into a file.
 * The data is written in JSON or CSV format.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class MeterlinkLogsProcessor {

    private static final String TAG = MeterlinkLogsProcessor.class.getSimpleName();

    /**
     * The prefix for json log file names.
     */
    private static final String METERLINK_LOG_FILE_NAME_PREFIX_JSON = "Log_JSON_";

    /**
     * The prefix for csv log file names.
     */
    private static final String METERLINK_LOG_FILE_NAME_PREFIX_CSV = "Log_CSV_";

    /**
     * The extension for log file names.
     */
    private static final String METERLINK_LOG_FILE_NAME_EXTENSION = ".log";

    /**
     * The directory that contains the log files.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private static final String FLIR_DIRECTORY_PATH = AtlasSdk.getFilesystemRootPath() + File.separator + "FLIR" + File.separator + "Meterlink";

    // Also picks the file name prefix. Both formats use the .log extension.
    public enum LogFormat {
        JSON,
        CSV
    }

    /**
     * Saves the received data (DataReading) into a file.
     * The generated fileName will contain the prefix "Log_JSON_" and extension ".log".
     * The file is placed in "FLIR/Meterlink" under the SDK filesystem root path.
     *
     * @param log to be saved to the file(json format).
     * @return true if data was successfully written to the file
     * false otherwise.
     */
    public boolean processLogData(DataReading log) {
        // JSON is the default format.
        return processLogData(log, LogFormat.JSON);
    }

    /**
     * Saves the received data (DataReading) into a file.
     * The generated fileName will contain the prefix "Log_JSON_" or "Log_CSV_" and extension ".log".
     * The file is placed in "FLIR/Meterlink" under the SDK filesystem root path.
     *
     * @param log       to be saved to the file(csv or json).
     * @param logFormat the format in which the data will be written to the file .
     * @return true if data was successfully written to the file
     * false otherwise.
     */
    public boolean processLogData(DataReading log, LogFormat logFormat) {
        // The default directory is built once, when the class loads, from
        // AtlasSdk.getFilesystemRootPath().
        return processLogData(log, FLIR_DIRECTORY_PATH, logFormat);
    }

    /**
     * Saves the received data (DataReading) into a file.
     * The generated fileName will contain the prefix "Log_JSON_" or "Log_CSV_" and extension ".log".
     *
     * @param log         to be saved to the file(csv or json).
     * @param fileDirPath the directory in which the file will be created.
     * @param logFormat   the format in which the data will be written to the file .
     * @return true if data was successfully written to the file
     * false otherwise.
     */
    public boolean processLogData(DataReading log, String fileDirPath, LogFormat logFormat) {
        return processLogData(log, fileDirPath, null, logFormat);
    }

    /**
     * Saves the received data (DataReading) into a file.
     * If the parameter outputFileName is null, then the generated fileName will contain the prefix "Log_JSON_" or "Log_CSV_" and extension ".log".
     *
     * @param log            to be saved to the file(csv or json).
     * @param fileDirPath    the directory in which the file will be created.
     * @param outputFileName the name for the file(csv or json).
     * @param logFormat      the format in which the data will be written to the file.
     * @return true if data was successfully written to the file
     * false otherwise.
     */
    public boolean processLogData(DataReading log, String fileDirPath, String outputFileName, LogFormat logFormat) {

        // The log message tolerates a null reading, but toJson() and toCsv() below do not.
        AtlasLog.d(TAG, "processLogData() reading=" + log + ", outputDir=" + fileDirPath + ", outputFile=" + outputFileName);

        boolean saveSuccess = false;

        // A null logFormat makes this switch throw NullPointerException. Every enum value has a
        // case, so saveSuccess stays false only when saveToFile fails.
        switch (logFormat) {
            case JSON:
                // A given outputFileName is placed in fileDirPath.
                if (outputFileName == null) {
                    outputFileName = FileUtils.prepareUniqueFileName(fileDirPath, METERLINK_LOG_FILE_NAME_PREFIX_JSON, METERLINK_LOG_FILE_NAME_EXTENSION);
                } else {
                    outputFileName = new File(fileDirPath, outputFileName).getPath();
                }
                saveSuccess = FileUtils.saveToFile(outputFileName, log.toJson());
                break;
            case CSV:
                if (outputFileName == null) {
                    outputFileName = FileUtils.prepareUniqueFileName(fileDirPath, METERLINK_LOG_FILE_NAME_PREFIX_CSV, METERLINK_LOG_FILE_NAME_EXTENSION);
                } else {
                    outputFileName = new File(fileDirPath, outputFileName).getPath();
                }
                saveSuccess = FileUtils.saveToFile(outputFileName, log.toCsv());
                break;
        }

        return saveSuccess;
    }
}
