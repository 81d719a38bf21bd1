package com.zentetor.flirsdk.meterlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zentetor.flirsdk.sample.meterlink.fragmet.LivePagerFragment;
import com.zentetor.flirsdk.sample.meterlink.handler.LivePagerAdapter;
import com.zentetor.meter.StandInMeter;
import com.zentetor.resources.AppResources.Ids;
import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.viewer.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.Supplier;

/**
 * J20: the stand-in meter is found in the Instruments list, connects, and its readings show on
 * the live page with their units.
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
}
