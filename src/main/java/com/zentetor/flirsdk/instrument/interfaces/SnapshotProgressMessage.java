/*
 * Progress stages that a snapshot is reported through.
 */
package com.zentetor.flirsdk.instrument.interfaces;

public enum SnapshotProgressMessage {
	STARTING, STORE_START, STORE_DONE, DOWNLOAD, DOWNLOAD_DONE, DOWNLOAD_FAILED, DONE
}
