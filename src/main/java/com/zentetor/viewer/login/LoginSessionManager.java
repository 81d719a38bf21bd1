/*
 * Holds the app-wide login state and opens the web login or logout screens. tryLogin reads the
 * persisted logged-in flag and starts the login activity only when it is unset. tryLogout needs a
 * connection and a confirmed dialog before it starts the logout activity. The calling activity
 * receives the outcome in onActivityResult under the request codes below. loginDone, registerDone
 * and logoutDone then update both the in-memory flag and the persisted preference.
 */
package com.zentetor.viewer.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.zentetor.flirsdk.tools.FlirPreferencesManager;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.R;
import com.zentetor.viewer.login.networking.ConnectionUtils;

public class LoginSessionManager {


    /**
     * Request codes tell the caller which screen returned; the response codes are what the web
     * activities pass to setResult.
     */
    public static final int LOGIN_ACTIVITY_REQUEST_CODE = 1009;
    public static final int LOGIN_ACTIVITY_RESPONSE_CODE_OK = 3322;
    public static final int LOGIN_ACTIVITY_RESPONSE_CODE_REGISTER_COMPLETED = 3327;

    public static final int LOGOUT_ACTIVITY_REQUEST_CODE = 1010;
    public static final int LOGOUT_ACTIVITY_RESPONSE_CODE_LOGGED_OUT = 3323;

    private static final String TAG = LoginSessionManager.class.getSimpleName();
    /**
     * 1000*60*60*24 = 86,400,000 ms fits in an int before widening to long; a week is 604,800,000
     * ms.
     */
    private static final long ONE_DAY = 1000 * 60 * 60 * 24;
    private static final long ONE_WEEK = ONE_DAY * 7;

    private static LoginSessionManager mInstance;

    private boolean mLoginSessionDone = false;

    private LoginSessionManager() {

    }

    /**
     * Lazily creates the single instance on first call; after releaseInstance the next call builds
     * a fresh one with mLoginSessionDone back to false.
     */
    public static LoginSessionManager getInstance() {
        if (mInstance == null) {
            mInstance = new LoginSessionManager();
        }
        return mInstance;
    }

    public void releaseInstance() {
        mInstance = null;
    }

    public void tryLogin(final Activity parentActivity) {
        boolean required = checkLoginRequired(parentActivity);
        if (required) {
            startLoginActivity(parentActivity);
        }
    }

    public void tryLogout(final Activity parentActivity) {
        // With a connection a yes/no prompt appears and its positive button starts the logout
        // screen; without one, an error dialog that only dismisses itself.
        if (ConnectionUtils.checkInternet(parentActivity)) {
            DialogInterface.OnClickListener onClick1 = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    LoginSessionManager.getInstance().startLogoutActivity(parentActivity);
                }
            };
            DialogBuilder.getInstance().showYesNoDialog(parentActivity, onClick1, parentActivity.getString(R.string.login_dialog_logout_confirmation_prompt));
        } else {
            DialogInterface.OnClickListener onClick2 = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            };
            DialogBuilder.getInstance().showInternetErrorDialog(parentActivity, onClick2, null);
        }
    }

    public void loginDone() {
        mLoginSessionDone = true;
        FlirPreferencesManager.getInstance().setIsLoggedIn(true);
        // Only login, not registration, records the attempt time in milliseconds.
        FlirPreferencesManager.getInstance().setLastLoginAttemptTimestamp(System.currentTimeMillis());
    }

    public void registerDone() {
        mLoginSessionDone = true;
        FlirPreferencesManager.getInstance().setIsLoggedIn(true);
    }

    public void logoutDone() {
        mLoginSessionDone = false;
        FlirPreferencesManager.getInstance().setIsLoggedIn(false);
    }


    /**
     * Returns true unless the persisted flag says logged in: flag true gives false, so tryLogin
     * does nothing; flag false gives true and the login screen opens.
     */
    private boolean checkLoginRequired(final Context context) {
        Log.entry(TAG, "checkLoginRequired()");
        boolean noLogin = true;

        if (FlirPreferencesManager.getInstance().getIsLoggedIn()) {
            Log.d(TAG, "getIsLoggedIn = true, return false;");
            noLogin = false;
        }
        return noLogin;
    }

    private void startLoginActivity(final Activity parentActivity) {
        Intent intent = new Intent(parentActivity, LoginWebActivity.class);
        parentActivity.startActivityForResult(intent, LOGIN_ACTIVITY_REQUEST_CODE);
    }


    private void startLogoutActivity(Activity parentActivity) {
        Intent intent = new Intent(parentActivity, LogoutWebActivity.class);
        parentActivity.startActivityForResult(intent, LOGOUT_ACTIVITY_REQUEST_CODE);
    }
}
