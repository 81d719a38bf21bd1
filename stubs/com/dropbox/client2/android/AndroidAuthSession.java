// Stand-in for the Dropbox Android SDK's session (com.dropbox.client2.android, no registry serves
// it): holds the OAuth2 access token; sign-in goes through the stand-in AuthActivity.
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession {

    private final AppKeyPair mAppKeyPair;
    private String mAccessToken;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        mAppKeyPair = appKeyPair;
    }

    public void setOAuth2AccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public String getOAuth2AccessToken() {
        return mAccessToken;
    }

    /** Opens the sign-in screen; its outcome is read by authenticationSuccessful/finishAuthentication. */
    public void startOAuth2Authentication(Context context) {
        AuthActivity.result = null;
        Intent intent = new Intent(context, AuthActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public boolean authenticationSuccessful() {
        return AuthActivity.result != null;
    }

    public void finishAuthentication() throws IllegalStateException {
        if (AuthActivity.result == null) {
            throw new IllegalStateException("No sign-in finished for app " + mAppKeyPair.key);
        }
        mAccessToken = AuthActivity.result;
        AuthActivity.result = null;
    }

    public boolean isLinked() {
        return mAccessToken != null;
    }

    public void unlink() {
        mAccessToken = null;
    }
}
