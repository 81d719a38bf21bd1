/*
 * Runs the login screen. It collects a user name and password and runs LoginAsyncTask. On an OK
 * response it sets the result code, stores or clears credentials according to the remember-me box,
 * and finishes; any other response shows its message under both fields until the user edits either
 * field. On creation it restores saved credentials, decrypting the stored password, and plays a
 * one-time intro animation once the layout is measured. Two labels open help pages in a browser.
 */
package com.zentetor.viewer.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentetor.flirsdk.tools.FlirPreferencesManager;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.R;
import com.zentetor.viewer.login.crypto.EncrypterDecrypter;

public class LoginActivity extends Activity implements TextWatcher {

    private static final String FORGOT_PASSWORD_URL = "http://helpdesk.example/app/utils/account_assistance";
    private static final String REGISTRATION_URL = "http://helpdesk.example/app/utils/create_account";

    private static final String TAG = LoginActivity.class.getSimpleName();

    private EditText mLoginEdit;
    private EditText mPasswordEdit;

    private TextView mForgotPasswordLabel;
    private TextView mRegisterLabel;

    private TextView mErrorLabelUserName;
    private TextView mErrorLabelPassword;

    private ImageView mFlirLogo;
    private LinearLayout mFormLayout;
    private RelativeLayout mRootRelativeLayout;

    private CheckBox mRememberMeCheckbox;

    /**
     * Set by showError and cleared on the first edit afterwards, so hideError does not run on
     * every keystroke.
     */
    private boolean mWasLoginError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.entry(TAG, "onCreate()");

        setContentView(R.layout.activity_login);

        mLoginEdit = (EditText) findViewById(R.id.loginEditName);
        mPasswordEdit = (EditText) findViewById(R.id.loginEditPassword);

        mForgotPasswordLabel = (TextView) findViewById(R.id.loginForgotPassword);
        mRegisterLabel = (TextView) findViewById(R.id.loginRegisterLabel);

        mErrorLabelUserName = (TextView) findViewById(R.id.loginErrorUserName);
        mErrorLabelPassword = (TextView) findViewById(R.id.loginErrorPassword);

        mFlirLogo = (ImageView) findViewById(R.id.loginFlirLogo);
        mFormLayout = (LinearLayout) findViewById(R.id.loginFormLayout);
        mRootRelativeLayout = (RelativeLayout) findViewById(R.id.loginRootRelativeLayout);

        mRememberMeCheckbox = (CheckBox) findViewById(R.id.loginRememberMeCheckbox);

        mForgotPasswordLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                redirectToPage(FORGOT_PASSWORD_URL);
            }
        });

        mRegisterLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                redirectToPage(REGISTRATION_URL);
            }
        });

        // The activity watches both fields, so editing either one clears a shown error.
        mLoginEdit.addTextChangedListener(this);
        mPasswordEdit.addTextChangedListener(this);

        mWasLoginError = false;

        // Start the animations once the layout has been measured, then stop listening.
        ViewTreeObserver observer = mRootRelativeLayout.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // animateFlirLogo reads view heights, which are only meaningful after layout;
                // removing the listener keeps later layout passes from restarting the animation.
                animateFlirLogo();
                animateLoginForm();
                mRootRelativeLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // Runs after the watchers are attached; the restored text fires afterTextChanged, but
        // mWasLoginError is still false, so nothing changes.
        tryRestoringCredentials();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.entry(TAG, "onResume()");
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mWasLoginError) {
            mWasLoginError = false;
            hideError();
        }
    }

    /**
     * The user name and password are passed as params[0] and params[1], the order LoginAsyncTask
     * reads them in.
     */
    public void onLoginButtonClick(View view) {

        new LoginAsyncTask(this, new LoginCompletedCallback() {
            @Override
            public void onLoginCompleted(LoginResponse response) {
                if (response == LoginResponse.OK) {
                    // Credentials are stored only after a successful login, and before finish.
                    setResult(LoginSessionManager.LOGIN_ACTIVITY_RESPONSE_CODE_OK);

                    tryStoringCredentials();

                    finish();
                } else {
                    showError(response.getFullMessage(LoginActivity.this));
                }
            }
        }).execute(mLoginEdit.getText().toString(), mPasswordEdit.getText().toString());
    }

    private void showError(String message) {

        // The same message is shown under both fields, since the response does not say which field
        // is wrong.
        mWasLoginError = true;

        mErrorLabelUserName.setText(message);
        mErrorLabelUserName.setVisibility(View.VISIBLE);

        mErrorLabelPassword.setText(message);
        mErrorLabelPassword.setVisibility(View.VISIBLE);

        mLoginEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_custom_edit_field_with_error));
        mPasswordEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_custom_edit_field_with_error));
    }

    private void hideError() {

        mErrorLabelUserName.setText("");
        mErrorLabelUserName.setVisibility(View.GONE);

        mErrorLabelPassword.setText("");
        mErrorLabelPassword.setVisibility(View.GONE);

        mLoginEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_custom_edit_field));
        mPasswordEdit.setBackgroundDrawable(getResources().getDrawable(R.drawable.login_custom_edit_field));
    }

    private void animateFlirLogo() {

        // Vertical start offset: half the layout height minus the logo height.
        float anImageCenterY = (mRootRelativeLayout.getHeight() / 2) - mFlirLogo.getHeight();

        // Fade in from alpha 0 to alpha 1.
        AlphaAnimation animationAlpha = new AlphaAnimation(0.0f, 1.0f);
        // The fade runs from 0 to 1000 ms.
        animationAlpha.setDuration(1000);
        animationAlpha.setStartOffset(0);
        // Fill-after keeps the end state applied once the animation ends.
        animationAlpha.setFillAfter(true);

        // Move from anImageCenterY to the final position.
        TranslateAnimation animationMove = new TranslateAnimation(0, 0, anImageCenterY, 0);
        // The slide runs from 1000 to 1700 ms. Example: root height 1200 and logo height 200 give
        // 1200 / 2 - 200 = 400 pixels below the final position. The halving is integer division.
        animationMove.setDuration(700);
        animationMove.setStartOffset(1000);
        animationMove.setFillAfter(true);

        // Both animations run together on the logo, sharing the set's interpolator.
        AnimationSet logoAnimationSet = new AnimationSet(true);
        logoAnimationSet.addAnimation(animationAlpha);
        logoAnimationSet.addAnimation(animationMove);

        mFlirLogo.startAnimation(logoAnimationSet);
    }

    private void animateLoginForm() {

        // Fade in the login form while the logo is moving.
        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(700);
        // The form fades from 1100 to 1800 ms, starting while the logo is still sliding.
        animation.setStartOffset(1100);
        animation.setFillAfter(true);

        mFormLayout.startAnimation(animation);
    }

    private void redirectToPage(String page) {

        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(page));

        startActivity(i);
    }

    private void tryStoringCredentials() {

        FlirPreferencesManager prefs = FlirPreferencesManager.getInstance();
        boolean rememberMe = mRememberMeCheckbox.isChecked();

        // Credentials are saved only when the box is checked; an unchecked box clears anything
        // saved before.
        if (rememberMe) {

            prefs.setRememberMe(rememberMe);

            String userName = mLoginEdit.getText().toString();
            String password = mPasswordEdit.getText().toString();

            // The password is stored encrypted, and tryRestoringCredentials decrypts it.
            String encryptedPassword = EncrypterDecrypter.encryptString(password);

            prefs.setStoredUserName(userName);
            prefs.setStoredPassword(encryptedPassword);

        } else {
            prefs.clearStoredCredentials();
        }
    }

    private void tryRestoringCredentials() {

        FlirPreferencesManager prefs = FlirPreferencesManager.getInstance();

        // The checkbox is changed only when the flag is true; otherwise it keeps its layout
        // default.
        if (prefs.isRememberMe()) {

            mRememberMeCheckbox.setChecked(prefs.isRememberMe());
        }

        // The name and password are restored whenever stored values exist, independently of the
        // remember-me flag.
        String userName = prefs.getStoredUserName();
        if (userName != null) {
            mLoginEdit.setText(userName);
        }

        String encryptedPassword = prefs.getStoredPassword();
        if (encryptedPassword != null) {
            String decryptedPassword = EncrypterDecrypter.decryptString(encryptedPassword);
            mPasswordEdit.setText(decryptedPassword);
        }
    }
}
