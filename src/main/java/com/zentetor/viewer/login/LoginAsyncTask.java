/*
 * Authenticates off the UI thread. A progress dialog is shown before the work and cancelled after
 * it. The response is then passed to the callback on the UI thread.
 */
package com.zentetor.viewer.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.zentetor.viewer.login.networking.WebManager;

public class LoginAsyncTask extends AsyncTask<String, Void, LoginResponse> {

    private ProgressDialog mLoadingDialog;
    private Activity mParentActivity;
    private LoginCompletedCallback mCallback;

    public LoginAsyncTask(Activity activity, LoginCompletedCallback callback) {

        mParentActivity = activity;
        mCallback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if(mLoadingDialog == null) {
            mLoadingDialog = DialogBuilder.getInstance().showLoaderDialog(mParentActivity);
        } else {
            mLoadingDialog.show();
        }
    }

    @Override
    protected LoginResponse doInBackground(String... params) {

        // Expects the user name in params[0] and the password in params[1].
        return WebManager.getInstance().authenticate(mParentActivity, params[0], params[1]);
    }

    @Override
    protected void onPostExecute(LoginResponse response) {
        super.onPostExecute(response);

        // The dialog is cancelled before the callback runs, so a callback that finishes the
        // activity leaves no dialog showing.
        mLoadingDialog.cancel();
        mCallback.onLoginCompleted(response);
    }
}
