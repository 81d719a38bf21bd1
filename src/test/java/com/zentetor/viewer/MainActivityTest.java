/*
 * Drives a Robolectric-built MainActivity and checks its sections, which are fragments found by
 * the name of a BackStackTagDefinition tag. The pick helper clicks a drawer row and then idles the
 * main looper, so fragment transactions are committed before assertions run. The tests cover the
 * Instruments section at start, switching to the Library, keeping the Library across recreation,
 * Back popping a pushed fragment before finishing, Back from Help returning to the Library with
 * its action bar view, and the Settings row starting the preferences activity.
 */
package com.zentetor.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import com.zentetor.flirsdk.sample.meterlink.fragmet.LivePagerFragment;
import com.zentetor.flirsdk.sample.meterlink.fragmet.data.BackStackTagDefinition;
import com.zentetor.resources.AppResources.IdResources;
import com.zentetor.viewer.fragment.HelpActivity;
import com.zentetor.viewer.fragment.ImageBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app starts on the Instruments section and its drawer switches sections. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Fragment section(MainActivity activity, BackStackTagDefinition tag) {
        // Sections are tagged with the enum constant's name(); the result is null when no fragment
        // with that tag has been added.
        return activity.getSupportFragmentManager().findFragmentByTag(tag.name());
    }

    private static void pick(MainActivity activity, int row) {
        ListView drawer = (ListView) activity.findViewById(IdResources.drawerList);
        // The row index is passed as both position and id, and the clicked view is null.
        drawer.performItemClick(null, row, row);
        // Idling runs the posted fragment transaction, so the new section is attached when this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsOnInstrumentsAndDrawerOpensLibrary() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment live = section(activity, BackStackTagDefinition.CONTAINER_INSTRUMENT);
        assertTrue(live instanceof LivePagerFragment);
        // The Instruments fragment is created with an arguments bundle, not a bare instance.
        assertNotNull(live.getArguments());
        assertFalse(activity.isLibrary());

        pick(activity, MainActivity.DRAWER_LIBRARY);

        assertTrue(activity.isLibrary());
        Fragment library = section(activity, BackStackTagDefinition.CONTAINER_LIBRARY);
        assertTrue(library instanceof ImageBrowserActivity);
        assertTrue(library.isVisible());
        // The same Instruments fragment object is only hidden, not removed, when the Library is
        // shown.
        assertTrue(live.isHidden());
        assertEquals(activity.getString(R.string.drawer_library), activity.getTitle().toString());
    }

    @Test
    public void recreatedActivityKeepsItsSection() {
        // The controller is kept so the same activity can be recreated below.
        org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        pick(controller.get(), MainActivity.DRAWER_LIBRARY);

        // recreate() destroys the activity and builds a new instance from its saved state, so the
        // section must be restored from that state.
        MainActivity recreated = controller.recreate().get();

        assertTrue(recreated.isLibrary());
        assertTrue(section(recreated, BackStackTagDefinition.CONTAINER_LIBRARY).isVisible());
    }

    @Test
    public void backClosesTheScreenInFrontThenTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fragment added under the GRAB tag is put on the back stack; idling commits it before
        // Back is pressed.
        activity.setMainFragment(new Fragment(), BackStackTagDefinition.GRAB);
        shadowOf(Looper.getMainLooper()).idle();

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The first Back pops that entry, leaving zero, and the activity stays open.
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // With an empty back stack, the second Back finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backFromHelpReturnsToLibrary() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pick(activity, MainActivity.DRAWER_LIBRARY);
        pick(activity, MainActivity.DRAWER_HELP);
        assertTrue(section(activity, BackStackTagDefinition.CONTAINER_HELP) instanceof HelpActivity);
        // The library's sort order does not stay in the action bar over Help.
        assertEquals(0, activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM);

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isLibrary());
        assertFalse(activity.isFinishing());
        // Returning to the Library sets the custom display flag again.
        assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0);
    }

    @Test
    public void settingsRowOpensPreferencesOverCurrentSection() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        pick(activity, MainActivity.DRAWER_SETTINGS);
        // The Settings row starts another activity; Robolectric only records the intent, so only
        // its target class is compared.
        assertEquals(FlirPreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Starting settings does not switch the section away from Instruments.
        assertFalse(activity.isLibrary());
    }
}
