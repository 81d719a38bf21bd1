/*
 * Writes log databases directly with NativeDatabaseLogger and then checks them through the
 * Library. log builds one measurement per value from the shared channel, the Library drawer item
 * opens ImageBrowserActivity, and library polls its grid until the file is listed. The first test
 * renders the session with LogRenderer, opens the export dialog by a long press and reads the CSV
 * it writes; the second test opens a grab through the grid and the gallery. Both tests rely on
 * setUp pointing the working folder at SDManager.getSysPath(), because the logger writes there,
 * the Library lists from there, and position matches items by that full path.
 */
package com.zentetor.flirsdk.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.zentetor.flirsdk.instrument.interfaces.EsAuxilaryInfo;
import com.zentetor.flirsdk.instrument.interfaces.EsMeasurementInfo;
import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.sample.meterlink.fragmet.GrabFragment;
import com.zentetor.flirsdk.sample.meterlink.fragmet.LogViewFragment;
import com.zentetor.flirsdk.sample.meterlink.fragmet.data.BackStackTagDefinition;
import com.zentetor.flirsdk.sample.meterlink.view.WorkingDirectoryButton;
import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.viewer.MainActivity;
import com.zentetor.viewer.SDManager;
import com.zentetor.viewer.fragment.ImageBrowserActivity;
import com.zentetor.viewer.manager.data.DatasetDataItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A meter's voltage logged three times a second apart into a session in the working folder;
 * the Library lists it, draws its plot and saves it as CSV from its export dialog, whole or a span
 * of it. A grab (one reading and a note) opens in GrabFragment.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class LogSessionTest {

    /**
     * Fixed epoch time in milliseconds of the first reading; log stamps value i at START + i *
     * 1000, so three values span START to START + 2000.
     */
    private static final long START = 1700000000000L;

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    /**
     * One channel serves all measurements of a test; the session setup in the first test is given
     * this channel's checksum.
     */
    private final LogChannelData mChannel = new LogChannelData();

    @Before
    public void setUp() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // the logger writes into the working folder that the Library keeps
        WorkingDirectoryButton.setWorkingDirectory(mActivity, SDManager.getSysPath());
        mChannel.setInstrumentData("DM93", "Meter 1", "42");
        mChannel.setFunctionData("Voltage", EsQuantity.ES_QUANTITY_VOLTAGE, "Voltage", EsAuxilaryInfo.ES_AUX_INFO_INVALID, "");
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    /** Logs the values a second apart, as the logger logs an instrument's readings. */
    private NativeDatabaseLogger log(String name, double... values) {
        ArrayList<LogMeasurement> data = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            LogMeasurement m = new LogMeasurement();
            m.setMeasurement(mChannel, new LogMeasurementData(i + 1, EsMeasurementInfo.ES_MEAS_INFO_INVALID, "", 2, values[i], START + i * 1000));
            data.add(m);
        }
        // The logger is opened and fed all readings in a single logState call; the caller then
        // adds setups or notes and closes it.
        NativeDatabaseLogger logger = new NativeDatabaseLogger(name, mActivity);
        logger.open(0);
        logger.logState(data);
        return logger;
    }

    private static void idle() {
        // Runs the main looper's queued work without moving its clock, so posted fragment
        // transactions and dialogs take effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the Library and waits for the file in its grid. */
    private AdapterView<?> library(String name) throws InterruptedException {
        ((ListView) mActivity.findViewById(IdResources.drawerList)).performItemClick(null, MainActivity.DRAWER_LIBRARY, MainActivity.DRAWER_LIBRARY);
        idle();
        ImageBrowserActivity library = (ImageBrowserActivity) mActivity.getSupportFragmentManager()
                .findFragmentByTag(BackStackTagDefinition.CONTAINER_LIBRARY.name());
        AdapterView<?> grid = (AdapterView<?>) library.getView().findViewById(IdResources.ImageGrid);
        // Up to 200 rounds of a 20 ms sleep plus an idle, about 4 s, for the grid to load; the
        // grid is returned even if the file never shows, and position then stays -1.
        for (int i = 0; i < 200 && position(grid, name) < 0; i++) {
            Thread.sleep(20);
            idle();
        }
        return grid;
    }

    private static int position(AdapterView<?> view, String name) {
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            // Items are named by their full path, so the name is joined to the working folder
            // before comparing.
            if (new File(SDManager.getSysPath(), name).getPath().equals(((DatasetDataItem) view.getAdapter().getItem(i)).getName())) {
                return i;
            }
        }
        return -1;
    }

    private Fragment front() {
        List<Fragment> fragments = mActivity.getSupportFragmentManager().getFragments();
        // The most recently added fragment is taken as the one in front; an empty list throws.
        return fragments.get(fragments.size() - 1);
    }

    @Test
    public void sessionIsListedDrawnAndExported() throws Exception {
        NativeDatabaseLogger logger = log("Session01.db", 1.5, 2.5, 3.5);
        logger.addSessionSetup("Meter 1: Voltage", mChannel.getChecksum(), Color.RED);
        logger.close();

        AdapterView<?> grid = library("Session01.db");
        int position = position(grid, "Session01.db");
        DatasetDataItem item = (DatasetDataItem) grid.getAdapter().getItem(position);
        assertTrue(item.isLogSession());
        assertFalse(item.isGrab(mActivity));

        LogRenderer renderer = new LogRenderer(mActivity, item.getName(), 480, false);
        // The range runs from the first reading's time to the last, START and START + 2000.
        assertEquals(START, renderer.getRangeFrom());
        assertEquals(START + 2000, renderer.getRangeTo());
        Bitmap plot = renderer.render();
        // the channel's line in its plot, above the legend
        int red = 0;
        for (int x = 0; x < plot.getWidth(); x++) {
            // Counts pixels exactly equal to Color.RED, the colour given to the session setup, in
            // rows 40 to 199 across the whole width.
            for (int y = 40; y < 200; y++) {
                red += plot.getPixel(x, y) == Color.RED ? 1 : 0;
            }
        }
        assertTrue(red > 50);

        // the long press is taken: the session does not also open
        assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position));
        // Lets the export dialog fragment be added, so it can be found by its tag.
        idle();
        LogViewFragment export = (LogViewFragment) mActivity.getSupportFragmentManager().findFragmentByTag("export_dialog");
        ((AlertDialog) export.getDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // The export is written next to the session, with .csv in place of .db.
        List<String> csv = Files.readAllLines(new File(SDManager.getSysPath(), "Session01.csv").toPath());
        // There are six lines before the data, with the device line first and the column header at
        // index 5; the three readings follow at indexes 6 to 8, nine lines in all.
        assertEquals("\"Device\";\"Meter 1\";", csv.get(0));
        assertEquals("\"Date\";\"Voltage (V)\";", csv.get(5));
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals("\"" + date.format(START) + "\";\"1.50\";", csv.get(6));
        assertEquals("\"" + date.format(START + 2000) + "\";\"3.50\";", csv.get(8));
        assertEquals(9, csv.size());

        // a span of the session: its last two seconds
        File span = new File(SDManager.getSysPath(), "Span.csv");
        // The span START + 1000 to START + 2000 takes the second and third readings, so both ends
        // of the span are included.
        new LogExporter(mActivity, item.getName(), span.getPath(), START + 1000, START + 2000).export();
        // The span file has the same six header lines, so its rows 6 and 7 must equal rows 7 and 8
        // of the whole export, with eight lines in all.
        assertEquals(csv.subList(7, 9), Files.readAllLines(span.toPath()).subList(6, 8));
        assertEquals(8, Files.readAllLines(span.toPath()).size());
    }

    @Test
    public void grabOpensInGrabFragment() throws Exception {
        NativeDatabaseLogger logger = log("Snapshot01.db", 21.5);
        // The first argument, 1, matches the index that log gave the only reading (i + 1).
        logger.addAnnotation(1, null, "Fuse box", START);
        logger.close();

        AdapterView<?> grid = library("Snapshot01.db");
        int position = position(grid, "Snapshot01.db");
        assertTrue(((DatasetDataItem) grid.getAdapter().getItem(position)).isGrab(mActivity));
        // Opening the grab shows a gallery; clicking its selected item brings GrabFragment to the
        // front.
        grid.performItemClick(null, position, position);
        idle();
        AdapterView<?> gallery = (AdapterView<?>) front().getView().findViewById(IdResources.ImageGallery);
        gallery.performItemClick(null, gallery.getSelectedItemPosition(), 0);
        idle();
        // The cast fails the test if anything other than GrabFragment is in front.
        GrabFragment grab = (GrabFragment) front();
        assertEquals("Fuse box", ((EditText) grab.getView().findViewById(IdResources.generalNote)).getText().toString());
    }
}
