// Stand-in for the Dropbox Android SDK's sign-in screen (no registry serves it, and Dropbox's
// sign-in can't be had here): started by AndroidAuthSession.startOAuth2Authentication, it takes
// the sign-in as done, hands a fresh access token for the stand-in account (the local folder of
// DropboxAPI) to the session and closes. Declared in the app's manifest, as the real one is.
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.UUID;

public class AuthActivity extends Activity {

    /** Token of the last finished sign-in, until AndroidAuthSession.finishAuthentication takes it. */
    static String result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        result = UUID.randomUUID().toString();
        setResult(RESULT_OK);
        finish();
    }
}
