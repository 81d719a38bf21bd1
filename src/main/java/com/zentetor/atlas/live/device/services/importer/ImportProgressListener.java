/*
 * Callbacks ImporterBase makes while it imports, in order: import start, per-file start and
 * completion, then import end.
 */
package com.zentetor.atlas.live.device.services.importer;

import java.util.List;

public interface ImportProgressListener {

	void onImageTransferCompleted(FlirFile fileRequested, int filesRemaining);
	
	void onImageTransferStarted(FlirFile fileToTransfer);
	
	void onImportStarted(List<FlirFile> filesToImport);
	
	void onImportCompleted(ImportStatusInfo status);

}
