/*
 * Logs out by loading the home page in a WebView and clicking its logout link by script until the
 * link is gone. A black overlay and a loader with a logout message cover the view meanwhile. After
 * each page finish, injected script sends the body to PageLoadListener. If the logout marker is
 * present it dispatches a click, which loads another page and repeats the check. Otherwise it sets
 * the logged-out result, dismisses the loader and finishes.
 */
package com.zentetor.viewer.login;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zentetor.flirone.sdk.log.Logme;
import com.zentetor.flirsdk.tools.Log;
import com.zentetor.viewer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class LogoutWebActivity extends Activity {

    private static final String TAG = LogoutWebActivity.class.getSimpleName();


    private static final String LOGOUT_PAGE = "https://support.helpdesk.example/app/home";

    private static final String OUTPUT_TAG = "HTMLOUT";
    /**
     * Reflectively names the listener's only declared method, processHtml, for the injected
     * script.
     */
    private static final String OUTPUT_METHOD_TAG = PageLoadListener.class.getDeclaredMethods()[0].getName();

    private static final String HTML_SEARCH_STRING_1 = "rn_LogoutLink";
    private static final String HTML_LOGOUT_LINK_ID = "rn_LogoutLink_1_LogoutLink";


    private WebView mWebView;
    private ProgressDialog mLoadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.entry(TAG, "onCreate()");
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_base_layout);
        findViewById(R.id.login_view_black_overlay).setVisibility(View.VISIBLE);


        if (mLoadingDialog == null) {
            mLoadingDialog = DialogBuilder.getInstance().showLoaderDialog(this, getString(R.string.login_please_wait_additional_logout_message));
        } else {
            mLoadingDialog.show();
        }

        mWebView = (WebView) findViewById(R.id.login_base_layout_web_view);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Keeps navigation inside the WebView so each page, including the one after the
                // scripted click, is scanned.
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
            }
        });

        // Set before loadUrl so the injected script can reach window.HTMLOUT on the first page.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.addJavascriptInterface(new PageLoadListener(), OUTPUT_TAG);
        mWebView.loadUrl(LOGOUT_PAGE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.entry(TAG, "onResume()");


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through web history before closing the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Simulates a click on the page's logout link
    private void triggerAutoLogOut() {
        // processHtml calls this from a bridge thread, and WebView must be driven from the UI
        // thread, hence runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Builds a bubbling, cancelable click event and dispatches it on the element with
                // the logout link id, so the page's own click handlers run.
                mWebView.loadUrl("javascript:(function(){" +
                        "l=" +
                        "document.getElementById('" + HTML_LOGOUT_LINK_ID + "');" +
                        "e=document.createEvent('HTMLEvents');" +
                        "e.initEvent('click',true,true);" +
                        "l.dispatchEvent(e);" +
                        "})()");
            }
        });
    }

    private void dismissLoading() {
        // Posted to the UI thread for the same reason as the scripted click; the dialog is
        // cancelled but not nulled.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoadingDialog != null) {
                    mLoadingDialog.cancel();
                }
            }
        });
    }

    private void writeToFile(final String data, final String fileName) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(new File(Environment.getExternalStorageDirectory() + "/FLIR/" + fileName + ".txt")));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        } catch (IOException e) {
            Logme.e("Exception", "File write failed: " + e.toString());
        }
    }

    private class PageLoadListener {

        private int pageLoadedIndex = 0;

        @JavascriptInterface
        public void processHtml(final String html) {
            // Any page without the marker, including the very first if it shows no logout link,
            // ends the activity with the logged-out result.
            if (html.contains(HTML_SEARCH_STRING_1)) {
                Logme.d(TAG, "Found HTML_SEARCH_STRING_1: " + HTML_SEARCH_STRING_1);
                triggerAutoLogOut();
            } else {
                Logme.d(TAG, "NOT Found HTML_SEARCH_STRING_1: " + HTML_SEARCH_STRING_1);
                // setResult comes before finish so the code reaches the caller's onActivityResult
                // under LOGOUT_ACTIVITY_REQUEST_CODE.
                setResult(LoginSessionManager.LOGOUT_ACTIVITY_RESPONSE_CODE_LOGGED_OUT);
                dismissLoading();
                finish();
            }

        }
    }
}
