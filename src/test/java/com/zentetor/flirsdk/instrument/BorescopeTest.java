/*
 * Starts the borescope through StartApp, builds MainActivity, then polls the InstrumentManager
 * until it lists a BorescopeCamera, clicks that row's connect button and waits for the manager to
 * report it as the connected borescope. The frame is read by reflection from the live surface
 * view's private bitmap, and Snap is then clicked from the activity's menu until the JPEG appears.
 * Every wait goes through UsbCamerasTest.waitFor, which alternates real sleeps with advancing the
 * main looper's clock so the device's threads and the UI both make progress. tearDown winds down
 * the activity before it stops the borescope.
 */
package com.zentetor.flirsdk.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import com.zentetor.camera.Borescope;
import com.zentetor.flirsdk.logging.NativeDatabaseLogger;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

/**
 * The Wi-Fi borescope: on a Wi-Fi whose gateway is the stand-in borescope, the Instruments
 * page lists it; it connects, its live view shows a frame of its stream, and Snap saves that
 * frame as a photo in the working folder.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class BorescopeTest {

    private ActivityController<MainActivity> mController;

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
        Borescope.stop();
    }

    @Test
    public void listedConnectsShowsItsStreamAndSnapsAPhoto() throws Exception {
        StartApp.borescope();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        InstrumentManager manager = InstrumentManagingApplication.getInstrumentApplication().getInstrumentManager();
        // Polls up to 100 times, each round a 100 ms sleep plus 100 ms of main-looper time, so
        // about 10 s; the lambda gives the first BorescopeCamera in the manager's list, and null
        // while there is none.
        BorescopeCamera scope = UsbCamerasTest.waitFor(() -> {
            for (int i = 0; i < manager.getCount(); i++) {
                if (manager.getInstrumentAt(i) instanceof BorescopeCamera) {
                    return (BorescopeCamera) manager.getInstrumentAt(i);
                }
            }
            return null;
        });
        View row = scope.getView(LayoutIds.instrument_list_item);
        assertTrue(row.isShown());
        assertEquals("Borescope", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());

        row.findViewById(IdResources.connectButton).performClick();
        assertEquals(scope, UsbCamerasTest.waitFor(manager::getConnectedBorescope));
        // The field stays null until the surface view has received a first frame, so this waits
        // for the stream to deliver one.
        UsbCamerasTest.waitFor(() -> ReflectionHelpers.getField(scope.getSurfaceView(false), "mSurfaceBitmap"));
        // Holds the camera's monitor while reading, so no code synchronizing on the same camera
        // object runs during the read.
        synchronized (scope) {
            // the scene: a dark wall with a white warm spot
            Bitmap frame = ReflectionHelpers.getField(scope.getSurfaceView(false), "mSurfaceBitmap");
            int[] pixels = new int[320 * 240];
            // Copies the full 320 × 240 frame with a stride of 320, one row after another, into
            // the 76,800-entry array.
            frame.getPixels(pixels, 0, 320, 0, 0, 320, 240);
            // 0xFF & p keeps the lowest byte, which is the blue channel of an ARGB pixel: the
            // top-left pixel must be below 0x40, and at least one pixel must be above 0xF0.
            assertTrue((0xFF & pixels[0]) < 0x40 && Arrays.stream(pixels).anyMatch(p -> (0xFF & p) > 0xF0));
        }

        shadowOf(mController.get()).clickMenuItem(IdResources.liveSnap);
        File photo = new File(NativeDatabaseLogger.DATABASE_PATH, "DC_0001.jpg");
        // waitFor yields null until the file exists and then yields its decoded width; 320 matches
        // the width of the frame read above.
        assertEquals(320, (int) UsbCamerasTest.waitFor(() -> photo.exists() ? BitmapFactory.decodeFile(photo.getPath()).getWidth() : null));
    }
}
