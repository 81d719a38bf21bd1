/*
 * Result handed to ImportProgressListener.onImportCompleted. Getters are public but setters are
 * package-private, so only the importer package fills it in. ImporterBase sets just the success
 * flag, plus the reason and message on failure, so both counts keep their default of 0 there.
 */
package com.zentetor.atlas.live.device.services.importer;

public class ImportStatusInfo {

	private int mImportedFilesCount;
	
	private ImportError mReason;

	private String mReasonMessage;
	
	private int mRequestedFilesCount;

	private boolean mSuccessful;
	
	public int getImportedFilesCount() {
		return mImportedFilesCount;
	}

	public ImportError getReason() {
		return mReason;
	}
	
	public String getReasonMessage() {
		return mReasonMessage;
	}

	public int getRequestedFilesCount() {
		return mRequestedFilesCount;
	}
	
	public boolean isSuccessful() {
		return mSuccessful;
	}

	void setImportedFilesCount(int importedFilesCount) {
		mImportedFilesCount = importedFilesCount;
	}

	void setReason(ImportError reason) {
		mReason = reason;
	}

	void setReasonMessage(String reasonMessage) {
		mReasonMessage = reasonMessage;
	}
	
	void setRequestedFilesCount(int requestedFilesCount) {
		mRequestedFilesCount = requestedFilesCount;
	}
	
	void setSuccessful(boolean successful) {
		mSuccessful = successful;
	}
}
