/*
 * Maps each login outcome to a localized message, with OK yielding an empty string, and lets a
 * free-text detail be attached so getFullMessage can join the two with a space.
 */
package com.zentetor.viewer.login;

import android.content.Context;

import com.zentetor.viewer.R;

public enum LoginResponse {
    OK,
    INVALID_CREDENTIALS,
    SERVER_ERROR,
    NETWORK_ERROR;

    /**
     * Each constant is one shared instance, so details set here stay visible to every later reader
     * of that constant until they are replaced.
     */
    private String mAdditionalMessage;

    public String getErrorMessage(Context context) {
        int id = 0;
        switch (this) {
            case INVALID_CREDENTIALS:
                id = R.string.login_error_invalid_credentials;
                break;

            case SERVER_ERROR:
                id = R.string.login_error_server_error;
                break;

            case NETWORK_ERROR:
                id = R.string.login_error_network_error;
                break;

            default:
                return "";
        }
        return context.getString(id);
    }

    public String getErrorDetails() {
        return mAdditionalMessage;
    }

    public void setErrorDetails(final String details) {
        mAdditionalMessage = details;
    }

    public String getFullMessage(Context context) {
        String message = getErrorMessage(context);
        String details = getErrorDetails();
        if (details != null) {
            message = message + " " + details;
        }
        return message;
    }
}
