/*
 * Defines the listing and copy steps each importer supplies and runs the shared import loop.
 * startImport walks the given files in order, reports each through the listener and resolves a
 * destination for each. It skips names that resolve outside that directory, and files that already
 * exist when overriding is off, and delegates each copy to triggerFileImport. The first
 * IOException ends the whole run with CONNECTION_ERROR; otherwise the run ends successful.
 */
package com.zentetor.atlas.live.device.services.importer;

import com.zentetor.atlas.log.AtlasLog;

import java.io.File;
import java.io.IOException;
import java.util.List;

abstract class ImporterBase {

	public abstract List<FlirFile> listCameraWorkfolders() throws IOException;
	
	public abstract List<FlirFile> listImagesFromCamera() throws IOException;
	
	public boolean startImport(List<FlirFile> filesToTransfer, String destinationDirectoryPath, boolean allowOverrideFiles, ImportProgressListener listener) {
		String tag = getClass().getSimpleName();
        AtlasLog.d(tag, ">>startImport() allowOverride: " + allowOverrideFiles + ", destination: " + destinationDirectoryPath);
		// onImportStarted fires once, then onImageTransferStarted and onImageTransferCompleted per
		// file, then onImportCompleted. After an IOException the failing file gets no
		// onImageTransferCompleted before onImportCompleted.
		listener.onImportStarted(filesToTransfer);
		int filesRemaining = filesToTransfer.size();
		ImportStatusInfo status = new ImportStatusInfo();

		for (FlirFile fileToTransfer : filesToTransfer) {
			listener.onImageTransferStarted(fileToTransfer);

			String targetDirectoryPath;
			// An explicit destination applies to every file; null falls back to each file's own
			// destination directory.
			if (destinationDirectoryPath != null) {
				targetDirectoryPath = destinationDirectoryPath;
			} else {
				targetDirectoryPath = fileToTransfer.getDestinationDirectoryPath();
			}
			String fullDestinationFilePath = targetDirectoryPath + "/" + fileToTransfer.getDestinationFileName();
			File localfile = new File(fullDestinationFilePath);

			// Example: directory /data/in with name ../x.jpg resolves to /data/x.jpg, which lies
			// outside, so the file is counted as done without copying.
			if (!isInsideDirectory(targetDirectoryPath, localfile)) {
				AtlasLog.w(tag, "Skipped file " + fileToTransfer.getDestinationFileName() + " because its name points outside the destination directory.");
				filesRemaining--;
				listener.onImageTransferCompleted(fileToTransfer, filesRemaining);
				continue;
			}

			boolean alreadyExists = localfile.exists();

			// Existing files are skipped only when overriding is off. Skipped files still count
			// down filesRemaining.
			if (allowOverrideFiles || !alreadyExists) {
				try {
					triggerFileImport(fileToTransfer, localfile);
				} catch (IOException e) {
					e.printStackTrace();
					status.setSuccessful(false);
					status.setReason(ImportError.CONNECTION_ERROR);
                    status.setReasonMessage(e.getMessage());
					listener.onImportCompleted(status);
					// Files copied before the failure remain on disk, and later files are not
					// attempted.
					return false;
				}
			} else {
				AtlasLog.w(tag, "Skipped file " + fileToTransfer.getDestinationFileName() + " because it already exists locally.");
			}

			filesRemaining--;
			listener.onImageTransferCompleted(fileToTransfer, filesRemaining);
		}

		status.setSuccessful(true);
		listener.onImportCompleted(status);
		return true;
	}

	protected abstract void triggerFileImport(FlirFile flirFile, File localfile) throws IOException;

	private static boolean isInsideDirectory(String directoryPath, File file) {
		try {
			// Appending a separator to the canonical base stops a sibling such as /data/in2 from
			// matching /data/in. A canonicalization error counts as outside, so the file is
			// skipped.
			String base = new File(directoryPath + "/").getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
