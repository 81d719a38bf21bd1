package com.zentetor.signin;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the sign-in service's pages (the support site under helpdesk.example), as a
 * Robolectric shadow of WebView, whose pages Robolectric neither loads nor scripts. For the sign-in
 * page (.../app/utils/fl_logged_in) and the sign-out page (.../app/home) it reports the page
 * finished to the WebViewClient, and a script that calls window.NAME.METHOD(...) hands the page's
 * body to the JavaScript interface added under NAME. The service's user is the one the system
 * property signin.user names ("Stand-in User" when it is not given): the sign-in page shows them
 * signed in (FName), the sign-out page their logout link, whose click signs them out. With the
 * property empty no one is signed in: the sign-in page is the sign-in form and stays. Any other
 * address is left to Robolectric's WebView.
 */
@Implements(WebView.class)
public class ShadowSignInWebView extends ShadowWebView {

    private static final Pattern SIGN_IN = Pattern.compile("https://support\\w*\\.helpdesk\\.example/app/utils/fl_logged_in");
    private static final Pattern SIGN_OUT = Pattern.compile("https://support\\.helpdesk\\.example/app/home");
    private static final Pattern CALL = Pattern.compile("^javascript:window\\.(\\w+)\\.(\\w+)\\(");
    private static final String LOGOUT_LINK = "rn_LogoutLink_1_LogoutLink";

    @RealObject
    private WebView mView;
    /** The service's page shown and its body; null for an address of no sign-in page. */
    private String mPage;
    private String mBody;
    private boolean mSignedOut;

    @Implementation
    @Override
    protected void loadUrl(final String url) {
        super.loadUrl(url);
        String user = System.getProperty("signin.user", "Stand-in User");
        boolean signedIn = !user.isEmpty() && !mSignedOut;
        Matcher call = CALL.matcher(url);
        if (SIGN_IN.matcher(url).matches()) {
            mBody = signedIn ? "<p>Signed in as <span id=\"FName\">" + user + "</span></p>"
                    : "<form method=\"post\"><input name=\"login\"><input name=\"password\" type=\"password\">"
                            + "<input type=\"submit\" value=\"Sign in\"></form>";
            finished(url);
        } else if (SIGN_OUT.matcher(url).matches()) {
            mBody = signedIn ? "<a id=\"" + LOGOUT_LINK + "\" href=\"/app/home\">Log out</a>" : "<p>Signed out</p>";
            finished(url);
        } else if (mBody != null && url.startsWith("javascript:") && url.contains(LOGOUT_LINK) && url.contains("click")) {
            mSignedOut = true;
            loadUrl(mPage);
        } else if (mBody != null && call.find() && getJavascriptInterface(call.group(1)) != null) {
            final Object listener = getJavascriptInterface(call.group(1));
            final String method = call.group(2);
            final String html = "<html>" + mBody + "</html>";
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    ReflectionHelpers.callInstanceMethod(listener, method, ClassParameter.from(String.class, html));
                }
            });
        }
    }

    /** Reports the page finished, as the page would once loaded. */
    private void finished(final String url) {
        mPage = url;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (getWebViewClient() != null) {
                    getWebViewClient().onPageFinished(mView, url);
                }
            }
        });
    }
}
