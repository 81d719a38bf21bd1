/*
 * Wraps a libaums UsbFile as a FlirFile, copying its name, modification time, length and directory
 * flag. With no camera path or marker given, the base constructor derives no workfolder, so the
 * two-argument constructor sets it directly.
 */
package com.zentetor.atlas.live.device.services.importer;

import com.github.mjdev.libaums.fs.UsbFile;

public class UsbFlirFile extends FlirFile {

	/**
	 * Exposed only inside this package, through getUsbFile.
	 */
	private final UsbFile mUsbFile;
	
	UsbFlirFile(UsbFile usbFile) {
		super(null, null, usbFile.getName(), usbFile.lastModified(), usbFile.getLength(), usbFile.isDirectory());
		mUsbFile = usbFile;
	}
	
	UsbFlirFile(String workfolderName, UsbFile usbFile) {
		this(usbFile);
		mCameraWorkfolderName = workfolderName;
	}

	UsbFile getUsbFile() {
		return mUsbFile;
	}
	
	@Override
	public String toString() {
		// Unlike the base toString, this prints every field and shows the modification time as raw
		// epoch milliseconds.
		return "FlirFile(" +
				"mCameraCompleteFilePath=" + mCameraCompleteFilePath + ", " +
				"mCameraWorkfolderName=" + mCameraWorkfolderName + ", " +
				"mDestinationFileName=" + mDestinationFileName + ", " +
				"mDestinationDirectoryPath=" + mDestinationDirectoryPath + ", " +
				"mDateModified=" + mDateModified + ", " +
				"mIsDirectory=" + mIsDirectory;
	}

}
