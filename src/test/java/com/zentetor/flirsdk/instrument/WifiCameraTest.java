package com.zentetor.flirsdk.instrument;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetor.camera.WifiCamera;
import com.zentetor.camera.WifiCameraHost;
import com.zentetor.engine.RadiometricJpeg;
import com.zentetor.engine.Render;
import com.zentetor.flirsdk.measurement.Measurement;
import com.zentetor.flirsdk.measurement.MeasurementTypes;
import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.viewer.MainActivity;
import com.zentetor.viewer.R;

import java.io.File;
import java.time.Duration;
import java.util.Vector;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The stand-in Wi-Fi camera found, connected, shown live and snapped through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class WifiCameraTest {

    /** Each test's camera has a name of its own: discovery of an earlier test may still know one. */
    private static int sCameras;

    private WifiCamera mCamera;
    private ActivityController<MainActivity> mController;

    @Before
    public void switchCameraOn() throws Exception {
        mCamera = WifiCameraHost.start("Test camera " + ++sCameras);
        mController = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void switchCameraOff() {
        mController.pause().stop().destroy();
        mCamera.stop();
    }

    /** Runs the main thread until the condition holds, for up to two minutes (discovery and the camera use threads; JmDNS instances of earlier tests slow discovery down). */
    static <T> T waitFor(Supplier<T> condition) throws InterruptedException {
        for (int i = 0; i < 1200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T result = condition.get();
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Connects the camera from its row in the instruments list, once it is found there. */
    static CameraInstrument connect(MainActivity activity, String name) throws InterruptedException {
        View row = (View) waitFor(() -> findText(activity.getWindow().getDecorView(), name)).getParent().getParent();

        row.findViewById(IdResources.connectButton).performClick();

        String connected = activity.getString(R.string.Instruments_InstrumentConnected);
        waitFor(() -> connected.contentEquals(((TextView) row.findViewById(android.R.id.text2)).getText()));
        return InstrumentManagingApplication.getInstrumentApplication().getInstrumentManager().getConnectedCamera();
    }

    @Test
    public void instrumentsListTheCameraAndConnectIt() throws Exception {
        connect(mController.get(), mCamera.name);

        assertTrue(mCamera.inSession());
    }

    /** The snapshot menu stores the camera's image and downloads it into the working folder. */
    @Test
    public void aSnapshotArrivesWithTheTemperaturesOfTheScene() throws Exception {
        MainActivity activity = mController.get();
        CameraInstrument camera = connect(activity, mCamera.name);

        shadowOf(activity).clickMenuItem(IdResources.liveSnap);

        File snapshot = new File(CameraInstrument.DEFAULT_DIR_SNAPSHOTS, "IR_0001.jpg");
        RadiometricJpeg image = waitFor(() -> RadiometricJpeg.read(snapshot));
        assertEquals(320 * 240, image.kelvin.length);
        float[] minMax = Render.minMax(image.kelvin);
        // the wall at about 20 °C, the warm spot at about 60 °C
        assertEquals(293.2, minMax[0], 1);
        assertEquals(333, minMax[1], 3);
        assertTrue(new File(mCamera.storage, WifiCamera.IMAGES + "IR_0001.jpg").isFile());

        // the grab hid the live image; it shows again once the grab closes (the tag mirrors it)
        View live = camera.getSurfaceView();
        assertEquals("INVISIBLE", live.getTag());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("VISIBLE", live.getTag());
    }

    /** The camera measures the box, the live page shows what it measured. */
    @Test
    public void aBoxOnTheLivePageShowsTheMaximumTheCameraMeasured() throws Exception {
        MainActivity activity = mController.get();
        CameraInstrument camera = connect(activity, mCamera.name);

        activity.findViewById(IdResources.addBox).performClick();

        Measurement box = waitFor(() -> {
            for (int i = 0; i < camera.getChannelCount(); i++) {
                if (((Measurement) camera.getPlotable(i)).getType() == MeasurementTypes.RECT) {
                    return (Measurement) camera.getPlotable(i);
                }
            }
            return null;
        });
        waitFor(() -> {
            Vector<String> rows = new Vector<>();
            box.getMeasurement(rows, true);
            float maximum = (float) mCamera.resources.getDouble(".image.sysimg.measureFuncs.mbox.1.maxT");
            return maximum > 290 && rows.get(2).equals(box.getFormattedReadings(maximum));
        });
    }
}
