/*
 * Builds the settings screen from a preference XML resource and keeps each row's summary in step
 * with the values stored in the default SharedPreferences. Change listeners on the unit lists push
 * the chosen unit to Units, reset plots through the instrument manager and rewrite the list
 * summary from the new index. Clicks on share checkboxes, directory rows and logo rows are routed
 * by key in onPreferenceTreeClick to handlers that unlink an account, open FragmentHolder to pick
 * a directory, or open an image chooser. onActivityResult takes those results back. setDescription
 * fills every summary once at the end of onCreate, after the preferences are inflated, since it
 * looks rows up with findPreference.
 */
package com.zentetor.viewer;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.zentetor.resources.AppResources;
import com.zentetor.flirsdk.instrument.CameraInstrument;
import com.zentetor.flirsdk.instrument.InstrumentManager;
import com.zentetor.flirsdk.instrument.InstrumentManagingApplication;
import com.zentetor.flirsdk.instrument.VideoRecorder;
import com.zentetor.flirsdk.instrument.interfaces.Units;
import com.zentetor.flirsdk.instrument.interfaces.Units.DistanceUnit;
import com.zentetor.flirsdk.instrument.interfaces.Units.TemperatureUnit;
import com.zentetor.flirsdk.tools.FileOperations;
import com.zentetor.viewer.fragment.BoxNetManager;
import com.zentetor.viewer.fragment.DropboxManager;
import com.zentetor.viewer.fragment.FTPManager;
import com.zentetor.viewer.fragment.ImporterExporter;

public class FlirPreferencesActivity extends PreferenceActivity {
    /**
     * Sentinel for setListPreferenceSummary meaning "read the index from the list's stored value"
     * rather than from the caller.
     */
    private static final int PREF_DEFAULT_VALUE = -1;

    public static final int MESSAGE_AUTHENTICATION_SUCCESS = 1;
    public static final int MESSAGE_AUTHENTICATION_FAIL = 2;

    /**
     * Request codes that let onActivityResult tell an image-chooser result from a
     * directory-picking result.
     */
    private static final int REQUEST_IMAGE = 1337;
    private static final int REQUEST_FILE = 1448;

    /**
     * Turning autosync on only shows an informational dialog whose OK button has no listener, so
     * it just dismisses it. Turning it off wipes every entry in the separate import-history
     * preference file. It returns true in both cases, so the checkbox state is stored.
     */
    private final Preference.OnPreferenceChangeListener mAutosyncListener = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(final Preference preference, final Object value) {
            final Boolean autosyncOn = (Boolean) value;
            if (autosyncOn) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(FlirPreferencesActivity.this);
                builder.setMessage(FlirPreferencesActivity.this.getString(AppResources.StringResources.settings_dialog_message_synchronization_is_on)).setCancelable(true)
                        .setPositiveButton(FlirPreferencesActivity.this.getString(android.R.string.ok), null);

                final AlertDialog alert = builder.create();
                alert.show();
            } else {
                // Clear history
                SharedPreferences history = FlirPreferencesActivity.this.getSharedPreferences("com.zentetor.flirsdk.instrument.import", MODE_PRIVATE);
                SharedPreferences.Editor editor = history.edit();
                editor.clear();
                // commit writes synchronously, so the history is empty before the listener
                // returns.
                editor.commit();
            }

            return true;
        }
    };

    /**
     * Shared by the FTP URL and username rows. It stores the text itself and removes the stored
     * FTP import and export directory keys. After a URL or user change, those two rows therefore
     * show the not-set text. Summaries are rebuilt only after the removal, so they reflect the
     * cleared keys.
     */
    private final Preference.OnPreferenceChangeListener mPrefListener = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(final Preference preference, final Object value) {
            EditTextPreference pref = (EditTextPreference) preference;
            pref.setText((String) value);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FlirPreferencesActivity.this);
            sp.edit().remove(getString(AppResources.StringResources.key_ftp_import_directory)).remove(getString(AppResources.StringResources.key_ftp_export_directory))
                    .commit();
            setFtpSummary(sp);
            // False keeps the framework from storing the value a second time, since setText above
            // has already stored it.
            return false;

        }
    };

    /**
     * List values are decimal strings. "1" maps to CELSIUS, "2" to FAHRENHEIGHT and "3" to KELVIN.
     * Any other number leaves the unit unchanged, but still resets plots and sets the summary.
     */
    private final Preference.OnPreferenceChangeListener mTempUnitChangeListener = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(final Preference preference, final Object value) {
            final int valueInt = Integer.parseInt(value.toString());
            switch (valueInt) {
            case 1:
                Units.setDefaultUnit(getApplicationContext(), TemperatureUnit.CELSIUS);
                break;
            case 2:
                Units.setDefaultUnit(getApplicationContext(), TemperatureUnit.FAHRENHEIGHT);
                break;
            case 3:
                Units.setDefaultUnit(getApplicationContext(), TemperatureUnit.KELVIN);
                break;
            }
            resetPlots();
            // List values start at 1 and the names array at 0. For example, value "3" selects
            // index 2 of the temperature names.
            setListPreferenceSummary(AppResources.StringResources.key_temperature_unit_preference, AppResources.ArrayResources.settings_units_temperature_names, valueInt - 1);
            return true;
        }
    };

    /**
     * Value "1" selects METERS and "2" selects FEET. The summary index is again value minus one,
     * so "2" shows names[1].
     */
    private final Preference.OnPreferenceChangeListener mDistanceUnitChangeListener = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(final Preference preference, final Object value) {
            final int valueInt = Integer.parseInt(value.toString());
            switch (valueInt) {
            case 1:
                Units.setDefaultUnit(getApplicationContext(), DistanceUnit.METERS);
                break;
            case 2:
                Units.setDefaultUnit(getApplicationContext(), DistanceUnit.FEET);
                break;
            }
            resetPlots();
            setListPreferenceSummary(AppResources.StringResources.key_distance_unit_preference, AppResources.ArrayResources.settings_units_distance_names, valueInt - 1);
            return true;
        }
    };

    /**
     * Value "1" switches Units to metric and "2" to imperial, then plots are reset and the summary
     * is taken from names[value-1].
     */
    private final Preference.OnPreferenceChangeListener mDefaultUnitChangeListener = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(final Preference preference, final Object value) {
            final int valueInt = Integer.parseInt(value.toString());
            switch (valueInt) {
            case 1:
                Units.setMetric(getApplicationContext());
                break;
            case 2:
                Units.setImperial(getApplicationContext());
                break;
            }
            resetPlots();
            setListPreferenceSummary(AppResources.StringResources.key_default_unit_preference, AppResources.ArrayResources.settings_units_other_names, valueInt - 1);
            return true;
        }
    };

    /**
     * Only refreshes the summary; returning true lets the framework store the new size.
     */
    private final Preference.OnPreferenceChangeListener mVideoPrefListener = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(final Preference preference, final Object value) {
            final int valueInt = Integer.parseInt(value.toString());
            setListPreferenceSummary(AppResources.StringResources.key_remote_video_size, AppResources.ArrayResources.settings_camera_videoSize_names, valueInt - 1);
            return true;
        }
    };

    /**
     * Set when the logo row is clicked, so onActivityResult knows which row receives the picked
     * image. It stays null until that first click, and onActivityResult checks for this.
     */
    private ImagePickerPreference mImagePickerPreference;

    /**
     * Largest allowed width or height, in pixels, of a custom logo. For example, 1024x768 passes
     * and 1025x10 is refused.
     */
    private static final int MAX_IMAGE_SIZE = 1024;

    /**
     * Each list summary gets PREF_DEFAULT_VALUE, so it is read from the stored value. The header
     * and footer rows are cast to DisplayedEditTextPreference, so the XML must declare them with
     * that type.
     */
    private void setDescription() {
        setListPreferenceSummary(AppResources.StringResources.key_remote_video_size, AppResources.ArrayResources.settings_camera_videoSize_names, PREF_DEFAULT_VALUE);
        setListPreferenceSummary(AppResources.StringResources.key_temperature_unit_preference, AppResources.ArrayResources.settings_units_temperature_names, PREF_DEFAULT_VALUE);
        setListPreferenceSummary(AppResources.StringResources.key_distance_unit_preference, AppResources.ArrayResources.settings_units_distance_names, PREF_DEFAULT_VALUE);
        setListPreferenceSummary(AppResources.StringResources.key_default_unit_preference, AppResources.ArrayResources.settings_units_other_names, PREF_DEFAULT_VALUE);
        DisplayedEditTextPreference headerPrefs = (DisplayedEditTextPreference) findPreference(getString(AppResources.StringResources.key_page_header_preference));
        headerPrefs.setupSummary();
        DisplayedEditTextPreference footerPrefs = (DisplayedEditTextPreference) findPreference(getString(AppResources.StringResources.key_page_footer_preference));
        footerPrefs.setupSummary();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FlirPreferencesActivity.this);
        setFtpSummary(sp);
        setBoxnetSummary(sp);
        setDropboxSummary(sp);
    }

    /**
     * Each row shows its stored string, or the not-set text when the key is absent. The password
     * is masked with one '*' per character, so "abc" shows "***". A stored empty string shows an
     * empty summary, not the not-set text.
     */
    private void setFtpSummary(SharedPreferences sp) {
        String nav = FlirPreferencesActivity.this.getString(AppResources.StringResources.settings_generic_notset);

        Preference ftpUrl = findPreference(getString(AppResources.StringResources.key_ftp_url));
        ftpUrl.setSummary(sp.getString(getString(AppResources.StringResources.key_ftp_url), nav));

        Preference ftpUser = findPreference(getString(AppResources.StringResources.key_ftp_username));
        ftpUser.setSummary(sp.getString(getString(AppResources.StringResources.key_ftp_username), nav));

        String password = sp.getString(getString(AppResources.StringResources.key_ftp_password), null);
        password = (password == null) ? nav : password.replaceAll(".", "*");

        Preference ftpPass = findPreference(getString(AppResources.StringResources.key_ftp_password));
        ftpPass.setSummary(password);

        Preference importDir = findPreference(getString(AppResources.StringResources.key_ftp_import_directory));
        importDir.setSummary(sp.getString(getString(AppResources.StringResources.key_ftp_import_directory), nav));

        Preference exportDir = findPreference(getString(AppResources.StringResources.key_ftp_export_directory));
        exportDir.setSummary(sp.getString(getString(AppResources.StringResources.key_ftp_export_directory), nav));
    }

    /**
     * Same absent-key fallback as the FTP summaries, for the two Dropbox directory rows.
     */
    private void setDropboxSummary(SharedPreferences sp) {
        String nav = FlirPreferencesActivity.this.getString(AppResources.StringResources.settings_generic_notset);

        Preference importDir = findPreference(getString(AppResources.StringResources.key_dropbox_import_directory));
        importDir.setSummary(sp.getString(getString(AppResources.StringResources.key_dropbox_import_directory), nav));

        Preference exportDir = findPreference(getString(AppResources.StringResources.key_dropbox_export_directory));
        exportDir.setSummary(sp.getString(getString(AppResources.StringResources.key_dropbox_export_directory), nav));
    }

    /**
     * The rows are found by the directory keys, but the text shown is read from the separate
     * path-name keys.
     */
    private void setBoxnetSummary(SharedPreferences sp) {
        String nav = FlirPreferencesActivity.this.getString(AppResources.StringResources.settings_generic_notset);

        Preference importDir = findPreference(getString(AppResources.StringResources.key_boxnet_import_directory));
        importDir.setSummary(sp.getString(getString(AppResources.StringResources.key_boxnet_import_path_name), nav));

        Preference exportDir = findPreference(getString(AppResources.StringResources.key_boxnet_export_directory));
        exportDir.setSummary(sp.getString(getString(AppResources.StringResources.key_boxnet_export_path_name), nav));
    }

    /**
     * selected indexes the string array descrId. With the sentinel, the index is the list's stored
     * value minus one, so stored "2" shows element 1. This path requires the list to hold a
     * numeric value.
     */
    private void setListPreferenceSummary(final int keyId, final int descrId, int selected) {
        ListPreference listPref = (ListPreference) findPreference(getString(keyId));
        if (selected == PREF_DEFAULT_VALUE) {
            final int val = Integer.parseInt(listPref.getValue());
            selected = val - 1;
        }
        listPref.setSummary(getResources().getStringArray(descrId)[selected]);
    }

    /**
     * Does nothing when the application has no instrument manager.
     */
    private void resetPlots() {
        final InstrumentManager manager = ((IrViewerApplication) getApplication()).getInstrumentManager();
        if (manager != null) {
            manager.resetPlots();
        }
    }
    /**
     * performClick has already toggled the checkbox, so isChecked is the state the user just
     * chose. Enabling while Utils reports no connection (-1) shows a toast and reverts the check.
     * Disabling unlinks the given account and refreshes all three summary groups. It always
     * returns true, so the click counts as handled.
     */
    private boolean handleShareEnable(final CheckBoxPreference pref, ImporterExporter importer) {
        final boolean isEnabled = pref.isChecked();
        if (isEnabled) {
            // User try to enable checkbox - check connection and start authentication.
            final int connectionType = Utils.getConnectionType(this);
            if (connectionType == -1) {
                Toast.makeText(getApplicationContext(), AppResources.StringResources.NoConnectionToNetwork, Toast.LENGTH_LONG).show();
                pref.setChecked(false);
                return true;
            }
        } else {
            // User disabled checkbox - unlink account
            importer.unlink(this);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FlirPreferencesActivity.this);
            setFtpSummary(sp);
            setBoxnetSummary(sp);
            setDropboxSummary(sp);
        }
        return true;
    }

    /**
     * When the use-logo flag is stored as false, the logo path is removed and the preview falls
     * back to the bundled default image. A true flag leaves the logo untouched.
     */
    private boolean setLogoPreview(CheckBoxPreference pref) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FlirPreferencesActivity.this);
        if (!sp.getBoolean(pref.getKey(), false)) {
            sp.edit().remove(getString(AppResources.StringResources.key_page_logo_preference)).apply();
            ((ImagePickerPreference) findPreference(getString(AppResources.StringResources.key_page_logo_preference))).setImage(null);
        }
        return true;
    }

    /**
     * isExport picks export (true) or import (false) mode. Directory selection is always
     * requested.
     */
    private boolean startActivity(String tag, boolean isExport) {
        // FragmentHolder instantiates the fragment whose class name is passed as the tag, handing
        // it these extras as arguments.
        Intent intent = new Intent().setClass(this, FragmentHolder.class);
        intent.putExtra(FragmentHolder.FRAGMENT_TAG_NAME, tag);
        intent.putExtra(isExport ? "extra_export" : "extra_import", true);
        intent.putExtra("extra_select_directory", true);
        // REQUEST_FILE makes onActivityResult refresh the directory summaries when the picker
        // returns.
        startActivityForResult(intent, REQUEST_FILE);
        return true;
    }

    /**
     * The image branch runs only on RESULT_OK. The directory branch below runs for any result
     * code.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_IMAGE) {
                final Uri selectedImageUri = data.getData();
                String sourcePath = null;
                if (selectedImageUri != null) {
                    sourcePath = Utils.getPath(selectedImageUri, this);
                    if (sourcePath != null) {
                        // The options request bounds only, so the check reads the dimensions from
                        // outWidth and outHeight without keeping a decoded bitmap.
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        FileOperations.loadBitmap(this, sourcePath, options);
                        // The larger side decides. For example, 800x1200 gives 1200, which exceeds
                        // 1024 and is refused with a toast.
                        final int imageSize = Math.max(options.outWidth, options.outHeight);
                        if (imageSize <= MAX_IMAGE_SIZE) {
                            // Null when no logo row was clicked in this instance, in which case
                            // the chosen image is dropped.
                            if (mImagePickerPreference != null) {
                                mImagePickerPreference.setImage(sourcePath);
                            }
                        } else {
                            Toast.makeText(this, AppResources.StringResources.settings_report_logo_custom_error, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // The content URI could not be resolved to a file path.
                        Toast.makeText(this, AppResources.StringResources.settings_report_logo_custom_error_wrong_source, Toast.LENGTH_LONG).show();
                    }
                }

            }
        }
        // Refreshed whatever the result code, so the summaries match whatever directories are
        // stored now.
        if (requestCode == REQUEST_FILE) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FlirPreferencesActivity.this);
            setFtpSummary(sp);
            setBoxnetSummary(sp);
            setDropboxSummary(sp);
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes the screen directly instead of using the default back handling.
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutIds.flir_preferences);
        // Preferences must be inflated here, before any findPreference call below.
        addPreferencesFromResource(AppResources.XmlResources.preferences);

        // Only URL and username get mPrefListener; the password row keeps default handling.
        findPreference(getString(AppResources.StringResources.key_ftp_url)).setOnPreferenceChangeListener(mPrefListener);
        findPreference(getString(AppResources.StringResources.key_ftp_username)).setOnPreferenceChangeListener(mPrefListener);
        findPreference(getString(AppResources.StringResources.key_temperature_unit_preference)).setOnPreferenceChangeListener(mTempUnitChangeListener);
        findPreference(getString(AppResources.StringResources.key_distance_unit_preference)).setOnPreferenceChangeListener(mDistanceUnitChangeListener);
        findPreference(getString(AppResources.StringResources.key_default_unit_preference)).setOnPreferenceChangeListener(mDefaultUnitChangeListener);
        findPreference(getString(AppResources.StringResources.key_autosync_preference)).setOnPreferenceChangeListener(mAutosyncListener);

        // The video-size row is enabled unless a connected camera's recorder is recording. It also
        // stays enabled when the application is not an InstrumentManagingApplication, or has no
        // manager, camera or recorder.
        boolean enabled = true;
        if (getApplication() instanceof InstrumentManagingApplication) {
            final InstrumentManager manager = ((InstrumentManagingApplication) getApplication()).getInstrumentManager();
            if (manager != null) {
                final CameraInstrument current = manager.getConnectedCamera();
                if (current != null) {
                    VideoRecorder videoInstrument = current.getVideoRecorder();
                    if (videoInstrument != null) {
                        enabled = !videoInstrument.isRecording();
                    }
                }
            }
        }

        Preference pref = findPreference(getString(AppResources.StringResources.key_remote_video_size));
        pref.setEnabled(enabled);
        if (enabled) {
            // The summary listener is attached only when the row is editable.
            pref.setOnPreferenceChangeListener(mVideoPrefListener);
        }
        // Runs last so every looked-up row exists and listeners are already attached.
        setDescription();

    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Keys are compared in order. Every matched branch returns true, so super is reached only
        // for unmatched or keyless rows.
        if (preference.hasKey()) {
            String key = preference.getKey();
            if (key.equals(getString(AppResources.StringResources.key_boxnet_enabled))) {
                // A new manager is created per click; handleShareEnable uses it only to unlink on
                // disable.
                return handleShareEnable((CheckBoxPreference) preference, new BoxNetManager());
            } else if (key.equals(getString(AppResources.StringResources.key_dropbox_enabled))) {
                return handleShareEnable((CheckBoxPreference) preference, new DropboxManager());
            } else if (key.equals(getString(AppResources.StringResources.key_ftp_enabled))) {
                return handleShareEnable((CheckBoxPreference) preference, new FTPManager());
            } else if (key.equals(getString(AppResources.StringResources.key_boxnet_import_directory))) {
                return startActivity(BoxNetManager.class.getName(), false);
            } else if (key.equals(getString(AppResources.StringResources.key_boxnet_export_directory))) {
                return startActivity(BoxNetManager.class.getName(), true);
            } else if (key.equals(getString(AppResources.StringResources.key_dropbox_import_directory))) {
                return startActivity(DropboxManager.class.getName(), false);
            } else if (key.equals(getString(AppResources.StringResources.key_dropbox_export_directory))) {
                return startActivity(DropboxManager.class.getName(), true);
            } else if (key.equals(getString(AppResources.StringResources.key_ftp_import_directory))) {
                return startActivity(FTPManager.class.getName(), false);
            } else if (key.equals(getString(AppResources.StringResources.key_ftp_export_directory))) {
                return startActivity(FTPManager.class.getName(), true);
            } else if (key.equals(getString(AppResources.StringResources.key_page_use_logo_preference))) {
                return setLogoPreview((CheckBoxPreference) preference);
            } else if (key.equals(getString(AppResources.StringResources.key_page_logo_preference))) {
                // Kept so onActivityResult can apply the chosen image to this row.
                mImagePickerPreference = (ImagePickerPreference) preference;
                final Intent intent = new Intent();
                // Show only images, no videos or anything else
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);

                // Always show the chooser (if there are multiple options available)
                startActivityForResult(Intent.createChooser(intent, FlirPreferencesActivity.this.getString(AppResources.StringResources.settings_report_logo_custom_picker)), REQUEST_IMAGE);
                return true;
            }
        }
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    @Override
    protected void onStart() {
        // Re-applies the up affordance on each start, guarded because getActionBar can be null.
        super.onStart();
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
