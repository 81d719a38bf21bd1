/*
 * Receives the LoginResponse from LoginAsyncTask when a login attempt ends.
 */
package com.zentetor.viewer.login;

public interface LoginCompletedCallback {
    public void onLoginCompleted(LoginResponse response);
}
