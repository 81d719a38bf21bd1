/*
 * Drives the Library screen through MainActivity over a folder holding two IR images, a plain
 * JPEG, a PDF and a subfolder with a third IR image. The first tests sort and browse the grid,
 * swipe and open items in the gallery, and delete and share selections through action modes and
 * dialogs. They wait on the grid, which is rebuilt on another thread and reports through the main
 * looper. The last tests call the rules those screens rest on directly, without the UI: folder
 * indexing in MainActivity, Dataset sorting and DatasetDataItem deletion.
 */
package com.zentetor.viewer.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.zentetor.engine.RadiometricJpeg;
import com.zentetor.flirsdk.sample.meterlink.fragmet.data.BackStackTagDefinition;
import com.zentetor.resources.AppResources.DimenIds;
import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.viewer.LazyLoader;
import com.zentetor.viewer.MainActivity;
import com.zentetor.viewer.SDManager;
import com.zentetor.viewer.interfaces.DataItemSubtype;
import com.zentetor.viewer.interfaces.DataItemType;
import com.zentetor.viewer.interfaces.SortMode;
import com.zentetor.viewer.manager.data.Dataset;
import com.zentetor.viewer.manager.data.DatasetDataItem;
import com.zentetor.viewer.view.ImageGallery;
import com.zentetor.viewer.view.SortModeSpinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.Supplier;

/**
 * Browse, gallery, delete, share: the Library chosen in the drawer, over stand-in IR
 * images, a photo, a PDF and a folder in the working folder; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Built fresh in setUp for each test; browseSortsEntersFoldersAndKeepsZoom replaces mActivity
     * after recreating it.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private File mDir;

    /**
     * Every pixel gets the same kelvin value, so the IR images differ only in temperature.
     */
    private static void image(File file, float kelvin) throws Exception {
        float[] k = new float[160 * 120];
        Arrays.fill(k, kelvin);
        RadiometricJpeg.create(file.getPath(), 160, 120, k);
    }

    private static void photo(File file) throws Exception {
        // Only the encoded JPEG is written, with no radiometric data; the index classes such a
        // file as DC.
        Files.write(file.toPath(), RadiometricJpeg.encodeJpeg(new int[160 * 120], 160, 120));
    }

    @Before
    public void setUp() throws Exception {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        mDir = new File(SDManager.getSysPath());
        image(new File(mDir, "IR_0001.jpg"), 290);
        image(new File(mDir, "IR_0002.jpg"), 300);
        photo(new File(mDir, "DC_0003.jpg"));
        // Only a PDF header is written; indexTellsKindsApart shows a one-byte .pdf is still taken
        // as a report.
        Files.write(new File(mDir, "Report.pdf").toPath(), "%PDF-1.4".getBytes());
        new File(mDir, "Site").mkdir();
        // The subfolder's image appears once Site is entered, and it is shared when the folder is
        // shared.
        image(new File(mDir, "Site/IR_0004.jpg"), 310);
        ((ListView) mActivity.findViewById(IdResources.drawerList)).performItemClick(null, MainActivity.DRAWER_LIBRARY, MainActivity.DRAWER_LIBRARY);
        idle();
    }

    @After
    public void tearDown() {
        // The thumbnails' loader thread ends with the activity.
        mController.pause().stop().destroy();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls for up to 200 × 20 ms = 4 s, then asserts, so a timeout fails showing the expected and
     * actual values; returns expected for use in the caller.
     */
    private static <T> T waitFor(Supplier<T> value, T expected) throws InterruptedException {
        // The grid is rebuilt on a thread of its own and reports through the main looper.
        for (int i = 0; i < 200 && !expected.equals(value.get()); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(expected, value.get());
        return expected;
    }

    private ImageBrowserActivity library() {
        // The Library fragment is looked up by its back-stack tag name each time, since recreating
        // the activity replaces it.
        return (ImageBrowserActivity) mActivity.getSupportFragmentManager().findFragmentByTag(BackStackTagDefinition.CONTAINER_LIBRARY.name());
    }

    private AdapterView<?> grid() {
        return (AdapterView<?>) library().getView().findViewById(IdResources.ImageGrid);
    }

    /** What the grid shows, by file name; ".." for the parent. */
    private List<String> shown() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid().getAdapter().getCount(); i++) {
            DatasetDataItem item = (DatasetDataItem) grid().getAdapter().getItem(i);
            // The parent entry shows as "..", an item with no name yet as "(loading)", and any
            // other item by the last part of its path.
            names.add(item.compareSubtypeTo(DataItemSubtype.PARENT) ? ".." : item.getName() == null ? "(loading)" : new File(item.getName()).getName());
        }
        return names;
    }

    private void tap(String name) {
        // indexOf returns -1 for a name that isn't shown, so callers wait for the name first.
        int position = shown().indexOf(name);
        grid().performItemClick(null, position, position);
        idle();
    }

    private ActionMode actionMode(int menuButton) {
        library().onOptionsItemSelected(new RoboMenuItem(menuButton));
        idle();
        // The action mode the menu button started is read from the fragment's private field by
        // reflection.
        return ReflectionHelpers.getField(library(), "mCurrentActionMode");
    }

    private void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clicks the positive button of the latest dialog, then runs the looper so the confirmed
        // job finishes.
        idle();
    }

    @Test
    public void browseSortsEntersFoldersAndKeepsZoom() throws Exception {
        // Folders first, then names in the spinner's direction; picking Name again flips it.
        waitFor(this::shown, Arrays.asList("..", "Site", "Report.pdf", "IR_0002.jpg", "IR_0001.jpg", "DC_0003.jpg"));
        // The images' thumbnails load in the background.
        waitFor(() -> ((ImageView) grid().getChildAt(3).findViewById(IdResources.Image)).getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ((ImageView) grid().getChildAt(3).findViewById(IdResources.Image)).getDrawable()).getBitmap()
                        == LazyLoader.getCachedBitmap(new File(mDir, "IR_0002.jpg").getPath()), true);
        // The sort spinner is the action bar's custom view.
        SortModeSpinner spinner = (SortModeSpinner) mActivity.getActionBar().getCustomView().findViewById(IdResources.sortModes);
        // NAME is already the mode, so picking it again flips the direction: the whole list
        // reverses, with the parent and folders going last.
        spinner.setSelection(SortMode.NAME.ordinal());
        idle();
        waitFor(this::shown, Arrays.asList("DC_0003.jpg", "IR_0001.jpg", "IR_0002.jpg", "Report.pdf", "Site", ".."));

        // Entering Site lists its image, with the parent after it in this direction.
        tap("Site");
        waitFor(this::shown, Arrays.asList("IR_0004.jpg", ".."));
        tap("..");
        // Back at the top, the six entries return.
        waitFor(() -> shown().size(), 6);

        // The check compares against the scale getPreviewScale reports afterwards, not against 0.1
        // itself.
        library().setScale(0.1f);
        float scale = library().getPreviewScale();
        mController.pause().resume();
        // A recreated activity must restore the same preview scale, to within 0.001.
        mActivity = mController.recreate().get();
        assertEquals(scale, library().getPreviewScale(), 0.001f);
    }

    private ImageGalleryActivity openGallery(String name) throws Exception {
        waitFor(() -> shown().contains(name), true);
        tap(name);
        // The gallery is taken as the last fragment the manager holds after the tap.
        return (ImageGalleryActivity) mActivity.getSupportFragmentManager().getFragments().get(mActivity.getSupportFragmentManager().getFragments().size() - 1);
    }

    private static DatasetDataItem selected(ImageGalleryActivity gallery) {
        // The gallery's selected item is the DatasetDataItem shown in the middle.
        return (DatasetDataItem) ((ImageGallery) gallery.getView().findViewById(IdResources.ImageGallery)).getSelectedItem();
    }

    @Test
    public void gallerySwipesAndOpensByType() throws Exception {
        ImageGalleryActivity gallery = openGallery("IR_0002.jpg");
        ImageGallery view = (ImageGallery) gallery.getView().findViewById(IdResources.ImageGallery);
        assertEquals(new File(mDir, "IR_0002.jpg").getPath(), selected(gallery).getName());

        // A swipe to the left by one page (no fling: the finger rests before it lifts).
        int page = view.getSelectedView().getWidth() + gallery.getResources().getDimensionPixelSize(DimenIds.ImageGalleryPadding);
        long t = SystemClock.uptimeMillis();
        // The drag starts 10 px from the right edge, at half the height.
        int y = view.getHeight() / 2, from = view.getWidth() - 10;
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 8; i++) {
            // Eight moves 50 ms apart, each 1/8 page further left; for a 400 px page that is 50 px
            // a step, ending at t + 400 ms.
            view.onTouchEvent(MotionEvent.obtain(t, t + 50 * i, MotionEvent.ACTION_MOVE, from - page * i / 8, y, 0));
        }
        // This move comes 600 ms after the eighth, at the same spot.
        view.onTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, from - page, y, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, from - page, y, 0));
        idle();
        // In the grid's default order IR_0001 follows IR_0002, so one page left selects it.
        assertEquals(new File(mDir, "IR_0001.jpg").getPath(), selected(gallery).getName());
        // Back from another screen (the image's information) the gallery stays there.
        mController.pause().resume();
        idle();
        assertEquals(new File(mDir, "IR_0001.jpg").getPath(), selected(gallery).getName());

        // Tapping an IR image opens the editor; a PDF goes to a viewer.
        view.performItemClick(null, view.getSelectedItemPosition(), 0);
        idle();
        // Tapping the selected IR image puts the editor in mainEditContainer; back then returns to
        // the gallery.
        assertTrue(mActivity.getSupportFragmentManager().findFragmentById(IdResources.mainEditContainer) instanceof ImageEditorActivity);
        mActivity.onBackPressed();
        idle();
        // The gallery uses the grid's order, where position 2 is Report.pdf.
        view.performItemClick(null, 2, 0);
        // The PDF is handed to another app as a view intent with the PDF MIME type and the file's
        // URI.
        Intent viewer = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals(Uri.fromFile(new File(mDir, "Report.pdf")), viewer.getData());
        // Back closes the gallery over the grid.
        mActivity.onBackPressed();
        idle();
        assertFalse(gallery.isAdded());
    }

    @Test
    public void deleteAfterConfirmationInGridAndGallery() throws Exception {
        waitFor(() -> shown().size(), 6);
        // Opens the delete mode; the taps that follow select entries instead of opening them.
        ActionMode mode = actionMode(IdResources.ToolButtonDelete);
        tap("Site");
        tap("DC_0003.jpg");
        // Deleting the selection only asks first: Site must still exist until the dialog is
        // confirmed.
        mode.getMenu().performIdentifierAction(IdResources.ToolButtonDeleteSelected, 0);
        idle();
        assertTrue(new File(mDir, "Site").exists());
        confirm();
        // After confirmation the folder is removed along with the image inside it.
        assertFalse(new File(mDir, "Site").exists());
        assertFalse(new File(mDir, "DC_0003.jpg").exists());
        // The grid drops both entries once it is rebuilt.
        waitFor(this::shown, Arrays.asList("..", "Report.pdf", "IR_0002.jpg", "IR_0001.jpg"));

        ImageGalleryActivity gallery = openGallery("IR_0001.jpg");
        // In the gallery, delete removes only the shown image after confirmation; IR_0002 stays.
        gallery.onOptionsItemSelected(new RoboMenuItem(IdResources.ToolButtonDelete));
        confirm();
        assertFalse(new File(mDir, "IR_0001.jpg").exists());
        assertTrue(new File(mDir, "IR_0002.jpg").exists());
    }

    /** Shares IR_0001.jpg and the folder Site through the share mode's button. */
    private Intent share(int button) throws Exception {
        // Taps IR_0001 first, then Site.
        ActionMode mode = actionMode(IdResources.ToolButtonShare);
        tap("IR_0001.jpg");
        tap("Site");
        // The share button is pressed from the mode's own menu, and the next started activity is
        // returned.
        mode.getMenu().performIdentifierAction(button, 0);
        idle();
        return shadowOf(mActivity).getNextStartedActivity();
    }

    @Test
    public void shareSendsTheSelectionByEmailOrToTheChooser() throws Exception {
        waitFor(() -> shown().size(), 6);
        // A folder goes as the files in it.
        List<Uri> files = Arrays.asList(Uri.fromFile(new File(mDir, "Site/IR_0004.jpg")), Uri.fromFile(new File(mDir, "IR_0001.jpg")));
        Intent chooser = share(IdResources.ToolButtonShareGeneric);
        // The generic button wraps a SEND_MULTIPLE intent carrying all the URIs in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(files, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // Registers one app that answers SEND_MULTIPLE with type text/html, so the Email button
        // finds a mail client to send to.
        Intent mail = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/html");
        ResolveInfo client = new ResolveInfo();
        client.activityInfo = new ActivityInfo();
        client.activityInfo.packageName = "mail";
        client.activityInfo.name = "mail.Compose";
        shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(mail, client);
        Intent email = share(IdResources.ToolButtonEmail);
        assertEquals("text/html", email.getType());
        // Only the set of streams is checked here, not their order.
        assertEquals(new HashSet<>(files), new HashSet<>(email.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)));
    }

    // ---- the rules the jobs rest on

    @Test
    public void indexTellsKindsApart() throws Exception {
        File dir = Files.createTempDirectory("kinds").toFile();
        image(new File(dir, "ir.jpg"), 300);
        photo(new File(dir, "photo.JPG"));
        // Each of these files is one byte long, so the index can only tell them apart by their
        // names.
        for (String name : new String[] { "a.pdf", "b.csv", "session.db", "flir.db", "c.csq", "d.mp4", "e.m4a", "notes.txt" }) {
            Files.write(new File(dir, name).toPath(), new byte[] { 1 });
        }
        new File(dir, "folder").mkdir();

        // Indexes the temporary folder directly, without going through the grid.
        mActivity.refreshIndex(dir.getPath(), false, null);
        Dataset index = mActivity.getActiveDataset();
        // 10 = parent + ir.jpg + photo.JPG + six typed files + folder; flir.db and notes.txt are
        // left out.
        assertEquals(10, index.size());
        assertTrue(index.getByID(DatasetDataItem.PARENT).compareSubtypeTo(DataItemSubtype.PARENT));
        // The parent entry is named after the folder's parent path.
        assertEquals(dir.getParent(), index.getByID(DatasetDataItem.PARENT).getName());
        assertTrue(index.getByName(new File(dir, "ir.jpg").getPath()).compareSubtypeTo(DataItemSubtype.IR));
        // An upper-case .JPG without radiometric data is still a DC photo.
        assertTrue(index.getByName(new File(dir, "photo.JPG").getPath()).compareSubtypeTo(DataItemSubtype.DC));
        DataItemType[] kinds = { DataItemType.REPORT, DataItemType.CSV, DataItemType.LOG_SESSION, DataItemType.CSQ, DataItemType.VIDEO,
                DataItemType.AUDIO, DataItemType.DIRECTORY };
        String[] names = { "a.pdf", "b.csv", "session.db", "c.csq", "d.mp4", "e.m4a", "folder" };
        for (int i = 0; i < kinds.length; i++) {
            assertTrue(names[i], index.getByName(new File(dir, names[i]).getPath()).compareTypeTo(kinds[i]));
        }
        assertEquals(null, index.getByName(new File(dir, "flir.db").getPath()));
    }

    private static DatasetDataItem file(String name, long modified) {
        // Every entry made here is typed as an IR image, whatever its name.
        return new DatasetDataItem(DataItemType.IMAGE, DataItemSubtype.IR, name, name, modified);
    }

    private static List<String> sorted(SortMode mode, boolean reversed) {
        Dataset data = new Dataset();
        // Modified times 3000, 1000 and 2000 differ from the name order, so the name and time
        // sorts give different results.
        data.add(file("/w/b.pdf", 3000));
        data.add(file("/w/a.jpg", 1000));
        data.add(file("/w/c.jpg", 2000));
        data.add(new DatasetDataItem(DataItemType.DIRECTORY, DataItemSubtype.INVALID, "/w/z", "/w/z", 0));
        // The parent entry's name is "/".
        data.add(new DatasetDataItem(DataItemType.DIRECTORY, DataItemSubtype.PARENT, DatasetDataItem.PARENT, "/", 0));
        data.sort(mode, reversed);
        List<String> names = new ArrayList<>();
        for (DatasetDataItem item : data) {
            names.add(item.getName());
        }
        return names;
    }

    @Test
    public void sortOrdersAndFlips() {
        // Sorted by name, the parent and folder come first, then the files in descending name
        // order; reversed flips the whole list, parent included.
        assertEquals(Arrays.asList("/", "/w/z", "/w/c.jpg", "/w/b.pdf", "/w/a.jpg"), sorted(SortMode.NAME, false));
        assertEquals(Arrays.asList("/w/a.jpg", "/w/b.pdf", "/w/c.jpg", "/w/z", "/"), sorted(SortMode.NAME, true));
        // By modified time the files go newest first: 3000, 2000, 1000.
        assertEquals(Arrays.asList("/", "/w/z", "/w/b.pdf", "/w/c.jpg", "/w/a.jpg"), sorted(SortMode.MODIFIED, false));
        // All three files share one type, and the expected order is the same as under MODIFIED.
        assertEquals(Arrays.asList("/", "/w/z", "/w/b.pdf", "/w/c.jpg", "/w/a.jpg"), sorted(SortMode.TYPE, false));
    }

    @Test
    public void deletingAFolderTakesWhatIsInIt() throws Exception {
        File folder = new File(mDir, "Site");
        new File(folder, "deeper").mkdir();
        Files.write(new File(folder, "deeper/notes.csv").toPath(), new byte[] { 1 });
        // An entry marked as the parent deletes nothing and reports 0, even though its name is a
        // real folder.
        DatasetDataItem parent = new DatasetDataItem(DataItemType.DIRECTORY, DataItemSubtype.PARENT, DatasetDataItem.PARENT, folder.getPath(), 0);
        assertEquals(0, parent.delete());
        assertTrue(folder.exists());

        DatasetDataItem item = new DatasetDataItem(DataItemType.DIRECTORY, DataItemSubtype.INVALID, folder.getPath(), folder.getPath(), 0);
        // 4 = Site, its IR_0004.jpg, deeper and deeper/notes.csv, all removed by deleting the
        // folder entry.
        assertEquals(4, item.delete());
        assertFalse(folder.exists());
    }
}
