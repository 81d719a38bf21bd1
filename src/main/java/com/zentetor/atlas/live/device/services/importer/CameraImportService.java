/*
 * Gives callers a per-camera entry point for listing camera files and importing them to local
 * storage. The constructor picks one importer from the camera's device type, and every listing and
 * import call is forwarded to it; the listing calls also log the device type. The override setting
 * is stored here and passed along on each startImport, so it must be set before the import it
 * should affect.
 */
package com.zentetor.atlas.live.device.services.importer;

import com.zentetor.atlas.AtlasSdk;
import com.zentetor.atlas.live.device.Camera;
import com.zentetor.atlas.live.device.services.CameraService;
import com.zentetor.atlas.live.device.services.CameraServices;
import com.zentetor.atlas.live.discovery.deviceinfo.DeviceType;
import com.zentetor.atlas.live.discovery.deviceinfo.NetworkCameraInfo;
import com.zentetor.atlas.live.discovery.deviceinfo.UsbCameraInfo;
import com.zentetor.atlas.log.AtlasLog;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class CameraImportService extends CameraService {

	private static final String TAG = CameraImportService.class.getSimpleName();
	
    /**
     * Resolved once when the class loads, from the SDK's filesystem root; FlirFile uses it as
     * every file's default destination directory.
     */
    public static final String FLIR_SPARTACUS_DIRECTORY_PATH =
            AtlasSdk.getFilesystemRootPath() + File.separator + "FLIR" + File.separator + "Spartacus";

	private static final String FLIR_DIRECTORY_PATH =
            AtlasSdk.getFilesystemRootPath() + File.separator + "FLIR";

	private final ImporterBase mImporter;
	
	/**
	 * False until allowOverride is called, so existing local files are skipped by default.
	 */
	private boolean mAllowOverrideFiles;
	
	private CameraImportService(Camera camera) {
		super(camera);
        // The device info is cast to match the device type, so it must be a NetworkCameraInfo for
        // WiFi and a UsbCameraInfo for USB, or a ClassCastException follows. Any other type gets
        // NullImporter, whose every method throws UnsupportedOperationException.
        if (camera.getDeviceType().equals(DeviceType.IR_CAMERA_WIFI)) {
            mImporter = new WifiImporter((NetworkCameraInfo) camera.getDeviceInfo());
        } else if (camera.getDeviceType().equals(DeviceType.IR_CAMERA_USB)) {
            mImporter = new UsbImporter((UsbCameraInfo) camera.getDeviceInfo(), camera.getContext());
        } else {
            mImporter = new NullImporter();
        }
	}
	
	public void allowOverride(boolean allowOverride) {
		mAllowOverrideFiles = allowOverride;
	}
	
	@Override
	public CameraServices getType() {
		return CameraServices.IMPORT_SERVICE;
	}
	
	public List<FlirFile> listCameraWorkfolders() throws IOException {
        AtlasLog.d(TAG, "listCameraWorkfolders() " + mCamera.getDeviceType().name());
		return mImporter.listCameraWorkfolders();
	}
	
	public List<FlirFile> listImagesFromCamera() throws IOException {
        AtlasLog.d(TAG, "listImagesFromCamera() " + mCamera.getDeviceType().name());
		return mImporter.listImagesFromCamera();
	}
	
	/**
	 * A null destination lets each file use its own destination directory. The result is false
	 * when a copy failed.
	 */
	public boolean startImport(List<FlirFile> cameraFiles, String destinationDirectoryPath, ImportProgressListener listener) {
		return mImporter.startImport(cameraFiles, destinationDirectoryPath, mAllowOverrideFiles, listener);
	}
}
