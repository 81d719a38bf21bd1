package com.zentetor.viewer.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.dropbox.client2.android.AuthActivity;
import com.zentetor.flirsdk.sample.meterlink.view.WorkingDirectoryButton;
import com.zentetor.resources.AppResources.StringResources;
import com.zentetor.viewer.LocalFtpServer;
import com.zentetor.viewer.MainActivity;
import com.zentetor.viewer.interfaces.DataItemSubtype;
import com.zentetor.viewer.interfaces.DataItemType;
import com.zentetor.viewer.manager.data.Dataset;
import com.zentetor.viewer.manager.data.DatasetDataItem;

import org.apache.ftpserver.FtpServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Dropbox and Box: sign in, import every file of the saved remote folder into the working
 * folder, export the selected files. The clouds are the stand-ins' local folders (README). FTP:
 * the import from the served FTP server of the settings, through the age filter.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSharingTest {

    private File mCloud;
    private File mWork;
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mCloud = Files.createTempDirectory("cloud").toFile();
        mWork = Files.createTempDirectory("work").toFile();
        System.setProperty("dropbox.folder", mCloud.getPath());
        System.setProperty("box.folder", mCloud.getPath());
        Files.write(new File(mCloud, "a.jpg").toPath(), new byte[] {1, 2, 3});
        new File(mCloud, "folder").mkdir();
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        WorkingDirectoryButton.setWorkingDirectory(mActivity, mWork.getPath());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The managers work on threads of their own and report through the main looper.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            fail("timed out");
        }
    }

    /** The manager's request to open the sign-in screen, past what the app started before it. */
    private boolean signInStarted(Class<?> screen, boolean forResult) {
        while (true) {
            Intent next = forResult
                    ? (shadowOf(mActivity).peekNextStartedActivityForResult() == null ? null
                            : shadowOf(mActivity).peekNextStartedActivityForResult().intent)
                    : shadowOf(mActivity).peekNextStartedActivity();
            if (next == null) {
                return false;
            }
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                return true;
            }
            if (forResult) {
                shadowOf(mActivity).getNextStartedActivityForResult();
            } else {
                shadowOf(mActivity).getNextStartedActivity();
            }
        }
    }

    /** As the library's import menu and the share menu open a manager. */
    private void open(Fragment manager, String extra) {
        Bundle args = new Bundle();
        args.putBoolean(extra, true);
        args.putString(ImporterExporter.EXTRA_IMPORT_TARGET_DIR, mWork.getPath());
        manager.setArguments(args);
        mActivity.setMainFragment(manager);
    }

    /** Picks the entry of the age filter dialog (0: "All") and waits for the file. */
    private void importAll(int entry) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        File imported = new File(mWork, "a.jpg");
        waitFor(() -> imported.length() == 3);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(imported.toPath()));
    }

    /** Selects one new local file and shares it through the manager. */
    private void export(Fragment manager) throws Exception {
        File photo = new File(mWork, "b.jpg");
        Files.write(photo.toPath(), new byte[] {4, 5});
        Dataset selection = new Dataset();
        selection.add(new DatasetDataItem(DataItemType.IMAGE, DataItemSubtype.INVALID, photo.getPath(), photo.getPath(), 0));
        mActivity.setSelectedDataset(selection);
        open(manager, ImporterExporter.EXTRA_EXPORT);
        File exported = new File(mCloud, "b.jpg");
        waitFor(() -> exported.length() == 2);
    }

    @Test
    public void dropboxSignsInImportsAndExports() throws Exception {
        // Three days old: the age filter lists "All" and then the first age that holds it, a week.
        new File(mCloud, "a.jpg").setLastModified(System.currentTimeMillis() - 3 * 86400000L);
        open(new DropboxManager(), ImporterExporter.EXTRA_IMPORT);
        waitFor(() -> signInStarted(AuthActivity.class, false));
        Intent signIn = shadowOf(mActivity).getNextStartedActivity();
        Robolectric.buildActivity(AuthActivity.class, signIn).setup();
        // Back from the sign-in screen the manager resumes and finishes the sign-in.
        mController.pause().resume();
        importAll(1);

        export(new DropboxManager());
    }

    @Test
    public void ftpImportsTheRecentImages() throws Exception {
        new File(mCloud, "a.jpg").setLastModified(System.currentTimeMillis() - 40 * 86400000L);
        Files.write(new File(mCloud, "b.jpg").toPath(), new byte[] {4, 5});
        Files.write(new File(mCloud, "c.jpg").toPath(), new byte[] {6});
        PreferenceManager.getDefaultSharedPreferences(mActivity).edit()
                .putString(mActivity.getString(StringResources.key_ftp_url), "127.0.0.2")
                .putString(mActivity.getString(StringResources.key_ftp_username), "ir")
                .putString(mActivity.getString(StringResources.key_ftp_password), "secret").commit();
        FtpServer server = LocalFtpServer.start(mCloud.getPath(), "ir", "secret");
        try {
            open(new FTPManager(), ImporterExporter.EXTRA_IMPORT);
            // The age filter lists "All" and then the last half hour, which holds b and c only.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            waitFor(() -> new File(mWork, "b.jpg").length() == 2 && new File(mWork, "c.jpg").length() == 1);
            assertFalse(new File(mWork, "a.jpg").exists());
        } finally {
            server.stop();
        }
    }

    @Test
    public void boxSignsInImportsAndExports() throws Exception {
        open(new BoxNetManager(), ImporterExporter.EXTRA_IMPORT);
        waitFor(() -> signInStarted(OAuthActivity.class, true));
        ShadowActivity.IntentForResult signIn = shadowOf(mActivity).getNextStartedActivityForResult();
        OAuthActivity oauth = Robolectric.buildActivity(OAuthActivity.class, signIn.intent).setup().get();
        waitFor(oauth::isFinishing);
        shadowOf(mActivity).receiveResult(signIn.intent, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        importAll(0);

        export(new BoxNetManager());
    }
}
