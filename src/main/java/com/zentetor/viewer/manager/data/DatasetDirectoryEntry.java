package com.zentetor.viewer.manager.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxjavalibv2.dao.BoxCollection;
import com.box.boxjavalibv2.dao.BoxItem;
import com.dropbox.client2.DropboxAPI;
import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.tools.Log;
import com.github.mjdev.libaums.fs.UsbFile;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.net.ftp.FTPFile;

/**
 * Used as an entry unit when a file browser is displaying the directory structure of this app's private file area, box.net, Dropbox, a USB device, SFTP or FTP.
 */
public class DatasetDirectoryEntry {

	/**
	 * Logger tag
 	*/
	private static final String TAG = "DatasetDirectoryEntry";

	/**
	 * The pattern dates will follow
	 */
	private static final String DATE_PATTERN = "E, dd MMM yyyy HH:mm:ss Z";

	/**
	 * The name of the parent folder
	 */
	private String mParentDirName;

	/**
	 * Path to this entry
	 */
	private String mPath;

	/**
	 * True if this is a directory (=can be browsed), false if this is a file (=can be downloaded)
 	*/
	private boolean mIsDirectory = true;

	/**
	 * Name of this entry
 	*/
	private String mName;

	/**
	 * Date this entry was modified the last time
 	*/
	private long mModified;

	/**
	 * Size of this entry in bytes
	 */
	private double mSize;

	/**
	 * If this entry is a file in a Box account, this will be set to that Box file
	 */
	private BoxAndroidFile mBoxFile = null;

	/**
	 * File or folder ID for non file/dir elements
	 */
	private String mID;

	private boolean mIsParent = false;

	private UsbFile mUsbFile = null;

	@SuppressLint("SimpleDateFormat")
	public DatasetDirectoryEntry(BoxItem boxItem) {

		// An item of type j is treated as a directory; any other item is kept in mBoxFile so
		// getBoxFile can return it.
		mIsDirectory = boxItem instanceof BoxAndroidFolder;

		if (!mIsDirectory)
			mBoxFile = (BoxAndroidFile) boxItem;

		mName = boxItem.getName();
		mID = boxItem.getId();

		// Without a path collection, mPath stays null and getPath reports the root separator.
		BoxCollection pathCollection = boxItem.getPathCollection();
		if (pathCollection != null) {
			ArrayList<?> entries = pathCollection.getEntries();
			mPath = "";
			// Index 0 is skipped, so the first path entry never appears. Entries [first, "A", "B"]
			// for a directory "C" give "/A/B/C".
			for (int i = 1; i < entries.size(); i ++) {
				if (entries.get(i) instanceof BoxAndroidFolder) {
					mPath += File.separator + ((BoxAndroidFolder) entries.get(i)).getName();
				}
			}
			if (mIsDirectory) {
				mPath += File.separator + mName;
			}
			// An item directly under the skipped first entry that is a file gets an empty path,
			// which becomes the root separator.
			if (mPath.length() == 0) {
				mPath = File.separator;
			}
		}

		// If the size is missing, mSize keeps its default of 0.
		try {
			mSize = boxItem.getSize();
		} catch (NullPointerException e) {
			Log.w(TAG, "File size was not found. Was it requested from box.net?");
		}

		// Parse the ISO 8601 date
		try {
			// A null or unparseable date lands in the catch, so mModified always ends up set.
			mModified = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").parse(boxItem.getModifiedAt()).getTime();
		} catch (Exception e) {
			if (Log.WARN) Log.w(TAG, "Cannot parse date : " + e.getMessage());
			// If not available, use current time
			mModified = System.currentTimeMillis();
		}
	}

	@SuppressLint("SimpleDateFormat")
	public DatasetDirectoryEntry(DropboxAPI.Entry dropboxEntry) {
		mPath = dropboxEntry.path;

		// Check if the entry is a file or a folder
		mIsDirectory = dropboxEntry.isDir;
		mName = dropboxEntry.fileName();
		mSize = dropboxEntry.bytes;

		// Parse the non-ISO8601 date
		if (dropboxEntry.modified != null) {
			try {
				mModified = new SimpleDateFormat(DATE_PATTERN, Locale.US).parse(dropboxEntry.modified).getTime();
			} catch (ParseException e) {
				Log.w(TAG, "Cannot parse date " + dropboxEntry.modified + ". Reason: " + e.getMessage());
			}
		}
	}

	public DatasetDirectoryEntry(File file) {
		mIsDirectory = file.isDirectory();
		mName = file.getName();
		mPath = file.getAbsolutePath();
		mSize = file.length();
		mModified = file.lastModified();
	}

	public DatasetDirectoryEntry(String parent, UsbFile usbFile) {
		mIsDirectory = usbFile.isDirectory();
		mName = usbFile.getName();
		mParentDirName = parent;
		// mPath holds only the entry name. The parent is kept separately in mParentDirName, and
		// the device handle in mUsbFile.
		mPath = mName;
		mSize = mIsDirectory ? 0 : usbFile.getLength();
		mModified = usbFile.lastModified();
		mUsbFile = usbFile;
	}

	public DatasetDirectoryEntry(String pId, String pPath) {
		mID = pId;
		mPath = pPath;
		// The name keeps its leading separator: "/a/b" gives "/b". A path with no separator, or
		// only a leading one, is named "/".
		int index = mPath.lastIndexOf(File.separator);
		if (index <= 0) {
			mName = File.separator;
		} else {
			mName = mPath.substring(index, mPath.length());
		}
	}

	public DatasetDirectoryEntry(String parent, String parentPath, ChannelSftp.LsEntry entry) {
		SftpATTRS sftpAttrs = entry.getAttrs();
		mIsDirectory = sftpAttrs.isDir();
		mParentDirName = parent;
		mName = entry.getFilename();
		// parentPath is joined without a separator, so it must already end with one.
		mPath = parentPath + mName;
		mSize = sftpAttrs.getSize();
		// The modification time arrives in seconds. Casting to long before multiplying by 1000
		// keeps the product from overflowing int.
		mModified = (long) sftpAttrs.getMTime() * 1000;
	}

	public DatasetDirectoryEntry(String parent, String parentPath, String pFile, long pSize) {
		mIsDirectory = false;
		mName = pFile;
		mParentDirName = parent;
		// The path is the parent path alone, without the file name. The modification time is the
		// moment of construction.
		mPath = parentPath;
		mSize = pSize;
		mModified = System.currentTimeMillis();
	}

	public DatasetDirectoryEntry(String parent, String parentPath, FTPFile fileInfo) {
		mIsDirectory = fileInfo.isDirectory();
		mParentDirName = parent;
		mName = fileInfo.getName();
		mPath = parentPath + mName;
		mSize = fileInfo.getSize();
		Calendar lastModified = fileInfo.getTimestamp();
		// A missing date becomes 0, which hides the timestamp in the list view.
		mModified = lastModified != null ? lastModified.getTimeInMillis() : 0;
	}

	public DatasetDirectoryEntry(String pDirName, boolean pIsParentDir) {
		if (pIsParentDir) {
			mName = pDirName;
			// Parent-directory entries use the path ".." and the modification time -1. -1 tells
			// the list view to hide the timestamp.
			mPath = "..";
			mModified = -1;
		} else {
			mName = pDirName;
			mPath = pDirName;
			mID = pDirName;
		}
		mIsParent = pIsParentDir;
	}

	/**
	 * Go to the parent directory, if possible.
	 * @return Always true
	 */
	public boolean enterParentDirectory() {
		// "/a/b" becomes "/a", and "/a" or "a" becomes "/". The name becomes the whole path.
		int index = mPath.lastIndexOf(File.separator);
		if (index <= 0) {
			mPath = File.separator;
		} else {
			mPath = mPath.substring(0, index);
		}
		mName = mPath;
		return true;
	}

	/**
	 * Switch to a new sub-directory
	 * @param subDirectory The new sub-directory
	 */
	public void enterSubDirectory(DatasetDirectoryEntry subDirectory) {
		// Adding no extra separator at the root avoids "//": "/" plus "x" gives "/x", while "/a"
		// plus "x" gives "/a/x".
		String separator = File.separator.equals(mPath) ? "" : File.separator;
		mPath += separator + subDirectory.mName;
		mName = mPath;
	}

	public BoxAndroidFile getBoxFile() {
		return mBoxFile;
	}

	@SuppressLint("InflateParams")
	public View getDirectoryListEntryView(View v, Context pActivity) {

		// A recycled row view is reused, so every visible field is set again on each call.
		View ret = v;
		if (ret == null) {
			LayoutInflater vi = LayoutInflater.from(pActivity);
			ret = vi.inflate(AppResources.LayoutIds.directory_list_entry, null);
		}

		// Show the icon only for the parent directory entry
		ImageView icon = (ImageView) ret.findViewById(AppResources.IdResources.ListEntryIcon);
		icon.setVisibility(mIsParent ? View.VISIBLE : View.GONE);

		// Set the name
		TextView txt = (TextView) ret.findViewById(AppResources.IdResources.ListEntryHeader);
		txt.setText(mName);
		// Directories are drawn in white and files in grey.
		txt.setTextColor(mIsDirectory ? Color.WHITE : 0xff7f7f7f);

		// Set the date
		txt = (TextView) ret.findViewById(AppResources.IdResources.ListEntryTimestamp);
		if (mModified != -1) {
			txt.setText(new Date(mModified).toLocaleString());
			// A zero time is still set as text but hidden with INVISIBLE, so the row keeps its
			// height.
			txt.setVisibility(mModified != 0 ? View.VISIBLE : View.INVISIBLE);
		} else {
			txt.setVisibility(View.INVISIBLE);
		}
		txt.setTextColor(mIsDirectory ? Color.WHITE : 0xff7f7f7f);

		return ret;
	}

	public String getID() {
		return mID;
	}

	public long getModified() {
		return mModified;
	}

	public String getName() {
		return mName;
	}

	public String getParentDirName() {
		return mParentDirName;
	}

	public String getPath() {
		// Entries built without a path report the root separator.
		return mPath == null ? File.separator : mPath;
	}

	public double getSize() {
		return mSize;
	}

	public UsbFile getUsbFile() {
		return mUsbFile;
	}

	public boolean isDirectory() {
		return mIsDirectory;
	}

	public boolean isFile() {
		return !mIsDirectory;
	}

	@Override
	public String toString() {
		return "DatasetDirectoryEntry : [" +
				"isParent=" + mIsParent +
				", mModified=" + mModified +
				", mSize=" + mSize +
				", mName=" + mName +
				", mPath=" + mPath +
				", mID=" + mID +
				", mBoxFile=" + mBoxFile +
				", mIsDirectory=" + mIsDirectory +
				"]";
	}
}
