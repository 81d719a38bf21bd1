package com.zentetor.flirsdk.instrument;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.zentetor.camera.AddOnCamera;
import com.zentetor.engine.RadiometricJpeg;
import com.zentetor.engine.Render;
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
 * J24, the USB add-on camera: plugged in, the Instruments page lists it; it connects, and Snap
 * saves its photo into the working folder as a radiometric image of the scene it sees.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class AddOnCameraTest {

    private final AddOnCamera mCamera = new AddOnCamera();
    private ActivityController<MainActivity> mController;

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
        mCamera.unregister();
    }

    /** Runs the main thread, its clock going on, until the value is there (USB runs on threads). */
    private static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 100 && value.get() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return value.get();
    }

    @Test
    public void listedConnectsAndSnapsARadiometricPhoto() throws Exception {
        StartApp.plugIn(mCamera);
        // The USB search of each Instruments page that earlier tests left open takes the device
        // once (and then looks no more): this page's search then finds it for itself.
        Thread.sleep(2500);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        InstrumentManager manager = InstrumentManagingApplication.getInstrumentApplication().getInstrumentManager();
        FlirOneCamera camera = waitFor(() -> {
            for (int i = 0; i < manager.getCount(); i++) {
                Instrument instrument = manager.getInstrumentAt(i);
                if (instrument instanceof FlirOneCamera && instrument.getView(LayoutIds.instrument_list_item).isShown()) {
                    return (FlirOneCamera) instrument;
                }
            }
            return null;
        });
        View row = camera.getView(LayoutIds.instrument_list_item);

        row.findViewById(IdResources.connectButton).performClick();
        assertEquals(camera, waitFor(manager::getConnectedCamera));

        shadowOf(mController.get()).clickMenuItem(IdResources.liveSnap);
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
        // the scene: a wall at about 20 °C with a spot of about 60 °C
        float[] minMax = Render.minMax(photo.kelvin);
        assertEquals(293.5, minMax[0], 1);
        assertEquals(333, minMax[1], 2);
    }
}
