package com.zentetor.flirsdk.meterlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentetor.flirsdk.logging.LogExporter;
import com.zentetor.flirsdk.logging.data.IntervalOptions;
import com.zentetor.flirsdk.sample.meterlink.fragmet.LivePagerFragment;
import com.zentetor.flirsdk.sample.meterlink.fragmet.LogSetupFragment;
import com.zentetor.flirsdk.sample.meterlink.handler.LivePagerAdapter;
import com.zentetor.meter.StandInMeter;
import com.zentetor.resources.AppResources.Ids;
import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.viewer.MainActivity;
import com.zentetor.viewer.SDManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/**
 * J20: the stand-in meter is found in the Instruments list, connects, and its readings show on
 * the live page with their units. J22: a logging session of it set up on the live page holds its
 * readings.
 */
@RunWith(RobolectricTestRunner.class)
public class MeterTest {

    private StandInMeter mMeter;
    private ActivityController<MainActivity> mController;

    @After
    public void tearDown() {
        mMeter.stop();
        mController.pause().stop().destroy();
    }

    /** Lets the app's and the meter's threads run until the view is there. */
    private static View await(Supplier<View> view) throws InterruptedException {
        for (int i = 0; i < 300 && view.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return view.get();
    }

    /** Starts the app with the meter in reach and connects the meter from the list. */
    private LivePagerFragment connect() throws InterruptedException {
        mMeter = StandInMeter.start(RuntimeEnvironment.getApplication(), "DM93");
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        LivePagerFragment live = mController.get().getLiveFragment();
        View instruments = live.getChildFragment(LivePagerAdapter.PAGE_INSTRUMENTS).getView();
        View connect = await(() -> {
            View button = instruments.findViewById(IdResources.connectButton);
            return button != null && button.isShown() ? button : null;
        });
        connect.performClick();
        View measurements = live.getChildFragment(LivePagerAdapter.PAGE_MEASUREMENTS).getView();
        await(() -> measurements.findViewById(Ids.measUnit));
        return live;
    }

    @Test
    public void meterIsFoundConnectedAndRead() throws Exception {
        mMeter = StandInMeter.start(RuntimeEnvironment.getApplication(), "DM93");
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        LivePagerFragment live = mController.get().getLiveFragment();
        View instruments = live.getChildFragment(LivePagerAdapter.PAGE_INSTRUMENTS).getView();

        View connect = await(() -> {
            View button = instruments.findViewById(IdResources.connectButton);
            return button != null && button.isShown() ? button : null;
        });
        assertEquals("DM93", ((TextView) ((View) connect.getParent()).findViewById(android.R.id.text1)).getText().toString());
        connect.performClick();

        View measurements = live.getChildFragment(LivePagerAdapter.PAGE_MEASUREMENTS).getView();
        View reading = (View) await(() -> measurements.findViewById(Ids.measUnit)).getParent();
        assertEquals("V", ((TextView) reading.findViewById(Ids.measUnit)).getText().toString());
        double volts = Double.parseDouble(((TextView) reading.findViewById(Ids.valueLabel)).getText().toString());
        assertTrue(volts >= 226 && volts <= 234);
    }

    @Test
    public void sessionLogsTheReadings() throws Exception {
        LivePagerFragment live = connect();
        MainActivity activity = mController.get();
        shadowOf(activity).clickMenuItem(IdResources.liveLog);
        shadowOf(Looper.getMainLooper()).idle();
        LogSetupFragment setup = (LogSetupFragment) activity.getSupportFragmentManager().findFragmentByTag(LogSetupFragment.class.getName());
        ((EditText) setup.getView().findViewById(IdResources.sessionSetup_Name)).setText("Session");
        ((Spinner) setup.getView().findViewById(IdResources.sessionSetup_intervalChooser)).setSelection(IntervalOptions.SEC_1.ordinal());
        setup.getView().findViewById(IdResources.sessionSetup_positiveButton).performClick();
        assertTrue(live.isLogging());
        // four seconds, for the logger's thread as for the app's clock
        for (int i = 0; i < 40; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        shadowOf(activity).clickMenuItem(IdResources.liveLog);
        assertFalse(live.isLogging());

        File csv = new File(SDManager.getSysPath(), "Session.csv");
        new LogExporter(activity, new File(SDManager.getSysPath(), "Session.db").getPath(), csv.getPath(), 0, Long.MAX_VALUE).export();
        List<String> lines = Files.readAllLines(csv.toPath());
        int header = lines.indexOf(lines.stream().filter(line -> line.startsWith("\"Date\"")).findFirst().get());
        int column = Arrays.asList(lines.get(header).split(";")).indexOf("\"Voltage AC (V)\"");
        assertTrue(lines.size() - header - 1 >= 3);
        for (String row : lines.subList(header + 1, lines.size())) {
            double volts = Double.parseDouble(row.split(";")[column].replace("\"", ""));
            assertTrue(row, volts >= 226 && volts <= 234);
        }
    }
}
