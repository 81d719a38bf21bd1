// Stand-in for the Box Android SDK v2 sign-in screen (com.box.boxandroidlibv2, no registry serves
// it; Box's sign-in page can't be had): asks the Box stand-in server (standin.BoxServer) for an
// authorization code without showing a page, trades it for a token through the served Box Java
// library, and returns it as extra "boxAndroidClient_oauth" (or the error as extra "exception").
// Declared in the app's manifest, as the real one is.
package com.box.boxandroidlibv2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.IBoxConfig;

import java.net.HttpURLConnection;
import java.net.URL;

import standin.BoxServer;

public class OAuthActivity extends Activity {

    private static final String CLIENT_ID = "client_id";
    private static final String CLIENT_SECRET = "client_secret";
    private static final String REDIRECT_URL = "http://localhost/";

    public static Intent createOAuthActivityIntent(Context context, String clientId, String clientSecret,
            boolean allowShowRedirectPage) {
        return new Intent(context, OAuthActivity.class).putExtra(CLIENT_ID, clientId)
                .putExtra(CLIENT_SECRET, clientSecret);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String clientId = getIntent().getStringExtra(CLIENT_ID);
        final String clientSecret = getIntent().getStringExtra(CLIENT_SECRET);
        new Thread() {
            @Override
            public void run() {
                final Intent result = new Intent();
                int code;
                try {
                    IBoxConfig config = BoxServer.config();
                    URL authorize = new URL(config.getOAuthUrlScheme() + "://" + config.getOAuthUrlAuthority()
                            + config.getOAuthWebUrlPath() + "?response_type=code&client_id=" + Uri.encode(clientId)
                            + "&redirect_uri=" + Uri.encode(REDIRECT_URL));
                    HttpURLConnection connection = (HttpURLConnection) authorize.openConnection();
                    connection.setInstanceFollowRedirects(false);
                    String location = connection.getHeaderField("Location");
                    connection.disconnect();
                    String authCode = Uri.parse(location).getQueryParameter("code");
                    BoxAndroidClient client = new BoxAndroidClient(clientId, clientSecret, null, null, config);
                    result.putExtra("boxAndroidClient_oauth", new BoxAndroidOAuthData(
                            client.getOAuthManager().createOAuth(authCode, clientId, clientSecret, REDIRECT_URL)));
                    code = RESULT_OK;
                } catch (Exception e) {
                    result.putExtra("exception", String.valueOf(e.getMessage()));
                    code = RESULT_CANCELED;
                }
                final int resultCode = code;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(resultCode, result);
                        finish();
                    }
                });
            }
        }.start();
    }
}
