package com.zentetor.flirsdk.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zentetor.camera.AddOnCamera;
import com.zentetor.camera.UsbStandIn;
import com.zentetor.camera.UvcCamera;
import com.zentetor.camera.WifiCameraHost;
import com.zentetor.engine.RadiometricJpeg;
import com.zentetor.engine.Render;
import com.zentetor.flirsdk.sample.meterlink.view.WorkingDirectoryButton;
import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.resources.AppResources.LayoutIds;
import com.zentetor.viewer.MainActivity;
import com.zentetor.viewer.StartApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Supplier;

/**
 * The USB cameras: plugged in, the Instruments page lists each; it connects, and Snap saves
 * an image of the scene it sees into the working folder, in the image engine's radiometric format.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class UsbCamerasTest {

    private UsbStandIn mDevice;
    private ActivityController<MainActivity> mController;

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
        mDevice.unregister();
    }

    /** Runs the main thread, its clock going on, until the value is there (USB, the borescope's locator and stream run on threads). */
    static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 100 && value.get() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return value.get();
    }

    /** Plugs the device in, waits for the Instruments page to list it as a kind, connects it and snaps. */
    private <T extends CameraInstrument> T connectAndSnap(UsbStandIn device, Class<T> kind) throws Exception {
        mDevice = device;
        StartApp.plugIn(device);
        // The USB search of each Instruments page that earlier tests left open takes the device
        // once (and then looks no more): this page's search then finds it for itself, and lists
        // it on this page.
        Thread.sleep(2500);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        InstrumentManager manager = InstrumentManagingApplication.getInstrumentApplication().getInstrumentManager();
        T camera = waitFor(() -> {
            for (int i = 0; i < manager.getCount(); i++) {
                Instrument instrument = manager.getInstrumentAt(i);
                if (kind.isInstance(instrument) && instrument.getView(LayoutIds.instrument_list_item).getRootView() == mController.get().getWindow().getDecorView()) {
                    return kind.cast(instrument);
                }
            }
            return null;
        });

        camera.getView(LayoutIds.instrument_list_item).findViewById(IdResources.connectButton).performClick();
        // connected once the page has scrolled to its live image; the menu then offers Snap
        assertEquals(camera, waitFor(() -> camera.isConnected() ? manager.getConnectedCamera() : null));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(mController.get()).clickMenuItem(IdResources.liveSnap);
        return camera;
    }

    /** The scene: a wall at about 20 °C with a spot of about 60 °C. */
    private static void assertScene(RadiometricJpeg image) {
        float[] minMax = Render.minMax(image.kelvin);
        assertEquals(293.5, minMax[0], 1);
        assertEquals(333, minMax[1], 2);
    }

    @Test
    public void addOnCameraSnapsARadiometricPhoto() throws Exception {
        connectAndSnap(new AddOnCamera(), FlirOneCamera.class);
        File folder = new File(CameraInstrument.DEFAULT_DIR_SNAPSHOTS);
        // post-processed: turned to the screen and saved with a picture of the preview's size
        RadiometricJpeg photo = waitFor(() -> {
            File[] files = folder.listFiles((dir, name) -> name.startsWith("FLIR_ONE_"));
            try {
                return files != null && files.length == 1 && RadiometricJpeg.decode(Files.readAllBytes(files[0].toPath()))[0] == 480
                        ? RadiometricJpeg.read(files[0]) : null;
            } catch (Exception e) {
                return null;
            }
        });
        assertEquals(240, photo.width);
        assertEquals(320, photo.height);
        assertScene(photo);
        // with the overlay drawn on its picture: the logo, light grey, in the top left corner
        File[] files = folder.listFiles((dir, name) -> name.startsWith("FLIR_ONE_"));
        int[] picture = RadiometricJpeg.decode(Files.readAllBytes(files[0].toPath()));
        int grey = 0;
        for (int y = 0; y < 40; y++) {
            for (int x = 0; x < 90; x++) {
                int argb = picture[2 + y * 480 + x];
                int r = argb >> 16 & 255, g = argb >> 8 & 255, b = argb & 255;
                grey += r > 80 && r < 200 && Math.abs(r - g) < 12 && Math.abs(g - b) < 12 ? 1 : 0;
            }
        }
        assertTrue(grey > 50);
    }

    @Test
    public void usbCameraIsNamedByItsResourcesAndSnapsTheFrameTemperatures() throws Exception {
        UsbCamera camera = connectAndSnap(new UvcCamera("A65U", WifiCameraHost.storage()), UsbCamera.class);
        assertEquals("A65U - 49001234", camera.getDefaultName());
        // into the working folder's Snapshots_Data (the default's when none is chosen)
        String workingFolder = WorkingDirectoryButton.getWorkingDirectory(camera.getContext());
        File snapshot = new File(workingFolder != null ? workingFolder + "/Snapshots_Data" : CameraInstrument.DEFAULT_DIR_SNAPSHOTS, "IR_00001.jpg");
        RadiometricJpeg image = waitFor(() -> snapshot.length() > 0 ? RadiometricJpeg.read(snapshot) : null);
        assertEquals(320, image.width);
        assertEquals(240, image.height);
        assertScene(image);
    }
}
