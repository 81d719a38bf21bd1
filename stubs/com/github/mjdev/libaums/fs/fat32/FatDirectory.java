// Stand-in for the USB mass storage library com.github.mjdev.libaums (not served by Maven Central):
// a file or directory of the storage, backed by a local file. (Named after the directory class the
// callers cast to; it answers for plain files as well.)
package com.github.mjdev.libaums.fs.fat32;

import com.github.mjdev.libaums.fs.UsbFile;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;

/**
 * Wraps a local File as both a file and a directory of the storage; each child made by listFiles
 * gets this object as its parent, so the one built with a null parent is the root. Any directory
 * whose listing fails gives an IOException.
 */
public class FatDirectory implements UsbFile {
    private final File mFile;
    private final FatDirectory mParent;

    public FatDirectory(File file, FatDirectory parent) {
        mFile = file;
        mParent = parent;
    }

    @Override
    public String getName() {
        return isRoot() ? "" : mFile.getName();
    }

    @Override
    public boolean isDirectory() {
        return mFile.isDirectory();
    }

    @Override
    public boolean isRoot() {
        return mParent == null;
    }

    @Override
    public UsbFile getParent() {
        return mParent;
    }

    @Override
    public UsbFile[] listFiles() throws IOException {
        File[] files = mFile.listFiles();
        if (files == null) {
            throw new IOException("Cannot list " + mFile);
        }
        // Children come sorted by path here, whereas libaums lists a FAT directory's entries in
        // their on-disk order.
        Arrays.sort(files);
        UsbFile[] result = new UsbFile[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = new FatDirectory(files[i], this);
        }
        return result;
    }

    @Override
    public long getLength() {
        if (isDirectory()) {
            throw new UnsupportedOperationException("This is a directory!");
        }
        return mFile.length();
    }

    @Override
    public long createdAt() {
        return attributes().creationTime().toMillis();
    }

    @Override
    public long lastModified() {
        return mFile.lastModified();
    }

    @Override
    public long lastAccessed() {
        return attributes().lastAccessTime().toMillis();
    }

    private BasicFileAttributes attributes() {
        try {
            return Files.readAttributes(mFile.toPath(), BasicFileAttributes.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void read(long offset, ByteBuffer destination) throws IOException {
        if (isDirectory()) {
            throw new UnsupportedOperationException("This is a directory!");
        }
        FileChannel channel = FileChannel.open(mFile.toPath(), StandardOpenOption.READ);
        try {
            long position = offset;
            while (destination.hasRemaining()) {
                int count = channel.read(destination, position);
                if (count < 0) {
                    throw new EOFException("Read past the end of " + mFile);
                }
                position += count;
            }
        } finally {
            channel.close();
        }
    }
}
