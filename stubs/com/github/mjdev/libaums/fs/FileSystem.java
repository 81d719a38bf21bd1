// Stand-in for the USB mass storage library com.github.mjdev.libaums (not served by Maven Central).
package com.github.mjdev.libaums.fs;

public interface FileSystem {
    UsbFile getRootDirectory();
}
