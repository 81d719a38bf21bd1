/*
 * Keeps login state, stored credentials, dialog show-again flags, screen rotation and selfie mode
 * in the context's default SharedPreferences, behind one lazily created shared instance. init must
 * be given a context before any getter or setter runs, because every private helper throws
 * NullPointerException while mContext is null. Each public accessor maps to one key and one typed
 * helper, and writes use commit, so they are stored before the call returns. Rotation and selfie
 * mode are also cached in fields after the first read, and RotationCorrector reads both each time
 * it computes a rotation.
 */
package com.zentetor.flirsdk.tools;

import android.content.Context;
import android.preference.PreferenceManager;

public class FlirPreferencesManager {

    // constants

    private static final String CALIBRATION_INFO_DIALOG_SHOW_AGAIN = "calibration_info_dialog_show_again";
    /**
     * Preference keys: renaming one means values saved under the old name are no longer found.
     */
    private static final String LOGIN_IS_USER_LOGGED_IN = "login_is_user_logged_in";
    private static final String LOGIN_STORED_USER_NAME = "login_stored_user_name";
    private static final String LOGIN_STORED_USER_PASSWORD_ENCRYPTED = "login_stored_user_password_encrypted";
    private static final String LOGIN_LAST_ATTEMPT_TIMESTAMP = "login_last_attempt_timestamp";
    private static final String LOGIN_IS_REMEMBER_ME = "login_is_remember_me";
    private static final String ROTATION_INFO_DIALOG_SHOW_AGAIN = "rotation_info_dialog_show_again";
    private static final String SETTING_INITIAL_SCREEN_ROTATION = "setting_initial_screen_rotation";
    private static final String SETTING_SELFIE_MODE = "setting_selfie_mode";

    // variables
  private static FlirPreferencesManager mInstance;
  /**
   * Set only by init and null until then, which every helper checks.
   */
  private Context mContext;
  /**
   * Cached rotation; null means not yet read, so only the first getInitialRotation goes to
   * storage.
   */
  private Integer mInitialRotation;
  /**
   * Cached selfie flag, with the same null-means-unread rule; after the first read only
   * setSelfieMode changes it, so edits made to the stored value by other means are not seen.
   */
  private Boolean mIsSelfieMode;


    // constructors

  private FlirPreferencesManager() {
  }

    // private helper methods


    private void deletePreference(String preferenceId) {
        if (mContext == null) {
            throw new NullPointerException("FlirPreferencesManager mContext not initialized!");
        }
        // Removing a key makes the getters fall back to their defaults.
        PreferenceManager.getDefaultSharedPreferences(mContext)
            .edit()
            .remove(preferenceId)
            .commit();
    }

    private boolean getBooleanPreference(String preferenceId, boolean defaultValue) {
        if (mContext == null) {
            throw new NullPointerException("FlirPreferencesManager mContext not initialized!");
        }
        return PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean(preferenceId, defaultValue);
    }

    private int getIntPreference(String preferenceId) {
        if (mContext == null) {
            throw new NullPointerException("FlirPreferencesManager mContext not initialized!");
        }
        // A missing key reads as 0, so a rotation that was never set is 0 degrees.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getInt(preferenceId, 0);
    }

    private long getLongPreference(String preferenceId) {
        if (mContext == null) {
            throw new NullPointerException("FlirPreferencesManager mContext not initialized!");
        }
        // A missing key reads as 0L, so when no attempt was ever recorded the result is 0.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getLong(preferenceId, 0L);
    }

    private String getStringPreference(String preferenceId) {
        if (mContext == null) {
            throw new NullPointerException("FlirPreferencesManager mContext not initialized!");
        }
        // A missing key gives null, so callers of getStoredUserName and getStoredPassword must
        // handle null.
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(preferenceId, null);
    }

    private void setBooleanPreference(String preferenceId, boolean value) {
        if (mContext == null) {
            throw new NullPointerException("FlirPreferencesManager mContext not initialized!");
        }
        PreferenceManager.getDefaultSharedPreferences(mContext)
            .edit()
            .putBoolean(preferenceId, value)
            .commit();
    }

    private void setIntPreference(String preferenceId, int value) {
        if (mContext == null) {
            throw new NullPointerException("FlirPreferencesManager mContext not initialized!");
        }
        PreferenceManager.getDefaultSharedPreferences(mContext)
            .edit()
            .putInt(preferenceId, value)
            .commit();
    }

    private void setLongPreference(String preferenceId, long value) {
        if (mContext == null) {
            throw new NullPointerException("FlirPreferencesManager mContext not initialized!");
        }
        PreferenceManager.getDefaultSharedPreferences(mContext)
            .edit()
            .putLong(preferenceId, value)
            .commit();
    }

    private void setStringPreference(String preferenceId, String value) {
        if (mContext == null) {
            throw new NullPointerException("FlirPreferencesManager mContext not initialized!");
        }
        PreferenceManager.getDefaultSharedPreferences(mContext)
            .edit()
            .putString(preferenceId, value)
            .commit();
    }

    // public methods

  /**
   * Returns the shared instance, creating it on first use.
   */
  public static FlirPreferencesManager getInstance() {
    // The new instance has no context; init must follow before any preference access.
    if (mInstance == null) {
      mInstance = new FlirPreferencesManager();
    }
    return mInstance;
  }

    public void clearStoredCredentials() {
        // Removes only the remember-me, user name and password keys; the logged-in flag and last
        // attempt timestamp are kept.
        deletePreference(LOGIN_IS_REMEMBER_ME);
        deletePreference(LOGIN_STORED_USER_NAME);
        deletePreference(LOGIN_STORED_USER_PASSWORD_ENCRYPTED);
    }

    public int getInitialRotation() {
        // The first call reads storage (0 if never set) and caches the result.
        if (mInitialRotation == null) {
            mInitialRotation = getIntPreference(SETTING_INITIAL_SCREEN_ROTATION);
        }
        return mInitialRotation;
    }

    // getters/setters

    public boolean getIsLoggedIn() {
        return getBooleanPreference(LOGIN_IS_USER_LOGGED_IN, false);
    }

    public long getLastLoginAttemptTimestamp() {
        return getLongPreference(LOGIN_LAST_ATTEMPT_TIMESTAMP);
    }

    public String getStoredPassword() {
        // Returns exactly the string passed to setStoredPassword; this class does not transform
        // it.
        return getStringPreference(LOGIN_STORED_USER_PASSWORD_ENCRYPTED);
    }

    public String getStoredUserName() {
        return getStringPreference(LOGIN_STORED_USER_NAME);
    }

    public void init(Context context) {
        // Calling init again replaces the context used for later reads and writes, but the cached
        // rotation and selfie values stay.
        mContext = context;
    }

    public boolean isRememberMe() {
        return getBooleanPreference(LOGIN_IS_REMEMBER_ME, false);
    }

    public boolean isSelfieMode() {
        if (mIsSelfieMode == null) {
            // Defaults to false when never saved, then stays cached.
            mIsSelfieMode = getBooleanPreference(SETTING_SELFIE_MODE, false);
        }
        return mIsSelfieMode;
    }

    public boolean isShowCalibrationInfoDialog() {
        // Show-again flags default to true, so a dialog keeps showing until its flag is set to
        // false.
        return getBooleanPreference(CALIBRATION_INFO_DIALOG_SHOW_AGAIN, true);
    }

    public boolean isShowRotationInfoDialog() {
        return getBooleanPreference(ROTATION_INFO_DIALOG_SHOW_AGAIN, true);
    }

    public void setInitialRotation(int rotationDegrees) {
        // The cache is updated before the write, so getInitialRotation returns the new value
        // without a storage read.
        mInitialRotation = rotationDegrees;
        setIntPreference(SETTING_INITIAL_SCREEN_ROTATION, rotationDegrees);
    }

    public void setIsLoggedIn(boolean isLoggedIn) {
        setBooleanPreference(LOGIN_IS_USER_LOGGED_IN, isLoggedIn);
    }

    public void setLastLoginAttemptTimestamp(long timestamp) {
        setLongPreference(LOGIN_LAST_ATTEMPT_TIMESTAMP, timestamp);
    }

    public void setRememberMe(boolean isRememberMe) {
        setBooleanPreference(LOGIN_IS_REMEMBER_ME, isRememberMe);
    }

    public void setSelfieMode(boolean isSelfieMode) {
        // Same write-through as setInitialRotation.
        mIsSelfieMode = isSelfieMode;
        setBooleanPreference(SETTING_SELFIE_MODE, isSelfieMode);
    }

    public void setShowCalibrationInfoDialog(boolean isShow) {
        setBooleanPreference(CALIBRATION_INFO_DIALOG_SHOW_AGAIN, isShow);
    }

    public void setShowRotationInfoDialog(boolean isShow) {
        setBooleanPreference(ROTATION_INFO_DIALOG_SHOW_AGAIN, isShow);
    }

    public void setStoredPassword(String password) {
        setStringPreference(LOGIN_STORED_USER_PASSWORD_ENCRYPTED, password);
    }

    public void setStoredUserName(String userName) {
        setStringPreference(LOGIN_STORED_USER_NAME, userName);
    }

}
