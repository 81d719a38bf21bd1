// Stand-in for the USB mass storage library com.github.mjdev.libaums (not served by Maven Central).
// There is no USB device here: the storage of a camera is a local folder that the system property
// "libaums.folder" points at. Without that property (or with a missing folder) no device is found
// and setting one up fails as it does for a USB device that is not a mass storage device.
package com.github.mjdev.libaums;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.github.mjdev.libaums.fs.fat32.FatDirectory;
import com.github.mjdev.libaums.partition.Partition;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UsbMassStorageDevice {
    public static final String FOLDER_PROPERTY = "libaums.folder";

    private final List<Partition> mPartitions = new ArrayList<Partition>();

    public UsbMassStorageDevice(UsbManager usbManager, UsbDevice usbDevice) {
    }

    /** One device when the folder named by the system property exists, else none. */
    public static UsbMassStorageDevice[] getMassStorageDevices(Context context) {
        if (storageFolder() == null) {
            return new UsbMassStorageDevice[0];
        }
        return new UsbMassStorageDevice[]{new UsbMassStorageDevice(null, null)};
    }

    private static File storageFolder() {
        String path = System.getProperty(FOLDER_PROPERTY);
        File folder = path == null ? null : new File(path);
        return folder != null && folder.isDirectory() ? folder : null;
    }

    /** Reads the partition table: the folder is the one partition. */
    public void init() throws IOException {
        File folder = storageFolder();
        if (folder == null) {
            throw new IOException("No mass storage found (" + FOLDER_PROPERTY + " not set to a folder)");
        }
        mPartitions.clear();
        mPartitions.add(new Partition(new FatDirectory(folder, null)));
    }

    public void setupDevice(UsbDeviceConnection connection) throws IOException {
        init();
    }

    public List<Partition> getPartitions() {
        return mPartitions;
    }

    public void close() {
        mPartitions.clear();
    }
}
