package com.zentetor.flirsdk.instrument.interfaces;

import android.os.Handler;

import java.io.Closeable;
import java.io.File;

/**
 * Extends Closeable, so callers must close it, for example with try-with-resources.
 */
public interface SnapshotManagerInterface extends Closeable {
    /**
     * ask to capture snapshot (non-blocking function).
     */
    public void snap();

    /**
     * request latest snapshot to be canceled.
     */
    public void cancel();

    public void setSaveLocation(File cameraDir);

    public void setHandler(Handler uiHandler);
}
