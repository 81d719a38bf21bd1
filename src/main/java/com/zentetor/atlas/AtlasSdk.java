/*
 * Exposes one shared instance, created after the native library loads, whose methods forward to
 * native code; init stores the root path statically, so getFilesystemRootPath returns null until
 * init runs.
 */
package com.zentetor.atlas;

public class AtlasSdk {
  private static final AtlasSdk mAtlasSdk;

  static {
    try {
      System.loadLibrary("atlas_native");
    } catch (UnsatisfiedLinkError ex) {
      // Reached only when the first library name fails to link; a failure here escapes the static
      // block.
      System.loadLibrary("atlas_native_d");
    }

    mAtlasSdk = new AtlasSdk();
  }

  private static String mFilesystemRootPath;

  private AtlasSdk() {
  }

  public static String getFilesystemRootPath() {
    return mFilesystemRootPath;
  }

  public static AtlasSdk getInstance() {
    return mAtlasSdk;
  }

  public String getAtlasCommitHash() {
    return getAtlasCommitHashNative();
  }

  public String getAtlasVersion() {
    return getAtlasVersionNative();
  }

  public void init(final String filesystemRootPath) {
    mFilesystemRootPath = filesystemRootPath;
    initNative(filesystemRootPath);
  }

  private native String getAtlasCommitHashNative();

  private native String getAtlasVersionNative();

  private native void initNative(String filesystemRootPath);
}
