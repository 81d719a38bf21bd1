// Stand-in for the USB mass storage library com.github.mjdev.libaums (not served by Maven Central):
// a file or directory on the storage. Times are in milliseconds since the epoch.
package com.github.mjdev.libaums.fs;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface UsbFile {
    String getName();

    boolean isDirectory();

    boolean isRoot();

    UsbFile getParent();

    UsbFile[] listFiles() throws IOException;

    long getLength();

    long createdAt();

    long lastModified();

    long lastAccessed();

    /** Fills the buffer from its position to its limit with the bytes at offset in the file. */
    void read(long offset, ByteBuffer destination) throws IOException;
}
