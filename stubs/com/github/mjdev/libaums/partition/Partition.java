// Stand-in for the USB mass storage library com.github.mjdev.libaums (not served by Maven Central):
// a partition holding one file system.
package com.github.mjdev.libaums.partition;

import com.github.mjdev.libaums.fs.FileSystem;
import com.github.mjdev.libaums.fs.UsbFile;

public class Partition implements FileSystem {
    private final UsbFile mRoot;

    public Partition(UsbFile root) {
        mRoot = root;
    }

    public FileSystem getFileSystem() {
        return this;
    }

    @Override
    public UsbFile getRootDirectory() {
        return mRoot;
    }
}
