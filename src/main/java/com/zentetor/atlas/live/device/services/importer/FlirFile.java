/*
 * Describes one file or directory found on a camera and where it should be saved locally. The main
 * constructor derives the camera workfolder name from the camera path when that path contains the
 * given marker. It also defaults the destination directory to
 * CameraImportService.FLIR_SPARTACUS_DIRECTORY_PATH, with the camera file name as the destination
 * name. Destination path and name stay mutable so callers can redirect an import, while the
 * modification time and directory flag are fixed.
 */
package com.zentetor.atlas.live.device.services.importer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class FlirFile {

	private static final String FILE_EXTENSION_IMAGE_IR = ".jpg";

	private static final String FILE_EXTENSION_IMAGE_IR_ALT = ".jpeg";

	protected final boolean mIsDirectory;

	protected final long mDateModified;

	protected String mDestinationDirectoryPath;

	protected String mDestinationFileName;

	protected long mFileSize;

	protected String mCameraCompleteFilePath;
	
	protected String mCameraWorkfolderName;

	/**
	 * The boxed parameters are unboxed into primitive fields, so a null modified or isDir throws
	 * NullPointerException. Camera path, workfolder and destination directory stay null.
	 */
	private FlirFile(String filename, Long modified, Boolean isDir) {
		mDestinationFileName = filename;
		mDateModified = modified;
		mIsDirectory = isDir;
	}

	/**
	 * The workfolder name is derived only for files; directories, and files whose path lacks the
	 * marker, keep it null. A non-null path with a null marker makes contains throw
	 * NullPointerException.
	 */
	protected FlirFile(String workfolderPathMarker, String cameraCompleteFilePath, String filename, long dateModified, long fileSize, boolean isDirectory) {
		mCameraCompleteFilePath = cameraCompleteFilePath;
        if( !isDirectory ) {
            if(mCameraCompleteFilePath!=null && mCameraCompleteFilePath.contains( workfolderPathMarker )) {
                // workfolder name is the last directory component of the camera file path
                int lastSlashIndex = mCameraCompleteFilePath.lastIndexOf( '/' );
                // Example: path /a/work1/img.jpg is cut to /a/work1 and then to work1. The path
                // needs a '/' here, because otherwise lastIndexOf gives -1 and substring throws
                // StringIndexOutOfBoundsException.
                mCameraWorkfolderName = mCameraCompleteFilePath.substring( 0, lastSlashIndex );
                lastSlashIndex = mCameraWorkfolderName.lastIndexOf( '/' );
                mCameraWorkfolderName = mCameraWorkfolderName.substring( lastSlashIndex + 1 );
            }
        }
		mDestinationFileName = filename;
		// Every instance built here starts with the shared default import directory until
		// setDestinationDirectoryPath changes it.
		mDestinationDirectoryPath = CameraImportService.FLIR_SPARTACUS_DIRECTORY_PATH;
		mDateModified = dateModified;
		mFileSize = fileSize;
		mIsDirectory = isDirectory;
	}

	/**
	 * @return true only if the given filePath has an IR image file extension (.jpg or .jpeg), otherwise false.
	 */
	public static boolean isFileImageIrType(String filePath) {
		boolean isImageIr = false;
		if (filePath != null) {
			// Lower-casing makes the check case-insensitive, so IMG.JPEG also matches.
			String lowerCasePath = filePath.toLowerCase();
			if (lowerCasePath.endsWith(FILE_EXTENSION_IMAGE_IR) || lowerCasePath.endsWith(FILE_EXTENSION_IMAGE_IR_ALT)) {
				isImageIr = true;
			}
		}
		return isImageIr;
	}

	public String getCameraCompleteFilePath() {
		return mCameraCompleteFilePath;
	}

	public long getDateModified() {
		return mDateModified;
	}

	/**
	 * Suggested target directory on local storage, where images from the folder are to be imported to.
	 */
	public String getDestinationDirectoryPath() {
		return mDestinationDirectoryPath;
	}

	/**
	 * Suggested name of the file on local storage, which is to be saved from the device.
	 */
	public String getDestinationFileName() {
		return mDestinationFileName;
	}

	public long getFileSize() {
		return mFileSize;
	}
	
	public String getWorkfolderName() {
		return mCameraWorkfolderName;
	}

	public boolean isDirectory() {
		return mIsDirectory;
	}

	public void setDestinationDirectoryPath(String path) {
		mDestinationDirectoryPath = path;
	}

	public void setDestinationFileName(String name) {
		mDestinationFileName = name;
	}

	@Override
	public String toString() {
        // Creating the formatter per call means no SimpleDateFormat instance, which is not
        // thread-safe, is shared between threads. The time is shown in UTC regardless of the
        // default zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

		return "FlirFile(" +
                "mDestinationFileName=" + mDestinationFileName + ", " +
                "mDateModified=" + format.format(new Date(mDateModified)) +
               ")";
	}
}
