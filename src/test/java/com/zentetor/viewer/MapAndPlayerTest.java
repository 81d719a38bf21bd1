/*
 * Tests the Library's map view and the sequence player's snapshot, each on a fresh MainActivity
 * whose test files are written into SDManager.getSysPath(). Radiometric JPEGs come from
 * RadiometricJpeg.create; a .csq file is written as a header followed by length-prefixed frames.
 * Loading happens on the app's own threads, so waitFor polls a value while idling the main looper.
 * The map test expects a marker for each image with GPS EXIF data. The player test opens the
 * sequence from the grid and gallery and recreates the player while it plays. It then pauses,
 * steps one frame and snaps, expecting a GrabFragment showing the new IR image.
 */
package com.zentetor.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.gms.maps.model.Marker;
import com.zentetor.engine.RadiometricJpeg;
import com.zentetor.flirsdk.sample.meterlink.fragmet.GrabFragment;
import com.zentetor.flirsdk.sample.meterlink.fragmet.data.BackStackTagDefinition;
import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.viewer.csq.CSQPlayerActivity;
import com.zentetor.viewer.csq.CSQPlayerFragment;
import com.zentetor.viewer.fragment.ImageBrowserActivity;
import com.zentetor.viewer.manager.data.DatasetDataItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

/** The map of the Library's images, a snapshot from the sequence player. */
@RunWith(RobolectricTestRunner.class)
public class MapAndPlayerTest {

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private File mDir;

    @Before
    public void setUp() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        // The folder the Library lists; every test file is written here so openLibrary can count
        // it.
        mDir = new File(SDManager.getSysPath());
    }

    @After
    public void tearDown() {
        // The activity is taken through pause, stop and destroy after each test, so the next setUp
        // starts a fresh one.
        mController.pause().stop().destroy();
    }

    /**
     * Polls up to 300 times, with a 20 ms sleep each, about 6 s of sleep; the final assertEquals
     * reports the last value read, and expected must not be null.
     */
    private static <T> void waitFor(Supplier<T> value, T expected) throws InterruptedException {
        // The app loads on threads of its own and reports through the main looper.
        for (int i = 0; i < 300 && !expected.equals(value.get()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, value.get());
    }

    private static File image(File file, float kelvin) throws Exception {
        // One float per pixel: 160 × 120 = 19200 values in row-major order.
        float[] k = new float[160 * 120];
        for (int i = 0; i < k.length; i++) {
            // i % 160 is the column, so values rise by 0.25 per column within each row; with
            // kelvin 290, index 161 (row 1, column 1) gets 290.25, and column 159 gets 329.75.
            k[i] = kelvin + i % 160 / 4f;
        }
        RadiometricJpeg.create(file.getPath(), 160, 120, k);
        return file;
    }

    private ImageBrowserActivity openLibrary(int entries) throws InterruptedException {
        ((ListView) mActivity.findViewById(IdResources.drawerList)).performItemClick(null, MainActivity.DRAWER_LIBRARY, MainActivity.DRAWER_LIBRARY);
        ImageBrowserActivity library = (ImageBrowserActivity) mActivity.getSupportFragmentManager().findFragmentByTag(BackStackTagDefinition.CONTAINER_LIBRARY.name());
        // The parent folder and the entries, once their names are read.
        waitFor(() -> {
            AdapterView<?> grid = (AdapterView<?>) library.getView().findViewById(IdResources.ImageGrid);
            int named = 0;
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                named += ((DatasetDataItem) grid.getAdapter().getItem(i)).getName() != null ? 1 : 0;
            }
            return named;
        }, entries + 1);
        return library;
    }

    @Test
    public void mapShowsTheImagesWithAPosition() throws Exception {
        double[][] at = { { 59.3293, 18.0686 }, { 59.3326, 18.0649 } };
        for (int i = 0; i < at.length; i++) {
            ExifInterface exif = new ExifInterface(image(new File(mDir, "IR_000" + (i + 1) + ".jpg"), 290).getPath());
            // The latitude is written as an EXIF rational in degrees with zero minutes and
            // seconds; 59.3293 becomes 593293/10000 degrees.
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, Math.round(at[i][0] * 1e4) + "/10000,0/1,0/1");
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, Math.round(at[i][1] * 1e4) + "/10000,0/1,0/1");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
            exif.saveAttributes();
        }
        // A third image with no GPS tags: the Library lists three entries, but only two markers
        // are expected.
        image(new File(mDir, "IR_0003.jpg"), 290);

        openLibrary(3).onOptionsItemSelected(new RoboMenuItem(IdResources.ToolButtonMap));
        waitFor(() -> mActivity.getSupportFragmentManager().findFragmentById(IdResources.mainEditContainer) instanceof MapImagesActivity, true);
        // The map's first child fragment holds the markers in its private mItems field, which is
        // read reflectively.
        Fragment map = mActivity.getSupportFragmentManager().findFragmentById(IdResources.mainEditContainer).getChildFragmentManager().getFragments().get(0);
        List<Marker> markers = ReflectionHelpers.getField(map, "mItems");
        waitFor(markers::size, 2);
        List<String> titles = new ArrayList<>();
        for (Marker marker : markers) {
            // Characters 6 to 7 of a title such as "IR_0002.jpg" give "2", so index 1 selects that
            // image's coordinates.
            int i = Integer.parseInt(marker.getTitle().substring(6, 7)) - 1;
            // A tolerance of 1e-4 degrees matches the four decimals written to EXIF.
            assertEquals(at[i][0], marker.getPosition().latitude, 1e-4);
            assertEquals(at[i][1], marker.getPosition().longitude, 1e-4);
            titles.add(marker.getTitle());
        }
        // Marker order is not fixed, so titles are sorted before comparing.
        titles.sort(null);
        assertEquals(Arrays.asList("IR_0001.jpg", "IR_0002.jpg"), titles);
    }

    @Test
    public void snapshotFromThePlayerOpensTheGrabWithTheFrame() throws Exception {
        List<File> frames = new ArrayList<>();
        for (int f = 0; f < 10; f++) {
            // Ten frames whose base temperatures run from 280 to 289 K, each in its own temp file.
            frames.add(image(File.createTempFile("frame", ".jpg"), 280 + f));
        }
        // A sequence in the engine stand-in's .csq layout (Sequence): magic, count, Hz, sized frames.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(mDir, "SEQ_0001.csq")))) {
            // DataOutputStream writes each int big-endian; the header is these three ints, and
            // each frame follows as its byte length and then its bytes.
            out.writeInt(0x5A435351);
            out.writeInt(frames.size());
            out.writeInt(1);
            for (File frame : frames) {
                out.writeInt((int) frame.length());
                out.write(Files.readAllBytes(frame.toPath()));
            }
        }
        // The sequence file is the only entry, so the grid should hold two named rows.
        ImageBrowserActivity library = openLibrary(1);
        ((AdapterView<?>) library.getView().findViewById(IdResources.ImageGrid)).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        AdapterView<?> gallery = (AdapterView<?>) mActivity.findViewById(IdResources.ImageGallery);
        gallery.performItemClick(null, gallery.getSelectedItemPosition(), 0);
        // The player is started for a result, so the request is read from the for-result record
        // and its intent is used below.
        Intent started = shadowOf(mActivity).getNextStartedActivityForResult().intent;

        ActivityController<CSQPlayerActivity> controller = Robolectric.buildActivity(CSQPlayerActivity.class, started).setup();
        CSQPlayerFragment fragment = (CSQPlayerFragment) controller.get().getSupportFragmentManager().findFragmentById(IdResources.csq_activity_fragment_holder);
        // The wait covers both the player being created and it starting to play.
        waitFor(() -> fragment.getCsqPlayer() != null && fragment.getCsqPlayer().isPlaying(), true);
        // turned while it plays: the player shows the fragment that it kept, which plays on
        CSQPlayerActivity player = controller.recreate().get();
        // assertSame requires the very same fragment instance after recreation, not a rebuilt one.
        assertSame(fragment, player.getSupportFragmentManager().findFragmentById(IdResources.csq_activity_fragment_holder));
        waitFor(() -> fragment.getCsqPlayer().isPlaying(), true);
        // The play button toggles to pause here, since the player was waited on until playing.
        player.onPlayBtnClicked(null);
        int paused = fragment.getCsqPlayer().getCurrentFrame();
        player.onNextBtnClicked(null);
        // The next button advances exactly one frame from the paused position.
        assertEquals(paused + 1, fragment.getCsqPlayer().getCurrentFrame());
        player.onOptionsItemSelected(new RoboMenuItem(IdResources.csq_snap_button));

        // The snapshot is expected under Snapshots_Data with the first image name, because none
        // existed before.
        File snapshot = new File(mDir, "Snapshots_Data/IR_0001.jpg");
        waitFor(() -> {
            Fragment front = player.getSupportFragmentManager().findFragmentById(IdResources.csq_activity_fragment_holder);
            ImageView image = front instanceof GrabFragment ? (ImageView) front.getView().findViewById(IdResources.grabImage) : null;
            // The wait succeeds only when the GrabFragment's image view is tagged with the
            // snapshot path and has a bitmap loaded.
            return image != null && snapshot.getPath().equals(image.getTag()) && image.getDrawable() instanceof BitmapDrawable;
        }, true);
        // The saved snapshot must be recognised as an IR image, not just as a picture file.
        assertTrue(SystemImage.getInstance(player).isImageIR(snapshot.getPath()));
    }
}
