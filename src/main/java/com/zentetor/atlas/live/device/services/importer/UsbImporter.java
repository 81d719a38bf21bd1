/*
 * Imports thermal image files from a camera that shows up as a USB mass storage device, using
 * libaums to read its file system. The constructor opens the device and looks for its DCIM
 * directory once. It keeps either that directory in mMassStorageImagesRoot or the failure in
 * mLastException. The two listing methods then either rethrow that failure or walk the directory
 * tree. Files chosen from those lists go through the base class import flow, which calls
 * triggerFileImport to copy each one to a local file in fixed-size chunks.
 */
package com.zentetor.atlas.live.device.services.importer;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.zentetor.atlas.live.discovery.deviceinfo.UsbCameraInfo;
import com.zentetor.atlas.log.AtlasLog;
import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;
import com.github.mjdev.libaums.partition.Partition;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class UsbImporter extends ImporterBase {
    private static final String TAG = UsbImporter.class.getSimpleName();
    private static final String USB_IMAGES_ROOT_DIR_NAME = "DCIM";
    /**
     * Set only when a DCIM directory is found at the partition root; while it is null, every
     * listing call throws.
     */
    private UsbFile mMassStorageImagesRoot;
    /**
     * Holds the latest preparation failure so the listing methods can rethrow it, since the
     * constructor itself never throws.
     */
    private IOException mLastException;
    /**
     * Chunk size in bytes for each read from the USB file during import.
     */
    private static final int BUFFER_SIZE = 4096;

    public UsbImporter(UsbCameraInfo cameraInfo, Context context) {
        // Preparation runs at once; a failure here still yields an object, but its first listing
        // call throws.
        prepareMassStorage(context, cameraInfo);
    }

    /**
     * Collects entries that pass FlirFile.isFileImageIrType into usbFiles, tagging each with the
     * name of the directory it was listed from. With flatten true, files are tested and
     * subdirectories are descended with flatten false. With flatten false, every entry, directory
     * or not, is only tested by name and never descended. For DCIM/100A/x, the call on DCIM
     * recurses into 100A and tests x with dirName "100A", so the walk reaches at most two levels.
     */
    private void getRecursiveFiles(UsbFile dir, List<FlirFile> usbFiles, boolean flatten) throws IOException {
        AtlasLog.d(TAG, ">> getRecursiveFiles() for dir: " + dir.getName());
        try {
            UsbFile[] files = dir.listFiles();
            String dirName = dir.getName();
            for (UsbFile file : files) {
                printFileInfo(file);
                if (!file.isDirectory() || !flatten) {
                    if (FlirFile.isFileImageIrType(file.getName())) {
                        UsbFlirFile flirFile = new UsbFlirFile(dirName, file);
                        usbFiles.add(flirFile);
                    }
                }
                else {
                    getRecursiveFiles(file, usbFiles, false);
                }
            }
        } catch (IOException e) {
            throw e;
        }
        AtlasLog.d(TAG, "<< getRecursiveFiles() for dir: " + dir.getName());
    }

    /**
     * Checks USB permission for the camera's device, then opens the first mass storage device
     * libaums reports. It searches the root of that device's first partition for a DCIM directory.
     * Every failure is recorded in mLastException instead of being thrown.
     */
    private void prepareMassStorage(Context context, UsbCameraInfo deviceInfo) {
        AtlasLog.d(TAG, ">> prepareMassStorage()");
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager.hasPermission(deviceInfo.getDevice())) {
            UsbMassStorageDevice[] massStorageDevices = UsbMassStorageDevice.getMassStorageDevices(context);
            if ((null != massStorageDevices) && massStorageDevices.length > 0) {
                UsbMassStorageDevice massStorageDevice = massStorageDevices[0];
                try {
                    // On failure the method returns with the IOException stored and the device is
                    // not closed.
                    massStorageDevice.init();
                } catch (IOException e) {
                    AtlasLog.e(TAG, "Exception while preparing mass storage: " + e.getMessage());
                    e.printStackTrace();
                    mLastException = e;
                    return;
                }

                if (massStorageDevice.getPartitions().size() == 0) {
                    mLastException = new IOException("No supported file system.");
                    AtlasLog.e(TAG, "Exception while preparing mass storage: " + mLastException.getMessage());
                    massStorageDevice.close();
                    return;
                }

                // Only the first partition is searched.
                Partition partition = massStorageDevice.getPartitions().get(0);
                FileSystem currentFs = partition.getFileSystem();
                if (currentFs != null) {
                    UsbFile root = currentFs.getRootDirectory();
                    try {
                        UsbFile[] rootFiles = root.listFiles();
                        for (UsbFile file : rootFiles) {
                            AtlasLog.d(TAG, "Check for root: " + file.getName());
                            // The match ignores case, so "dcim" also qualifies; the first match
                            // wins.
                            if (USB_IMAGES_ROOT_DIR_NAME.equalsIgnoreCase(file.getName())) {
                                mMassStorageImagesRoot = file;
                                AtlasLog.d(TAG, "Found mass storage images root: " + mMassStorageImagesRoot.getName());
                                // Returning here skips the close below. The device stays open, so
                                // later listing and reads through mMassStorageImagesRoot can reach
                                // it.
                                return;
                            }
                        }
                    } catch (IOException e) {
                        // The replacement exception drops the original message, which only reaches
                        // the printed stack trace.
                        mLastException = new IOException("Unable to list files on ROOT.");
                        AtlasLog.e(TAG, "Exception while preparing mass storage: " + mLastException.getMessage());
                        e.printStackTrace();
                    }
                }
                else {
                    mLastException = new IOException("Unable to read the camera file system.");
                    AtlasLog.e(TAG, "Exception while preparing mass storage: " + mLastException.getMessage());
                }
                // Reached when no DCIM directory exists, when listing failed or when the file
                // system was null. If no DCIM was found and nothing failed, mLastException stays
                // null, so a later listing throws "Mass storage root is not prepared."
                massStorageDevice.close();
            }
            else {
                mLastException = new IOException("Unable to find any UsbMassStorageDevice.");
                AtlasLog.e(TAG, "Exception while preparing mass storage: " + mLastException.getMessage());
            }
        }
        else {
            mLastException = new IOException("USB permission not obtained.");
            AtlasLog.e(TAG, "Exception while preparing mass storage: " + mLastException.getMessage());
        }
    }

    /**
     * Logging only; for a root directory it logs just that fact and returns before the parent and
     * timestamp lines.
     */
    private void printFileInfo(UsbFile file) {
        AtlasLog.d(TAG, ">> printFileInfo()");
        if (null == file) {
            AtlasLog.d(TAG, "file is null");
        } else {
            if (file.isDirectory()) {
                if (file.isRoot()) {
                    AtlasLog.d(TAG, "file is ROOT");
                    return;
                }
                AtlasLog.d(TAG, "name=" + file.getName());
                AtlasLog.d(TAG, "IS directory");
            } else {
                AtlasLog.d(TAG, "name=" + file.getName());
                AtlasLog.d(TAG, "IS file");
                AtlasLog.d(TAG, "len=" + file.getLength());
            }
            UsbFile parent = file.getParent();
            AtlasLog.d(TAG, "parent=" + parent);
            AtlasLog.d(TAG, "created=" + file.createdAt());
            AtlasLog.d(TAG, "accessed=" + file.lastAccessed());
            AtlasLog.d(TAG, "modif=" + file.lastModified());
        }
        AtlasLog.d(TAG, "<< printFileInfo()");
    }

    @Override
    public List<FlirFile> listCameraWorkfolders() throws IOException {
        AtlasLog.d(TAG, ">> listCameraWorkfolders()");
        // A stored preparation failure is rethrown as is, so the caller sees the first cause;
        // without one, a generic IOException reports that no DCIM root was set up.
        if (mMassStorageImagesRoot == null) {
            if (mLastException != null) {
                throw mLastException;
            }
            else {
                throw new IOException("Mass storage root is not prepared.");
            }
        }
        List<FlirFile> flirUsbFiles = new ArrayList<>();
        try {
            UsbFile[] files = mMassStorageImagesRoot.listFiles();
            // Only direct subdirectories of DCIM become work folders; plain files at that level
            // are skipped.
            for (UsbFile file : files) {
                printFileInfo(file);
                if (file.isDirectory()) {
                    flirUsbFiles.add(new UsbFlirFile(file));
                }
            }
        } catch (IOException e) {
            throw e;
        }
        return flirUsbFiles;
    }

    @Override
    public List<FlirFile> listImagesFromCamera() throws IOException {
        AtlasLog.d(TAG, ">> listImagesFromCamera()");
        if (mMassStorageImagesRoot == null) {
            if (mLastException != null) {
                throw mLastException;
            }
            else {
                throw new IOException("Mass storage root is not prepared.");
            }
        }
        ArrayList<FlirFile> usbFiles = new ArrayList<>();
        // Starting at DCIM with flatten true collects both its own files and those one folder
        // down.
        getRecursiveFiles(mMassStorageImagesRoot, usbFiles, true);
        return usbFiles;
    }

    @Override
    public boolean startImport(List<FlirFile> flirFiles, String importPath, boolean allowOverrideFiles, ImportProgressListener listener) {
        // Only the first element is type-checked, and an empty list passes straight to the base
        // class; triggerFileImport later casts every file to UsbFlirFile.
        if (!flirFiles.isEmpty() && (!(flirFiles.get(0) instanceof UsbFlirFile))) {
            throw new IllegalArgumentException("List of files are not the type of UsbFlirFile.");
        }
        return super.startImport(flirFiles, importPath, allowOverrideFiles, listener);
    }

    @Override
    protected void triggerFileImport(FlirFile flirFile, File destinationFile) throws IOException {
        AtlasLog.d(TAG, ">> triggerFileImport(): " + flirFile.getDestinationFileName() + " to: " + destinationFile);
        ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
        // The stream is opened before the try, so a failure to create the file throws with nothing
        // to close; once it is open, finally closes it even when a read fails partway.
        FileOutputStream outStream = new FileOutputStream(destinationFile);
        try {
        UsbFile usbFile = ((UsbFlirFile) flirFile).getUsbFile();
        long fileSize = usbFile.getLength();
        // Each pass sets the limit to the bytes still needed, up to 4096, reads that many from the
        // current offset and writes exactly limit bytes. clear() then resets the limit to
        // capacity, so offset advances by 4096 each pass. For a 10000 byte file the passes copy
        // 4096, 4096 and 1808 bytes at offsets 0, 4096 and 8192, and offset 12288 ends the loop.
        for (long offset = 0; offset < fileSize; offset += buffer.limit()) {
            ((Buffer) buffer).limit((int) Math.min(buffer.capacity(), fileSize - offset));
            usbFile.read(offset, buffer);
            outStream.write(buffer.array(), 0, buffer.limit());
            ((Buffer) buffer).clear();
        }
        } finally {
            outStream.close();
        }
    }
}
