/*
 * Tests that settings persist and are read back, opening FlirPreferencesActivity through
 * MainActivity's drawer row, as a user would. The first test feeds the Fahrenheit value "2"
 * through the list's change listener. It then checks that EsQuantity reads it as the default unit
 * and that a freshly opened settings screen shows the stored value and its summary. The second
 * test stores a logo path, unticks the use-logo checkbox and sends its tree click, expecting the
 * logo path key to be removed from the default SharedPreferences.
 */
package com.zentetor.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.zentetor.flirsdk.instrument.interfaces.EsQuantity;
import com.zentetor.flirsdk.instrument.interfaces.Units;
import com.zentetor.resources.AppResources.IdResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What is entered in the settings is kept and read back by the code that uses it. */
@RunWith(RobolectricTestRunner.class)
public class FlirPreferencesActivityTest {

    /** Opens the settings as a user does: the Settings row of the main screen's drawer. */
    private static FlirPreferencesActivity open() {
        // setup() takes MainActivity through create, start and resume, so the drawer list exists.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) main.findViewById(IdResources.drawerList)).performItemClick(null, MainActivity.DRAWER_SETTINGS, MainActivity.DRAWER_SETTINGS);
        // The drawer click only records the started intent in Robolectric; that intent is used to
        // build and set up the settings activity.
        return Robolectric.buildActivity(FlirPreferencesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void temperatureUnitIsKeptAndUsed() {
        FlirPreferencesActivity settings = open();
        ListPreference unit = (ListPreference) settings.findPreference(settings.getString(R.string.key_temperature_unit_preference));
        // What the list dialog does when "Fahrenheit" is picked.
        if (unit.getOnPreferenceChangeListener().onPreferenceChange(unit, "2")) {
            // The value is stored only when the listener accepts it, matching the list dialog; a
            // rejected value leaves the old one.
            unit.setValue("2");
        }

        // The default unit is read through the settings context, so it comes from the stored
        // preference and not from the ListPreference object.
        assertEquals(Units.TemperatureUnit.FAHRENHEIGHT, EsQuantity.ES_QUANTITY_TEMPERATURE.getDefaultUnit(settings));
        // A second open builds new activity and preference objects, so the value and summary
        // checked below must come from storage.
        FlirPreferencesActivity again = open();
        ListPreference kept = (ListPreference) again.findPreference(again.getString(R.string.key_temperature_unit_preference));
        assertEquals("2", kept.getValue());
        assertEquals("Fahrenheit", kept.getSummary().toString());
    }

    @Test
    public void untickingLogoBeforeItsRowIsShownDropsTheLogo() {
        FlirPreferencesActivity settings = open();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // commit() writes synchronously, so the path is stored before the checkbox is touched.
        prefs.edit().putString(settings.getString(R.string.key_page_logo_preference), "/sdcard/logo.png").commit();
        CheckBoxPreference useLogo = (CheckBoxPreference) settings.findPreference(settings.getString(R.string.key_page_use_logo_preference));
        useLogo.setChecked(false);

        // The click is sent directly, with the checkbox already unticked and its row never drawn.
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), useLogo);

        assertFalse(prefs.contains(settings.getString(R.string.key_page_logo_preference)));
    }
}
