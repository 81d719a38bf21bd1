/*
 * Writes a radiometric JPEG into the folder SDManager.getSysPath names, opens the Library from the
 * drawer and opens that image in the gallery. From there one test edits the image's information
 * and the other adds a box and picks a palette in the editor. Each test then checks that the edits
 * show again when the screen is reopened. The grid, thumbnails and saves finish on other threads,
 * so the helpers sleep in short steps and run the main looper between checks. setUp builds the
 * activity and file before each test, and tearDown walks the activity through pause, stop and
 * destroy.
 */
package com.zentetor.viewer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zentetor.engine.RadiometricJpeg;
import com.zentetor.flirsdk.sample.meterlink.fragmet.data.BackStackTagDefinition;
import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.resources.AppResources.StringResources;
import com.zentetor.viewer.AnnotationsActivity;
import com.zentetor.viewer.MainActivity;
import com.zentetor.viewer.SDManager;
import com.zentetor.viewer.SystemImage;
import com.zentetor.viewer.interfaces.ImageInformationType;
import com.zentetor.viewer.manager.data.DatasetDataItem;
import com.zentetor.viewer.view.ImageGallery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Image information and image editor: an IR image opened from the Library's gallery, over a
 * stand-in image whose temperature rises from left to right (280 K + column / 4).
 */
@RunWith(RobolectricTestRunner.class)
public class ImageEditorTest {

    /**
     * Built fresh in setUp for each test and torn down in tearDown.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    /**
     * openGallery matches grid items against this path, so grid item names are full paths.
     */
    private File mFile;

    @Before
    public void setUp() throws Exception {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        mFile = new File(SDManager.getSysPath(), "IR_0001.jpg");
        // One temperature in kelvin per pixel, row by row, 160 wide and 120 high.
        float[] k = new float[160 * 120];
        for (int i = 0; i < k.length; i++) {
            // i % 160 is the column, and it is divided by 4f after the modulo, so each column adds
            // 0.25 K: column 0 is 280 K and column 159 is 280 + 39.75 = 319.75 K, which is 6.85 to
            // 46.6 °C.
            k[i] = 280 + i % 160 / 4f;
        }
        RadiometricJpeg image = new RadiometricJpeg(160, 120, k);
        // Read back as 0.95 in the emissivity row of the information screen.
        image.params.setProperty("emissivity", "0.95");
        // Annotation 1 shows as a text row labelled Roof with the value wet; row() finds it by
        // that label.
        image.params.setProperty("annotation.1.label", "Roof");
        image.params.setProperty("annotation.1.value", "wet");
        image.write(mFile, new int[160 * 120], 160, 120);
        ((ListView) mActivity.findViewById(IdResources.drawerList)).performItemClick(null, MainActivity.DRAWER_LIBRARY, MainActivity.DRAWER_LIBRARY);
        // Runs the Library fragment transaction from the drawer click, so grid() can find the
        // fragment by its tag.
        idle();
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AdapterView<?> grid() {
        // getView is only non-null once the Library fragment has its view, so this needs setUp to
        // have opened the Library.
        return mActivity.getSupportFragmentManager().findFragmentByTag(BackStackTagDefinition.CONTAINER_LIBRARY.name()).getView().findViewById(IdResources.ImageGrid);
    }

    /** Opens the image full screen from the Library's grid. */
    private ImageGalleryActivity openGallery() throws InterruptedException {
        AdapterView<?> grid = grid();
        // The grid is filled on a thread of its own.
        for (int i = 0; i < 200 && grid.getCount() < 2; i++) {
            Thread.sleep(20);
            idle();
        }
        for (int i = 0; i < grid.getCount(); i++) {
            // Clicks every entry whose name equals the file's full path; the looper is run once
            // afterwards.
            if (mFile.getPath().equals(((DatasetDataItem) grid.getAdapter().getItem(i)).getName())) {
                grid.performItemClick(null, i, i);
            }
        }
        idle();
        // After the click, the gallery is the fragment held in mainEditContainer.
        return (ImageGalleryActivity) mActivity.getSupportFragmentManager().findFragmentById(IdResources.mainEditContainer);
    }

    /** The image an entry of the grid or the gallery shows, once loaded (again). */
    private static Bitmap loaded(View entry) throws InterruptedException {
        ImageView image = entry.findViewById(IdResources.Image);
        // Waits up to 500 × 20 ms = 10 s for a drawable whose bitmap is not recycled; saving
        // recycles the old thumbnail, and only a reload replaces it.
        for (int i = 0; i < 500 && (image.getDrawable() == null || ((BitmapDrawable) image.getDrawable()).getBitmap().isRecycled()); i++) {
            Thread.sleep(20);
            idle();
        }
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** The information screen the gallery's Information button starts. */
    private AnnotationsActivity openInformation(ImageGalleryActivity gallery) {
        // The info item starts the information screen for a result; Robolectric only records the
        // start, so its intent is taken from the shadow and the activity is built from it by hand.
        gallery.onOptionsItemSelected(new RoboMenuItem(IdResources.ToolButtonInfo));
        Intent intent = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AnnotationsActivity.class, intent).setup().get();
    }

    /** The row of that kind (and label, if given) on the information screen. */
    private static ViewGroup row(AnnotationsActivity info, ImageInformationType type, String label) {
        ViewGroup rows = info.findViewById(IdResources.annotations);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            // A row matches when its kind tag is the same object as type and, if label is not
            // null, its label tag equals label; the first match wins.
            if (row.getTag(StringResources.key_annotation_id) == type && (label == null || label.equals(row.getTag(StringResources.key_annotation_label)))) {
                return (ViewGroup) row;
            }
        }
        throw new AssertionError("no row " + type + " " + label);
    }

    private static String value(ViewGroup row) {
        // The second child of a row holds the shown value.
        return ((TextView) row.getChildAt(1)).getText().toString();
    }

    /** Taps the row and saves the value typed into its dialog. */
    private static void edit(ViewGroup row, String value) {
        // The tap opens an AlertDialog; the latest one is taken, its value field filled and its
        // save button clicked, and the looper run lets the save finish.
        row.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(IdResources.Value)).setText(value);
        dialog.findViewById(IdResources.saveButton).performClick();
        idle();
    }

    @Test
    public void informationEditsAreSavedIntoTheFile() throws Exception {
        AdapterView<?> grid = grid();
        ImageGalleryActivity gallery = openGallery();
        AnnotationsActivity info = openInformation(gallery);
        // The emissivity written in setUp is shown before any edit.
        assertEquals("0.95", value(row(info, ImageInformationType.EMISSIVITY, null)));
        edit(row(info, ImageInformationType.EMISSIVITY, null), "0.8");
        edit(row(info, ImageInformationType.DESCRIPTION, null), "Leak at the door");
        edit(row(info, ImageInformationType.TEXT_ANNOTATION, "Roof"), "dry");
        // Back finishes the information screen.
        info.onBackPressed();
        assertTrue(info.isFinishing());
        // The finished screen's result is delivered to MainActivity by hand, with result code 0
        // and no data, because the screen was built outside MainActivity.
        shadowOf(mActivity).receiveResult(info.getIntent(), 0, null);
        // The grid below the gallery loads the image again: saving recycled its old thumbnail.
        assertFalse(loaded(grid.getChildAt(1)).isRecycled());

        // Reopened from the same gallery, the screen shows the saved values; emissivity 0.8 comes
        // back with two decimals as 0.80.
        info = openInformation(gallery);
        assertEquals("0.80", value(row(info, ImageInformationType.EMISSIVITY, null)));
        assertEquals("Leak at the door", value(row(info, ImageInformationType.DESCRIPTION, null)));
        assertEquals("dry", value(row(info, ImageInformationType.TEXT_ANNOTATION, "Roof")));
    }

    /** Taps the image in the gallery. */
    private ImageEditorActivity openEditor(ImageGallery gallery) {
        // Clicks the item the gallery has selected, which opens the editor in mainEditContainer.
        gallery.performItemClick(null, gallery.getSelectedItemPosition(), 0);
        idle();
        return (ImageEditorActivity) mActivity.getSupportFragmentManager().findFragmentById(IdResources.mainEditContainer);
    }

    @Test
    public void boxAndPaletteAreSavedAndShownAgain() throws Exception {
        ImageGallery gallery = openGallery().getView().findViewById(IdResources.ImageGallery);
        ImageEditorActivity editor = openEditor(gallery);
        // Opens the measurement tools, then adds a box.
        editor.onOptionsItemSelected(new RoboMenuItem(IdResources.ToolButtonMeasurements));
        editor.getView().findViewById(IdResources.ToolButtonAddRect).performClick();
        // The palette dialog's item at position 1 is picked; the last assertion expects iron.pal
        // as the result.
        editor.onOptionsItemSelected(new RoboMenuItem(IdResources.ToolButtonChangePalette));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Entry 0 names the box; the labels Max, Min and Average sit at 1, 4 and 7, with their
        // values right after them at 2, 5 and 8.
        List<String> shown = editor.getMeasurements();
        assertEquals("Box", shown.get(0));
        editor.onOptionsItemSelected(new RoboMenuItem(IdResources.ToolButtonSave));
        idle();
        // Back in the gallery, the image is loaded again: saving recycled its old thumbnail.
        assertFalse(loaded(gallery.getSelectedView()).isRecycled());

        // Opened again, the editor shows the box with its temperatures, in the palette picked;
        // in degrees Celsius, the unit the settings declare from the first start (the image spans
        // 6.9 to 46.6 °C).
        editor = openEditor(gallery);
        // The reopened editor must list the same entries, values included.
        assertEquals(shown, editor.getMeasurements());
        assertEquals(Arrays.asList("Max", "Min", "Average"), Arrays.asList(shown.get(1), shown.get(4), shown.get(7)));
        double max = Double.parseDouble(shown.get(2)), min = Double.parseDouble(shown.get(5)), avg = Double.parseDouble(shown.get(8));
        // The bounds bracket the image's range: 280 K − 273.15 = 6.85 °C and 319.75 K − 273.15 =
        // 46.6 °C, so any box gives min ≤ avg ≤ max inside them.
        assertTrue(6.8 < min && min <= avg && avg <= max && max < 46.7);
        // The palette name comes from the SystemImage instance for the activity.
        assertEquals("iron.pal", SystemImage.getInstance(mActivity).getPaletteName());
    }
}
