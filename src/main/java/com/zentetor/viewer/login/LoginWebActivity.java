/*
 * Shows a web login page in a WebView and decides the result by scanning each loaded page's HTML.
 * After every page finish, injected script passes the body to PageLoadListener.processHtml through
 * the JavaScript bridge. A match on the first marker returns the OK code and a match on the second
 * returns the register-completed code; either match closes the activity. A loading dialog covers
 * the first load, and the view stays black until shortly after it, then turns white. Without a
 * connection it shows an error and finishes without setting a result.
 */
package com.zentetor.viewer.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentetor.flirone.sdk.log.Logme;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.R;
import com.zentetor.viewer.login.networking.ConnectionUtils;

import java.io.File;

public class LoginWebActivity extends Activity {

    private static final String TAG = LoginWebActivity.class.getSimpleName();


    private static final String LOGIN_PAGE_PART_1 = "https://support";
    private static final String LOGIN_PAGE_PART_2 = ".helpdesk.example/app/utils/fl_logged_in";

    private static final String OUTPUT_TAG = "HTMLOUT";
    /**
     * Reflectively reads the name of the listener's only declared method, so the injected script
     * calls processHtml under the bridge name HTMLOUT.
     */
    private static final String OUTPUT_METHOD_TAG = PageLoadListener.class.getDeclaredMethods()[0].getName();

    private static final String HTML_SEARCH_STRING_1 = "FName";
    private static final String HTML_SEARCH_STRING_2 = "rn_LogoutLink";


    private WebView mWebView;
    private ProgressDialog mLoadingDialog;
    private boolean wasInitialPageLoaded;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.entry(TAG, "onCreate()");
        // requestFeature must run before setContentView, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_base_layout);

        wasInitialPageLoaded = false;


        if (mLoadingDialog == null) {
            mLoadingDialog = DialogBuilder.getInstance().showLoaderDialog(this);
        } else {
            mLoadingDialog.show();
        }

        mWebView = (WebView) findViewById(R.id.login_base_layout_web_view);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Loads every link inside this WebView instead of an external browser, so each
                // page also reaches onPageFinished and is scanned.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                Logme.d(TAG, "onPageFinished(): " + url);
                Logme.d(TAG, "OUTPUT_TAG: " + OUTPUT_TAG);
                Logme.d(TAG, "OUTPUT_METHOD_TAG: " + OUTPUT_METHOD_TAG);
                // Hands the page body to PageLoadListener for inspection
                view.loadUrl("javascript:window." + OUTPUT_TAG +
                        "." + OUTPUT_METHOD_TAG + "(" + "'<html>'" +
                        "+document.getElementsByTagName('body')[0].innerHTML+'</html>');");

                // These run on every page finish; once the first delayed dismissal has nulled the
                // dialog, later calls post nothing.
                dismissLoadingDelayed();
                resetWebViewBackgroundDelayed();
            }
        });

        // JavaScript and the bridge are set before the first loadUrl so the injected call finds
        // window.HTMLOUT.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new PageLoadListener(), OUTPUT_TAG);
        mWebView.setBackgroundColor(Color.BLACK);

        if (ConnectionUtils.checkInternet(this)) {
            mWebView.loadUrl(constructLanguageDependentUrl());
        } else {
            // Closing the error dialog finishes with no result set, so the caller sees
            // RESULT_CANCELED.
            mLoadingDialog.cancel();
            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            };
            DialogBuilder.getInstance().showInternetErrorDialog(this, onClick, getString(R.string.login_error_network_required));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.entry(TAG, "onResume()");


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through web history first; only with no history left does the default
        // handling close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void dismissLoadingDelayed() {
        if (mLoadingDialog != null) {
            Handler handler = new Handler(getMainLooper());
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // Checked again because an earlier posted runnable may already have cancelled
                    // and nulled the dialog.
                    if (mLoadingDialog != null) {
                        mLoadingDialog.cancel();
                    }
                    mLoadingDialog = null;
                }
            }, 200);
        }
    }

    private void resetWebViewBackgroundDelayed() {
        // Keeps the view black for 1500 ms after the first page finish, then white; pages
        // finishing within that window post extra runnables that set the same color.
        if (!wasInitialPageLoaded) {
            Handler handler = new Handler(getMainLooper());
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    mWebView.setBackgroundColor(Color.WHITE);
                    wasInitialPageLoaded = true;
                }
            }, 1500);
        }
    }

    private String constructLanguageDependentUrl() {
        String postfix = getString(R.string.login_page_language_postfix);
        // The localized postfix resource is spliced between the two constant parts, so each locale
        // can point at its own host.
        String url = LOGIN_PAGE_PART_1 + postfix + LOGIN_PAGE_PART_2;
        Log.d(TAG, "Login URL=" + url);
        return url;
    }

    @SuppressWarnings("unused")
    private void loadLocalHtml() {
        File aFile = new File(Environment.getExternalStorageDirectory() + "/FLIR/pagef.html");
        mWebView.loadUrl("file:///" + aFile.getAbsolutePath());
    }

    private class PageLoadListener {

        @JavascriptInterface
        public void processHtml(final String html) {

            if (html.contains(HTML_SEARCH_STRING_1)) {
                Logme.d(TAG, "Found HTML_SEARCH_STRING_1: " + HTML_SEARCH_STRING_1);
                setResult(LoginSessionManager.LOGIN_ACTIVITY_RESPONSE_CODE_OK);
                finish();
            } else if (html.contains(HTML_SEARCH_STRING_2)) {
                Logme.d(TAG, "Found HTML_SEARCH_STRING_2: " + HTML_SEARCH_STRING_2);
                setResult(LoginSessionManager.LOGIN_ACTIVITY_RESPONSE_CODE_REGISTER_COMPLETED);
                finish();
            }
        }
    }
}
