package com.zentetor.flirsdk.logging;

import android.content.Context;

import com.zentetor.resources.AppResources;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

/**
 * Writes a semicolon-separated log in which every field is wrapped in double quotes. Each line is
 * flushed as soon as it is written.
 */
public class LogWriter implements Closeable {

	/** default UTF-8 encoding used while writing file. */
	public static final String ENCODING = "utf-8";

	// CONSTANTS
	private static final String CSV_VERSION = "1.0";
	private static final String EMPTY_STRING = "";

	/** The character used for quoting values. */
	private static final char QUOTE = '"';
	private static final char SEPARATOR = ';';
	private static final char NEW_LINE = '\n';
	private static final String SEPARATOR_WITH_QUOTES = "\";\"";

	// VARIABLES
	private final Context mContext;
	private final String mPath;
	private File mTarget;
	private OutputStreamWriter mStreamWriter;

	/**
	 * Opening the stream truncates any existing file at path, and throws if the file cannot be
	 * created.
	 */
	public LogWriter(String path, Context context) throws FileNotFoundException {
		this.mTarget = new File(path);

		mStreamWriter = new OutputStreamWriter(new FileOutputStream(mTarget),
				Charset.forName(ENCODING));

		mPath = path;
		mContext = context;
	}

	private void appendEmptyLine() throws IOException {
		mStreamWriter.append(NEW_LINE);
		mStreamWriter.flush();
	}

	/**
	 * Inserts a new header line after the fifth line of the target file. The
	 * file is copied with the added header to a temporary file, the original
	 * file is deleted and the temporary file is renamed to the target file.
	 * 
	 * @param tag
	 *            String to be used for identification of this header.
	 * @param headers
	 *            Header values, each written in quotes.
	 */
	public void appendHeader(String tag, String... headers) throws IOException {
		// Build the header.
		StringBuilder header = new StringBuilder();
		// With tag "T" and headers "a","b" the header becomes "T";"a";"b"; followed by a newline.
		header.append(QUOTE).append(tag).append(SEPARATOR_WITH_QUOTES);

		for (int i = 0; i < headers.length; i++) {
			header.append(headers[i]);
			// Only the last value closes its quote, followed by a trailing separator and the
			// newline.
			if (i < headers.length - 1) {
				header.append(SEPARATOR_WITH_QUOTES);
			} else {
				header.append(QUOTE).append(SEPARATOR).append(NEW_LINE);
			}
		}

		// Create the temporary file (in the same directory).
		String tmpPath = mPath + ".tmp";
		File tmpFile = new File(tmpPath);

		final int HEADER_ROW = 5;

		int lineNo = 0;

		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				new FileInputStream(mTarget), Charset.forName(ENCODING)));
				OutputStreamWriter osw = new OutputStreamWriter(
						new FileOutputStream(tmpFile), Charset.forName(ENCODING))) {
			String nextLine;
			while ((nextLine = reader.readLine()) != null) {
				osw.append(nextLine).append(NEW_LINE).flush();

				lineNo++;
				// The header goes after the fifth line read. After describeContent that is just past
				// the blank line. If the file has fewer than five lines, no header is added.
				if (lineNo == HEADER_ROW) {
					osw.append(header.toString()).flush();
				}
			}
		}

		mStreamWriter.close();
		// Delete the old file.
		mTarget.delete();
		// Rename the temporary file to the target.
		tmpFile.renameTo(new File(mPath));
		mStreamWriter = new OutputStreamWriter(new FileOutputStream(mTarget, true),
				Charset.forName(ENCODING));
	}

	/**
	 * Appends a new data line. This will append the data to the logfile and
	 * flush the output.
	 */
	public void appendLine(String tag, String... values) throws IOException {
		mStreamWriter.append(QUOTE).append(tag).append(SEPARATOR_WITH_QUOTES);

		for (int i = 0; i < values.length; i++) {
			// A null value still produces an empty quoted field, so the column count stays the
			// same.
			if (values[i] != null) {
				mStreamWriter.append(values[i]);
			}
			if (i < values.length - 1) {
				mStreamWriter.append(SEPARATOR_WITH_QUOTES);
			} else {
				mStreamWriter.append(QUOTE).append(SEPARATOR).append(NEW_LINE);
			}
		}
		// Flushing after each line keeps the file current if the process stops.
		mStreamWriter.flush();
	}

	@Override
	public void close() throws IOException {
		mStreamWriter.close();
	}

	/**
	 * Adds descriptive information to log file: device, CSV version, group and
	 * comment lines followed by an empty line. Null values are written as
	 * empty strings.
	 * 
	 * @param deviceName
	 *            Value written to the device line.
	 * @param groupName
	 *            Value written to the group line.
	 * @param commentText
	 *            Value written to the comment line.
	 */
	public void describeContent(String deviceName, String groupName,
			String commentText) throws IOException {
		String device = deviceName != null ? deviceName : EMPTY_STRING;
		String group = groupName != null ? groupName : EMPTY_STRING;
		String comment = commentText != null ? commentText : EMPTY_STRING;

		appendLine(
				mContext.getString(AppResources.StringResources.LogExport_ExportInfromation_Device),
				device);
		appendLine(
				mContext.getString(AppResources.StringResources.LogExport_ExportInformation_Version),
				CSV_VERSION);
		appendLine(
				mContext.getString(AppResources.StringResources.LogExport_ExportInformation_Group),
				group);
		appendLine(
				mContext.getString(AppResources.StringResources.LogExport_ExportInformation_Comment),
				comment);
		// The blank line ends the information block and makes the fifth line that appendHeader
		// counts.
		appendEmptyLine();
	}
}
