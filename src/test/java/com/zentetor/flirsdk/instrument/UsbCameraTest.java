package com.zentetor.flirsdk.instrument;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zentetor.camera.UvcCamera;
import com.zentetor.camera.WifiCameraHost;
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
import java.time.Duration;
import java.util.function.Supplier;

/**
 * J24, the USB camera: plugged in, the Instruments page lists it by the name its resources tell;
 * it connects, and Snap saves a snapshot into the working folder with the temperatures of the
 * frame it took.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class UsbCameraTest {

    private UvcCamera mCamera;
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
    public void listedConnectsAndSnapsTheFrameTemperatures() throws Exception {
        mCamera = new UvcCamera("A65U", WifiCameraHost.storage());
        StartApp.plugIn(mCamera);
        // The USB search of each Instruments page that earlier tests left open takes the device
        // once (and then looks no more): this page's search then finds it for itself.
        Thread.sleep(2500);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        InstrumentManager manager = InstrumentManagingApplication.getInstrumentApplication().getInstrumentManager();
        UsbCamera camera = waitFor(() -> {
            for (int i = 0; i < manager.getCount(); i++) {
                Instrument instrument = manager.getInstrumentAt(i);
                if (instrument instanceof UsbCamera && instrument.getView(LayoutIds.instrument_list_item).isShown()) {
                    return (UsbCamera) instrument;
                }
            }
            return null;
        });
        assertEquals("A65U - 49001234", camera.getDefaultName());

        camera.getView(LayoutIds.instrument_list_item).findViewById(IdResources.connectButton).performClick();
        assertEquals(camera, waitFor(manager::getConnectedCamera));

        shadowOf(mController.get()).clickMenuItem(IdResources.liveSnap);
        File snapshot = new File(CameraInstrument.DEFAULT_DIR_SNAPSHOTS, "IR_00001.jpg");
        RadiometricJpeg image = waitFor(() -> snapshot.length() > 0 ? RadiometricJpeg.read(snapshot) : null);
        assertEquals(320, image.width);
        assertEquals(240, image.height);
        // the scene the camera saw: a wall at about 20 °C with a spot of about 60 °C
        float[] minMax = Render.minMax(image.kelvin);
        assertEquals(293.5, minMax[0], 1);
        assertEquals(333, minMax[1], 2);
    }
}
