/*
 * Robolectric tests that check the viewer's Utils helpers and the SDK's FileOperations against
 * real files in the app's cache folder. Native graphics mode makes bitmaps really encode and
 * decode. Only the file-kind test needs prior setup, through SDManager.setupPaths.
 */
package com.zentetor.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.zentetor.flirsdk.tools.FileOperations;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Rules of the helpers: file kinds, compass text, scaled images, moving and deleting folders. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {

    @Test
    public void fileKinds() {
        // pathDB is filled by setupPaths, so this call must come before pathDB is used as a
        // counterexample.
        SDManager.setupPaths(RuntimeEnvironment.getApplication());
        assertTrue(Utils.isFileLogSession("/x/Session01.db"));
        // The app's own database path must not count as a log session.
        assertFalse(Utils.isFileLogSession(SDManager.pathDB));
        assertTrue(Utils.isReportableFile("/x/IR_0001.JPG"));
        assertFalse(Utils.isReportableFile("/x/report.pdf"));
        assertTrue(Utils.isMediaFile("/x/clip.mp4", false));
        assertFalse(Utils.isMediaFile("/x/data.csv", false));
        // With the flag set, a CSV file counts as media too.
        assertTrue(Utils.isMediaFile("/x/data.csv", true));
    }

    @Test
    public void compassDirectionIsTheNearestOfEight() {
        // 350 lies 10 degrees from N (360) but 35 from NW (315), so N wins; likewise 40 is nearer
        // NE (45) than N (0).
        assertEquals("N", Utils.getCompassDirection(350));
        assertEquals("NE", Utils.getCompassDirection(40));
        // A negative bearing wraps round: -90 reads as 270, which is W.
        assertEquals("W", Utils.getCompassDirection(-90));
    }

    @Test
    public void scaledImageFitsAndKeepsItsShape() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 2:1 PNG to scale.
            Bitmap.createBitmap(640, 320, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap scaled = FileOperations.getScaledBitmap(RuntimeEnvironment.getApplication(), file.getPath(), 160, 120);
        assertEquals(160, scaled.getWidth());
        // Fitting 640x320 into 160x120, the width limits first (factor 1/4), giving 160x80 and
        // keeping 2:1.
        assertEquals(80, scaled.getHeight());
        // The PNG carries no EXIF orientation, so no rotation is reported.
        assertEquals(0, FileOperations.getExifRotation(file.getPath()));
    }

    @Test
    public void folderMovesIntoANewParentAndIsDeletedWithItsContent() throws Exception {
        File root = RuntimeEnvironment.getApplication().getCacheDir();
        File folder = new File(root, "grab/Snapshots_Data");
        folder.mkdirs();
        new File(folder, "IR_0001.jpg").createNewFile();
        // The parent folders "moved/to" do not exist yet, so the move has to create them.
        File target = new File(root, "moved/to/Snapshots_Data");

        assertTrue(FileOperations.moveFileOrDir(folder, target));
        assertTrue(new File(target, "IR_0001.jpg").exists());
        // Deleting the top folder must also remove the moved folder and its file inside it.
        assertTrue(FileOperations.deleteRecursive(new File(root, "moved")));
        assertFalse(new File(root, "moved").exists());
    }
}
