/*
 * Loads four native libraries with System.loadLibrary in a fixed order, ending with the SDK
 * library. A library that cannot be loaded throws UnsatisfiedLinkError, and the libraries after it
 * are not loaded.
 */
package com.zentetor.flirsdk.tools;

/** Loads the native libraries used by the SDK. */
public class NativeSDK {


    private static final String FFMPEG_LIBRARY_NAME = "ffmpeg";
    private static final String SDK_LIBRARY_NAME = "flirsdk";
    private static final String USB_LIBRARY_NAME = "usb100";
    private static final String UVC_LIBRARY_NAME = "uvc";

    public static void init()
    {
        System.loadLibrary(FFMPEG_LIBRARY_NAME);
        System.loadLibrary(USB_LIBRARY_NAME);
        System.loadLibrary(UVC_LIBRARY_NAME);
        System.loadLibrary(SDK_LIBRARY_NAME);
    }


}
