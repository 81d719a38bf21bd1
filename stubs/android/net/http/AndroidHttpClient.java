// Stand-in for android.net.http.AndroidHttpClient (removed from the platform; android-all 15
// lacks it). Hands the work on to Apache HttpClient 4.5 (served).
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends DefaultHttpClient {

    private AndroidHttpClient() {
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        AndroidHttpClient client = new AndroidHttpClient();
        if (userAgent != null) {
            client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
        }
        return client;
    }

    public void close() {
        getConnectionManager().shutdown();
    }
}
