/*
 * Hosts a CSQPlayerFragment that plays the file named in the launching intent, and forwards the
 * play, stop, next and previous buttons to it. The snapshot menu item saves the current frame to
 * the next free IR_nnnn.jpg under the working directory and shows it in a GrabFragment pushed onto
 * the back stack. onGoBack pops that fragment and sets a result so the caller refreshes its
 * listing. Leaving the player needs two back presses within two seconds, and the screen stays on
 * while the activity lives.
 */
package com.zentetor.viewer.csq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.sample.meterlink.OnKeyBackEventDispatchedListener;
import com.zentetor.flirsdk.sample.meterlink.OnMainActionListener;
import com.zentetor.flirsdk.sample.meterlink.fragmet.GrabFragment;
import com.zentetor.flirsdk.sample.meterlink.handler.RemoteImageHandler;
import com.zentetor.flirsdk.sample.meterlink.view.WorkingDirectoryButton;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.LazyLoader;

import java.io.File;

public class CSQPlayerActivity extends FragmentActivity implements OnMainActionListener {

    private static final String TAG = CSQPlayerActivity.class.getSimpleName();
    /**
     * Result code that asks the launching activity to reload its file listing.
     */
    public static final int RESULT_REFRESH_LISTING = Activity.RESULT_FIRST_USER + 1;
    /**
     * Time of the last back press on the player; it starts at 0, so the first press always shows
     * the toast.
     */
    private long mLastBackPressed;
    private CSQPlayerFragment mCSQFragment;

    private static final int ALPHA_OPAQUE = 255;
    private static final int ALPHA_HALF = 128;

    /*
    Location of files is fixed as follows :
    [workDir]/Snapshots_Data/
    Files have names as follows :
    IR_0001.jpg
    IR_0002.jpg
    */
    private String getFileName(){
        String directories = WorkingDirectoryButton.getWorkingDirectory(this) + File.separator + "Snapshots_Data" + File.separator;
        File dirFile = new File(directories);
        dirFile.mkdirs();
        int index=0;
        String filename;
        // Tries names from IR_0001 upward and returns the first one that does not exist: with
        // IR_0001 and IR_0002 present it returns IR_0003.
        do {
            filename = String.format(directories+"IR_%04d.jpg", ++index);
        }
        while(new File(filename).exists());
        return filename;
    }

    @Override
    public void onBackPressed() {
        // When a GrabFragment is on top, the press falls through to the default behaviour, which
        // pops it.
        Fragment f = this.getSupportFragmentManager().findFragmentById(AppResources.IdResources.csq_activity_fragment_holder);
        if (f instanceof CSQPlayerFragment) {

            // While the file is not valid, back on the player does nothing.
            if(((CSQPlayerFragment) f).isFileValid()) {
                long currentMillis = System.currentTimeMillis();
                long backPressedDifference = (currentMillis - mLastBackPressed);
                mLastBackPressed = currentMillis;
                // A press more than 2000 ms after the previous one only shows the reminder toast;
                // a second press within 2000 ms finishes the activity.
                if (backPressedDifference > 2000L) {
                    Toast.makeText(this, AppResources.StringResources.toast_csq_press_back_again_to_exit, Toast.LENGTH_LONG).show();
                } else {
                    finish();
                }
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.csq_activity);
        // The fragment manager restores the fragment itself; only the reference is looked up,
        // under TAG, the key that onSaveInstanceState uses.
        if(savedInstanceState != null) {
            mCSQFragment = (CSQPlayerFragment) getSupportFragmentManager().getFragment(savedInstanceState, TAG);
        } else {
            Intent intent = getIntent();
            // The file name comes from this intent extra, and the new fragment is created with it.
            String filename = intent.getStringExtra("com.zentetor.viewer.fragment.ImageGalleryActivity.Extra.file");
            mCSQFragment = CSQPlayerFragment.newInstance(filename);
            getSupportFragmentManager().beginTransaction().add(AppResources.IdResources.csq_activity_fragment_holder, mCSQFragment, null).commit();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(AppResources.MenuResources.csqplayer, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Clears the keep-screen-on flag added in onCreate.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public Fragment onEditImage(String fileName) {
        return null;
    }

    @Override
    public void onGoBack() {
        try {
            // Pops the snapshot fragment and sets RESULT_REFRESH_LISTING; an IllegalStateException
            // from either step is logged instead of thrown.
            getSupportFragmentManager().popBackStack();
            this.setResult(RESULT_REFRESH_LISTING);
        } catch(IllegalStateException e) {
            Log.w(TAG, "Cannot return from snapshot screen; reason : " + e.getMessage());
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LazyLoader.onLowMemory();
    }

    /**
     * @param view clicked button
     */
    public void onNextBtnClicked(View view){
        mCSQFragment.onNextBtnClicked();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == AppResources.IdResources.csq_snap_button) {
            // With no player the item does nothing, but the selection is still consumed.
            CSQMediaPlayer player = mCSQFragment.getCsqPlayer();
            if(player!=null) {
                // Pause the player if working
                if(player.isPlaying()){
                    onPlayBtnClicked(null);
                }

                // The frame is saved before the GrabFragment is shown, and its handler is given a
                // placeholder image with the same file name.
                String filename = getFileName();
                player.saveCurrentFrame(filename);
                GrabFragment gf = new GrabFragment();
                RemoteImageHandler handler = gf.registerRemoteImageHandler();
                handler.setImage(handler.createPlaceholder(), filename);
                // Added on the back stack over the player, so back or onGoBack returns to it.
                getSupportFragmentManager().beginTransaction().addToBackStack(null).add(AppResources.IdResources.csq_activity_fragment_holder, gf, null).commit();
            }
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Also called from the snapshot menu item
     * @param view button clicked (can be null)
     */
    public void onPlayBtnClicked(View view){
        mCSQFragment.onPlayBtnClicked();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(AppResources.IdResources.csq_snap_button);
        // The snap item is disabled, and its icon drawn at half alpha, while the fragment reports
        // an error.
        if (!mCSQFragment.isError()) {
            item.setEnabled(true);
            item.getIcon().setAlpha(ALPHA_OPAQUE);
        } else {
            item.setEnabled(false);
            item.getIcon().setAlpha(ALPHA_HALF);
        }
        return true;
    }

    /**
     * @param view clicked button
     */
    public void onPrevBtnClicked(View view){
        mCSQFragment.onPrevBtnClicked();
    }

    @Override
    public void onRefreshDirectoryListing() {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under TAG so that onCreate can find the fragment after the activity is recreated.
        getSupportFragmentManager().putFragment(outState, TAG, mCSQFragment);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setMeasurementsFragment(Fragment fragment) {
        // do nothing
    }

    @Override
    public void setOnKeyBackEventListener(OnKeyBackEventDispatchedListener listener) {
        // do nothing
    }

    /**
     * @param view clicked button
     */
    public void onStopBtnClicked(View view){
        mCSQFragment.onStopBtnClicked();
    }
}
