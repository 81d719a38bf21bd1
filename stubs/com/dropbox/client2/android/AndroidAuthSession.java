// Stand-in for the Dropbox Android SDK's session (com.dropbox.client2.android, no registry serves
// it): holds the OAuth2 access token; sign-in goes through the stand-in AuthActivity.
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.dropbox.client2.session.AppKeyPair;

import java.util.concurrent.CountDownLatch;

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

    /**
     * Opens the sign-in screen; its outcome is read by authenticationSuccessful/finishAuthentication.
     * Called off the main thread, it returns once the main thread has asked for the screen, so after
     * what the main thread was doing (a screen's start-up), as the screen opens on a device.
     */
    public void startOAuth2Authentication(final Context context) {
        AuthActivity.result = null;
        final Intent intent = new Intent(context, AuthActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            context.startActivity(intent);
            return;
        }
        final CountDownLatch asked = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(() -> {
            context.startActivity(intent);
            asked.countDown();
        });
        try {
            asked.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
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
