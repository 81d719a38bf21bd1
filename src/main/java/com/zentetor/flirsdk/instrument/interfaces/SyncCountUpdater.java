/*
 * Callback interface with one method that resets a notification count.
 */
package com.zentetor.flirsdk.instrument.interfaces;

public interface SyncCountUpdater {
    public void resetNotificationCount();
}
