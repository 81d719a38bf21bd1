/*
 * Starts the meter, builds MainActivity, points the working folder at SDManager.getSysPath() and
 * connects through the Instruments page of the live pager; every test goes through connect first.
 * Waits use await, which trades real sleeps for main-looper clock so that the meter's threads and
 * the app's threads both advance. The first test reads the measurement page and the plot set-up
 * dialog. The second logs for four seconds and exports the session to CSV, and the third snaps a
 * grab, saves it and reopens it from the Library. tearDown stops the meter before destroying the
 * activity, and it needs connect to have run, since both fields are set there.
 */
package com.zentetor.flirsdk.meterlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zentetor.flirsdk.logging.LogExporter;
import com.zentetor.flirsdk.logging.data.IntervalOptions;
import com.zentetor.flirsdk.sample.meterlink.fragmet.GrabFragment;
import com.zentetor.flirsdk.sample.meterlink.fragmet.LivePagerFragment;
import com.zentetor.flirsdk.sample.meterlink.fragmet.LogSetupFragment;
import com.zentetor.flirsdk.sample.meterlink.fragmet.PlotSetupFragment;
import com.zentetor.flirsdk.sample.meterlink.handler.LivePagerAdapter;
import com.zentetor.flirsdk.sample.meterlink.view.WorkingDirectoryButton;
import com.zentetor.meter.StandInMeter;
import com.zentetor.resources.AppResources.Ids;
import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.viewer.MainActivity;
import com.zentetor.viewer.SDManager;
import com.zentetor.viewer.manager.data.DatasetDataItem;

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
 * The stand-in meter is found in the Instruments list, connects, and its readings show on
 * the live page with their units. A logging session of it set up on the live page holds its
 * readings. A grab snapped on the live page keeps the readings and a note, and opens with them
 * from the Library.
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
        // Up to 300 rounds of a 20 ms sleep and 100 ms of main-looper time, which is about 6 s of
        // real time and 30 s of app time; the last get decides, so a view that never appears comes
        // back null.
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
        // the working folder of this test (the logger's default is fixed at its first use)
        WorkingDirectoryButton.setWorkingDirectory(mController.get(), SDManager.getSysPath());
        LivePagerFragment live = mController.get().getLiveFragment();
        // The Instruments page of the live pager; its connect button is awaited until it is both
        // present and shown.
        View instruments = live.getChildFragment(LivePagerAdapter.PAGE_INSTRUMENTS).getView();
        View connect = await(() -> {
            View button = instruments.findViewById(IdResources.connectButton);
            return button != null && button.isShown() ? button : null;
        });
        connect.performClick();
        View measurements = live.getChildFragment(LivePagerAdapter.PAGE_MEASUREMENTS).getView();
        // The unit label appears on the measurements page with the first reading; only the wait
        // matters here, not the returned view.
        await(() -> measurements.findViewById(Ids.measUnit));
        return live;
    }

    @Test
    public void meterIsFoundConnectedAndRead() throws Exception {
        LivePagerFragment live = connect();
        View instruments = live.getChildFragment(LivePagerAdapter.PAGE_INSTRUMENTS).getView();
        assertEquals("DM93", ((TextView) instruments.findViewById(android.R.id.text1)).getText().toString());
        // The unit label's parent is the reading's row, which also holds the value label.
        View reading = (View) live.getChildFragment(LivePagerAdapter.PAGE_MEASUREMENTS).getView().findViewById(Ids.measUnit).getParent();
        assertEquals("V", ((TextView) reading.findViewById(Ids.measUnit)).getText().toString());
        double volts = Double.parseDouble(((TextView) reading.findViewById(Ids.valueLabel)).getText().toString());
        assertTrue(volts >= 226 && volts <= 234);
        // the plot set-up dialog, recreated with the screen after a turn, has no plot and closes
        shadowOf(mController.get()).clickMenuItem(IdResources.liveAddPlot);
        // Idling lets the menu's fragment transaction run, so the dialog is in front.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(front() instanceof PlotSetupFragment);
        // recreate destroys and rebuilds the activity, as a screen turn would; the restored dialog
        // has no plot and must not stay in front.
        mController.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(front() instanceof PlotSetupFragment);
    }

    @Test
    public void sessionLogsTheReadings() throws Exception {
        LivePagerFragment live = connect();
        MainActivity activity = mController.get();
        shadowOf(activity).clickMenuItem(IdResources.liveLog);
        shadowOf(Looper.getMainLooper()).idle();
        // The set-up fragment is tagged with its class name.
        LogSetupFragment setup = (LogSetupFragment) activity.getSupportFragmentManager().findFragmentByTag(LogSetupFragment.class.getName());
        ((EditText) setup.getView().findViewById(IdResources.sessionSetup_Name)).setText("Session");
        ((Spinner) setup.getView().findViewById(IdResources.sessionSetup_intervalChooser)).setSelection(IntervalOptions.SEC_1.ordinal());
        // Starts logging to Session.db at the one-second interval chosen above.
        setup.getView().findViewById(IdResources.sessionSetup_positiveButton).performClick();
        assertTrue(live.isLogging());
        // four seconds, for the logger's thread as for the app's clock
        for (int i = 0; i < 40; i++) {
            // Each round sleeps 100 ms and advances the looper 100 ms, so 40 rounds give the
            // logger's thread and the app's clock four seconds each.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // The same menu item toggles logging off.
        shadowOf(activity).clickMenuItem(IdResources.liveLog);
        assertFalse(live.isLogging());

        File csv = new File(SDManager.getSysPath(), "Session.csv");
        // The range 0 to Long.MAX_VALUE covers the session's whole time span.
        new LogExporter(activity, new File(SDManager.getSysPath(), "Session.db").getPath(), csv.getPath(), 0, Long.MAX_VALUE).export();
        List<String> lines = Files.readAllLines(csv.toPath());
        // The column header is the first line that starts with "Date", and the data rows follow it
        // to the end of the file; get throws if no such line exists.
        int header = lines.indexOf(lines.stream().filter(line -> line.startsWith("\"Date\"")).findFirst().get());
        List<String> columns = Arrays.asList(lines.get(header).split(";"));
        // These are the column indexes of the two channels; a heading that is not found gives -1,
        // and the row checks below then throw.
        int volts = columns.indexOf("\"Voltage AC (V)\"");
        int celsius = columns.indexOf("\"Temperature K (\u00b0C)\"");
        // At least three data rows must follow the header.
        assertTrue(lines.size() - header - 1 >= 3);
        // a row is a second; each channel's reading carries the time it came in, so one that came
        // in just past a second's turn leaves its cell of that row empty
        int[] filled = new int[2];
        for (String row : lines.subList(header + 1, lines.size())) {
            // Quotes are stripped, and the limit -1 keeps trailing empty cells: "1;;" splits into
            // three fields rather than one, so an empty last column still has its index.
            String[] values = row.replace("\"", "").split(";", -1);
            if (!values[volts].isEmpty()) {
                filled[0]++;
                assertTrue(row, Double.parseDouble(values[volts]) >= 226 && Double.parseDouble(values[volts]) <= 234);
            }
            if (!values[celsius].isEmpty()) {
                filled[1]++;
                assertTrue(row, Double.parseDouble(values[celsius]) >= 19.5 && Double.parseDouble(values[celsius]) <= 23.5);
            }
        }
        // filled[0] counts rows with a voltage and filled[1] counts rows with a temperature; each
        // channel needs at least two.
        assertTrue(filled[0] >= 2 && filled[1] >= 2);
    }

    private Fragment front() {
        // The last fragment added is taken as the one in front; an empty list throws.
        List<Fragment> fragments = mController.get().getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    /** The shown view with the text, in the windows on screen. */
    private static View shown(View view, String text) {
        // Searches depth-first: it returns the view itself if it is shown and its text matches,
        // otherwise the first match among its children in order, otherwise null.
        if (view.isShown() && view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void grabKeepsReadingsAndNote() throws Exception {
        connect();
        MainActivity activity = mController.get();
        // Snap on the live page of a meter opens GrabFragment, which is awaited as the front
        // fragment.
        shadowOf(activity).clickMenuItem(IdResources.liveSnap);
        View grab = await(() -> front() instanceof GrabFragment ? front().getView() : null);
        ((EditText) grab.findViewById(IdResources.generalNote)).setText("Fuse box");
        // The Save button is found by its shown text in the activity's window; clicking it saves
        // the grab as Snapshot01.db in the working folder.
        shown(activity.getWindow().getDecorView(), "Save").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(SDManager.getSysPath(), "Snapshot01.db").exists());

        activity.selectItem(MainActivity.DRAWER_LIBRARY);
        String path = new File(SDManager.getSysPath(), "Snapshot01.db").getPath();
        // Waits for the Library grid to list the grab by its full path, and selects its row so
        // that the click below opens it.
        AdapterView<?> grid = (AdapterView<?>) await(() -> {
            AdapterView<?> view = (AdapterView<?>) front().getView().findViewById(IdResources.ImageGrid);
            for (int i = 0; i < view.getAdapter().getCount(); i++) {
                if (path.equals(((DatasetDataItem) view.getAdapter().getItem(i)).getName())) {
                    view.setSelection(i);
                    return view;
                }
            }
            return null;
        });
        grid.performItemClick(null, grid.getSelectedItemPosition(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        AdapterView<?> gallery = (AdapterView<?>) front().getView().findViewById(IdResources.ImageGallery);
        // The gallery's selected item opens the grab's edit screen.
        gallery.performItemClick(null, gallery.getSelectedItemPosition(), 0);
        shadowOf(Looper.getMainLooper()).idle();
        // the edit screen is filled again on each resume, not pared down or added to
        mController.pause().resume();
        View edit = front().getView();
        assertEquals("Fuse box", ((EditText) edit.findViewById(IdResources.generalNote)).getText().toString());
        ViewGroup readings = (ViewGroup) edit.findViewById(IdResources.grabEntries);
        // There are two entries, for the voltage channel and the temperature channel that the
        // logging test also sees; a resume that added the rows again would double this count.
        assertEquals(2, readings.getChildCount());
        assertEquals("Voltage AC", ((TextView) readings.getChildAt(0).findViewById(IdResources.grab_entry_description)).getText().toString());
        // The value text ends with the unit V.
        assertTrue(((TextView) readings.getChildAt(0).findViewById(IdResources.grab_entry_value)).getText().toString().endsWith("V"));
    }
}
